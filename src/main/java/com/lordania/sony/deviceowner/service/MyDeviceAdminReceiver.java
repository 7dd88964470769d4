/*
 * An empty device admin receiver that identifies this app's admin component.
 */
package com.lordania.sony.deviceowner.service;

import android.app.admin.DeviceAdminReceiver;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
