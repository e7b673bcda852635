/*
 * Carries one request to switch every app on one network at once; receivers read both public
 * fields directly.
 */
package com.syrarex.event;

/**
 * Allows (enable true) or forbids every app on one network: netType 1 = WIFI, 2 = mobile.
 */
public class UpdateAllSwitchEvent {

    public int netType;
    public boolean enable;

    public UpdateAllSwitchEvent(int netType, boolean enable)
    {
        this.netType = netType;
        this.enable = enable;
    }
}
