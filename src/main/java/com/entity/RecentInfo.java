/*
 * Plain holder for one previously recharged number as kept in RECENT. All three fields are text
 * and start as "".
 */
package com.entity;

/**
 * A number recharged before (a RECENT row): the number as shown, the contact name and the place.
 */
public class RecentInfo {
	private String phoneNum = "";
	private String name = "";
	private String location = "";

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
