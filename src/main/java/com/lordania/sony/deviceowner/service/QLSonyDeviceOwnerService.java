/*
 * Each onBind call returns a new DeviceOwnerWrapperImpl built on this service's context.
 */
package com.lordania.sony.deviceowner.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QLSonyDeviceOwnerService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return new DeviceOwnerWrapperImpl(this);
  }
}
