package com.lordania.sony.aidl;

interface IDeviceOwnerWrapper {
    void setSystemClock(long millis);
    void setTimeZone(String timeZone);
    void rebootSystem();
    void disableAutoTime();
    void uninstallPackage(String packageName);
    void installPackage(String apkPath);
    void grantConductorPermission();
    void grantEnginePermission();
    void hideSystemMenu();
    void showSystemMenu();
    void screenCapture(String path);
    void configureSettings();
    void startActivity(String packageName);
    void setScreenOrientation(int value);
}
