/*
 * Carries one status and, for SUCCESS, the result array. Both fields are public and mutable, and
 * mResult holds whatever array the poster passed, which may be null.
 */
package com.syrarex.event;

/**
 * Posted by TrafficCheckUtils.startChecking: RECEIVE_SUCC when the operator's reply is read,
 * then SUCCESS with mResult = {total, remaining, used} in MB, or FAILED.
 */
public class TrafficCheckCompletedEvent {

	public enum TrafficCheckStatus {
		RECEIVE_SUCC, SUCCESS, FAILED
	}

	public TrafficCheckStatus mStatus;
	public int[] mResult = null;

	public TrafficCheckCompletedEvent(TrafficCheckStatus status, int[] result) {
		mStatus = status;
		mResult = result;
	}
}
