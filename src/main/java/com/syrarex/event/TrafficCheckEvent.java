/*
 * Event object carrying a phone number, which defaults to an empty string.
 */
package com.syrarex.event;

public class TrafficCheckEvent {

    public String mPhoneNum = "";

    public TrafficCheckEvent(String phone)
    {
        mPhoneNum = phone;
    }
}
