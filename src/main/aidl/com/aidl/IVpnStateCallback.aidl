package com.aidl;

// State and log reports from VpnRouterService to the main screen.
interface IVpnStateCallback {
    void vpnStateChanged(boolean running);
    void getLogTitle(int logType, String title, String link, String ads, long timestamp);
}
