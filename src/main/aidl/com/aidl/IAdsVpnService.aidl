package com.aidl;

import com.aidl.IVpnStateCallback;

// The binder of VpnRouterService, as its callers use it.
interface IAdsVpnService {
    void registerCallback(IVpnStateCallback callback);
    boolean vpnThreadIsRunning();
    void changeFilter(boolean on);
    void stopVpn();
    void updateConfig(int index, boolean on);
    void updateLockedSwitch(int uid, boolean on);
    void closeAllLockedSwitch(boolean on);
    void openSwitchs(boolean enable, int netType);
    int getstruct(inout int[] uids, inout int[] bytesPerSec, int max);
    void maliciousInstall(boolean on);
    void deleteAllWebCleanInfo();
    void notifyDeleteSpecifyAdinfo(int uid);
    void notifyDeleteItem(int uid);
    void notifyUpdateItem(int uid, int netType, boolean allow);
    String getUsedTraffic();
    String getTodayUsedTraffic();
    int getPredictDays();
    String setMaxTrafficValue(int warnOn, int thresholdMb);
    void setLockedTipFlag(boolean on);
    void gprsManager(boolean on);
    void setDisconnectFlag(boolean on);
    void recalibrateGPRS(int totalMb, int usedMb);
}
