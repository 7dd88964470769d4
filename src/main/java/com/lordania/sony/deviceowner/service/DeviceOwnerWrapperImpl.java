/*
 * Exposes device-owner operations through an AIDL stub: clock and time zone, reboot, package
 * install and uninstall, runtime permission grants, system UI toggling, screen capture and a few
 * system settings. Most calls go through the DevicePolicyManager and admin component held by
 * MyDevicePolicyManager. The rest run shell commands through runCommand or write Settings
 * directly. Install and uninstall return right away and poll PackageManager once a second on a
 * background thread until the package state changes. setSystemClock and setTimeZone call
 * disableAutoTime first, so automatic time is off before a manual value is set.
 */
package com.lordania.sony.deviceowner.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lordania.sony.aidl.IDeviceOwnerWrapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Provides wrapper to deviceOwner specific actions.
 */
public class DeviceOwnerWrapperImpl extends IDeviceOwnerWrapper.Stub {
    /**
     * Used for PackageManager, ContentResolver, system services and intents, including from the
     * background polling threads.
     */
    Context context;
    private MyDevicePolicyManager mMyDevicePolicyManager;
    /**
     * The admin component is derived from this context's package name inside
     * MyDevicePolicyManager.
     */
    DeviceOwnerWrapperImpl(Context context) {
      this.context = context;
      mMyDevicePolicyManager = new MyDevicePolicyManager(context);
    }

