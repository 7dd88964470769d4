/*
 * Holds the DevicePolicyManager service and this app's admin component, named
 * "<package>.MyDeviceAdminReceiver", which DeviceOwnerWrapperImpl passes to its policy calls.
 */
package com.lordania.sony.deviceowner.service;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

class MyDevicePolicyManager {
  protected final DevicePolicyManager mDPM;
  protected final ComponentName mAdminComponent;

  public MyDevicePolicyManager(Context context) {
    mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    mAdminComponent = new ComponentName(context.getPackageName(),
      context.getPackageName()+".MyDeviceAdminReceiver");
  }

    public boolean isDeviceOwnerApp() {
        // Checks a fixed package name, not the context's, for device-owner status.
        return mDPM.isDeviceOwnerApp("com.lordania.sony.deviceowner.service");
    }
}