    /**
     * Any exception from disabling auto time or from setTime is printed and swallowed, so the
     * caller gets no error when the time is rejected.
     */
    public void setSystemClock(long millis) throws RemoteException {
        try {
            disableAutoTime();
            mMyDevicePolicyManager.mDPM.setTime(mMyDevicePolicyManager.mAdminComponent, millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setSystemClock, nothing is caught here, so a failure in either policy call propagates
     * out of this method.
     */
    public void setTimeZone(String timeZone) throws RemoteException {
        disableAutoTime();
        mMyDevicePolicyManager.mDPM.setTimeZone(mMyDevicePolicyManager.mAdminComponent, timeZone);
    }

    public void rebootSystem() throws RemoteException {
        mMyDevicePolicyManager.mDPM.reboot(mMyDevicePolicyManager.mAdminComponent);
    }


    /**
     * Writes "0" to the global AUTO_TIME setting through the admin component, which turns off
     * automatic time.
     */
    public void disableAutoTime() throws RemoteException {
        mMyDevicePolicyManager.mDPM.setGlobalSetting(mMyDevicePolicyManager.mAdminComponent, Settings.Global.AUTO_TIME,
                "0");
    }

    /**
     * The uninstall request is asynchronous: the system reports the outcome through the supplied
     * IntentSender, and this method returns before the package is gone.
     */
    public void uninstallPackage(String packageName) throws RemoteException {
      PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
      Intent intent = new Intent(context, DeviceOwnerWrapperImpl.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

      packageInstaller.uninstall(packageName,  pendingIntent.getIntentSender());

      // Checks once a second and stops only when getPackageInfo throws NameNotFoundException. An
      // interrupt is printed and polling continues.
      new Thread(new Runnable() {
        public void run() {
          PackageManager pm = context.getPackageManager();
          // check installation status using polling
          while (true) {
            try {
              Thread.sleep(1000);
              pm.getPackageInfo(packageName,0);
            } catch (PackageManager.NameNotFoundException e) {
              // it's uninstalled
              break;
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      }).start();
    }

    /**
     * Returns silently unless this app is the device owner. Otherwise all work happens on a new
     * thread, so the binder call returns before the install starts.
     */
    public void installPackage(final String apkPath) throws RemoteException {
      Log.i("DeviceOwnerWrapperImpl installPackage", "start");
      if(!mMyDevicePolicyManager.isDeviceOwnerApp()){
        return;
      }
      new Thread(new Runnable() {
          public void run() {
            File file = new File(apkPath);
            PackageManager pm = context.getPackageManager();
            // Reads the package name and version code from the APK file itself. The result is null
            // if the archive cannot be parsed.
            PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
            // The session is committed first. If that fails, or the archive could not be parsed,
            // the thread ends without polling.
            if(!installPackageBySession(apkPath) || pi == null) { //Initiate installation Process
              return;
            }
            // Check currently installed version is updated or not via polling
            while (true) {
              try {
                Thread.sleep(1000);
                // On a fresh install the package is not yet known, so NameNotFoundException is
                // printed and polling simply continues.
                PackageInfo installedPi = pm.getPackageInfo(pi.packageName, 0);
                // Completion means the installed version code equals the archive's. For example,
                // with version 41 installed and an archive of 42, the loop repeats until it reads
                // 42.
                if (installedPi.getLongVersionCode() == pi.getLongVersionCode()) {
                  Thread.sleep(1000);
                  Log.i("DeviceOwnerWrapperImpl", "installPackage done");
                  break;
                }
              } catch (InterruptedException e) {
                e.printStackTrace();
              } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
              }
            }

            // Matches case-insensitively on the path. For example, "/sdcard/Conductor-2.apk"
            // lowercases to contain "conductor", so the conductor package's START_SERVICE action
            // is started as a foreground service.
            if (apkPath.toLowerCase().contains("conductor")) {
              Intent i = new Intent("com.lordania.conductor.START_SERVICE");
              i.setPackage("com.lordania.conductor");
              context.startForegroundService(i);
            }
          }
        }).start();
    }

  /**
   * Streams the whole APK into one named entry of a full-install session and commits it. Returns
   * true once the commit is requested, not when installation finishes, which is why installPackage
   * polls. Any exception is logged and gives false.
   */
  private boolean installPackageBySession(String path){
    Log.i("DeviceOwnerWrapperImpl installPackageBySession", "path : " +path);
    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    int sessionId = 0;
    try {
      sessionId = packageInstaller.createSession(params);
      PackageInstaller.Session session = packageInstaller.openSession(sessionId);
      // Offset 0 and length -1 tell the session that the total size is not known in advance.
      OutputStream out = session.openWrite("COSUU", 0, -1);
      byte[] buffer = new byte[65536];
      FileInputStream fis = new FileInputStream(path);
      int c;
      // read returns the number of bytes filled, up to 65536, and -1 at end of file. Only those c
      // bytes are written each round.
      while ((c = fis.read(buffer)) != -1) {
        out.write(buffer, 0, c);
      }
      // fsync makes sure the written bytes are persisted in the session before commit.
      session.fsync(out);
      fis.close();
      out.close();
      Intent intent = new Intent();
      intent.setPackage("com.lordania.conductor");
      // The commit status is delivered as a broadcast to the conductor package.
      // FLAG_UPDATE_CURRENT with request code 555 reuses a matching existing PendingIntent and
      // replaces its extras.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context,555, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      session.commit(pendingIntent.getIntentSender());
      session.close();
      return true;
    } catch (Exception e) {
      Log.e("DeviceOwnerWrapperImpl installPackageBySession", String.valueOf(e.getMessage()));
      return false;
    }
  }

  /**
   * Grants runtime permissions to this service's own package and then to the conductor package,
   * and adds conductor and engine to the deviceidle whitelist. It ends by granting engine's
   * storage permissions. The calls run in order, so an exception from any grant skips all later
   * steps.
   */
  public void grantConductorPermission()throws RemoteException {
    Log.i("DeviceOwnerWrapperImpl", "grantConductorPermission");
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.ACCESS_NETWORK_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.ACCESS_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.CHANGE_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.INTERNET, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.KILL_BACKGROUND_PROCESSES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.RECEIVE_BOOT_COMPLETED, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.REQUEST_DELETE_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.REQUEST_INSTALL_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.WAKE_LOCK, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.WRITE_SECURE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.WRITE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", Manifest.permission.ACCOUNT_MANAGER, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.sony.deviceowner.service", "android.permission.READ_FRAME_BUFFER", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.ACCESS_NETWORK_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.ACCESS_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.CHANGE_WIFI_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.INTERNET, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.KILL_BACKGROUND_PROCESSES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.READ_PHONE_STATE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.RECEIVE_BOOT_COMPLETED, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.REQUEST_DELETE_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.REQUEST_INSTALL_PACKAGES, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.WAKE_LOCK, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.WRITE_SECURE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.conductor", Manifest.permission.WRITE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    // Timeout 0 makes runCommand block until each dumpsys exits. Failures are only logged.
    runCommand(0, "dumpsys deviceidle whitelist +com.lordania.conductor");
    runCommand(0, "dumpsys deviceidle whitelist +com.lordania.engine");
    grantEnginePermission();
  }

  /**
   * Grants only external storage read and write to the engine package.
   */
  public void grantEnginePermission() throws RemoteException {
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.engine", Manifest.permission.READ_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    mMyDevicePolicyManager.mDPM.setPermissionGrantState(mMyDevicePolicyManager.mAdminComponent, "com.lordania.engine", Manifest.permission.WRITE_EXTERNAL_STORAGE, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
  }

  /**
   * runCommand logs its own failures, so this method returns normally even if either command
   * fails. It disables the systemui package first and then issues a raw activity-service call
   * naming systemui.
   */
  public void hideSystemMenu() throws RemoteException {
    try {
      runCommand(0, "pm disable com.android.systemui");
      runCommand(0, "service call activity 42 s16 com.android.systemui");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Re-enabling the package does not by itself bring the UI back, so SystemUIService is started
   * explicitly afterwards.
   */
  public void showSystemMenu() throws RemoteException {
    try {
      runCommand(0,"pm enable com.android.systemui");
      runCommand(0,"am startservice -n com.android.systemui/.SystemUIService");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the screen-capture-disabled policy and writes a PNG of display 0 to path. Runtime.exec
   * splits the command on whitespace, so a path containing spaces becomes several arguments.
   */
  public void screenCapture(final String path) throws RemoteException {
      Log.i("DeviceOwnerWrapperImpl screenCapture", "started");
      mMyDevicePolicyManager.mDPM.setScreenCaptureDisabled(mMyDevicePolicyManager.mAdminComponent, false);
      runCommand(0,"screencap -p -d 0 "+path);
  }

  @Override
  public void configureSettings() throws RemoteException {
      // 2 is the value of Settings.Global.WIFI_SLEEP_POLICY_NEVER.
      mMyDevicePolicyManager.mDPM.setGlobalSetting(mMyDevicePolicyManager.mAdminComponent, Settings.Global.WIFI_SLEEP_POLICY,"2");

      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);

      float density;
      // The font scale is 160 divided by the display dpi. For example, 320 dpi gives 0.5, 240 dpi
      // about 0.667 and 160 dpi 1.0. A non-positive dpi falls back to 1.0 rather than dividing by
      // zero.
      if(metrics.densityDpi > 0) {
        density = (float) DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;
      } else {
        density =1.0f;
      }
      try {
        // A failure, such as a missing settings-write permission, is logged and not thrown.
        Settings.System.putFloat(context.getContentResolver(), Settings.System.FONT_SCALE, density);
      } catch (Exception e) {
        Log.e("DeviceOwnerWrapperImpl configureSettings error", String.valueOf(e.getMessage()));
      }
  }

  public void startActivity(String packageName) throws RemoteException {
    // getLaunchIntentForPackage returns null when the package is missing or has no launchable
    // activity. In that case the next line throws NullPointerException to the caller.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    intent.setPackage(packageName);
    context.startActivity(intent);
  }

  @Override
  public void setScreenOrientation(int value) throws RemoteException {
    try {
        // The value is stored in USER_ROTATION without any range check. Failures are logged.
        Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, value);
    } catch(Exception e) {
        Log.e("DeviceOwnerWrapperImpl setScreenOrientation error", String.valueOf(e.getMessage()));
    }
  }

  /**
   * Runs cmd[0] as a process and writes any further elements to its stdin, one per line, followed
   * by "exit". A timeout of 0 waits for the process to end; otherwise it waits up to timeout
   * milliseconds. Every caller here passes 0 and a single command, so only "exit" is written to
   * stdin.
   */
  private void runCommand(long timeout, String... cmd) {
        try {
            // exec(String) tokenizes on whitespace and does no shell parsing, so pipes, quotes and
            // redirection are not interpreted.
            Process process = Runtime.getRuntime().exec(cmd[0]);
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            for (int i = 1; i < cmd.length; i++) {
                os.writeBytes(cmd[i] + "\n");
                os.flush();
            }
            // "exit" ends a shell that reads commands from stdin. For other programs it is just
            // unread input.
            os.writeBytes("exit\n");
            os.flush();
            if (timeout == 0) {
                process.waitFor();
            } else {
                synchronized (process) {
                    // Waits on the Process object's monitor for up to timeout milliseconds.
                    process.wait(timeout);
                }
            }
            // Kills the process if it is still running after the wait.
            process.destroy();
        } catch (Exception e) {
            Log.e("DeviceOwnerWrapperImpl runCommand", String.valueOf(e.getMessage()));
        }
  }

  public IBinder asBinder() {
      return null;
  }
}
