/*
 * Tests the binder that QLSonyDeviceOwnerService hands out, run under Robolectric. Each test
 * usually makes the app device owner through the DevicePolicyManager shadow, calls one wrapper
 * method, and checks the effect in one of three places: shadow state, calls recorded by a proxy
 * put in place of the manager's internal service, or the shell command log file named by
 * DEVICE_SHELL_LOG. The install tests also poll for the state of a background thread, because
 * installPackage returns before its work finishes.
 */
package com.lordania.sony.deviceowner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.lordania.sony.aidl.IDeviceOwnerWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each job of the service, called through the binder that onBind hands out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerWrapperTest {
  private static final String PACKAGE = "com.lordania.sony.deviceowner.service";
  /**
   * The variable must be set: if it is missing, new File(null) throws NullPointerException and the
   * whole class fails to load.
   */
  private static final File SHELL_LOG = new File(System.getenv("DEVICE_SHELL_LOG"));

  private final Application app = RuntimeEnvironment.getApplication();
  private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
  /**
   * Every policy call checked below must carry this component as its first argument.
   */
  private final ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
  private IDeviceOwnerWrapper wrapper;

  @Before
  public void bind() {
    // Only commands run by the current test reach the log, and if none run, shellLog throws
    // because the file is absent.
    SHELL_LOG.delete();
    Intent intent = new Intent(app, QLSonyDeviceOwnerService.class);
    wrapper = IDeviceOwnerWrapper.Stub.asInterface(
        Robolectric.buildService(QLSonyDeviceOwnerService.class, intent).create().get().onBind(intent));
  }

  /** Does the host's part of `dpm set-device-owner`. */
  private void makeDeviceOwner() {
    // Without this the wrapper's calls have no effect, as the first half of the install test
    // shows.
    shadowOf(dpm).setDeviceOwner(admin);
  }

  /** Records the calls that reach the device policy service behind DevicePolicyManager. */
  private List<String> recordDevicePolicyService() throws Exception {
    List<String> calls = new ArrayList<>();
    // Replacing the private mService field makes each call the manager forwards land in the
    // handler below, so this must run before the wrapper call under test.
    Field service = DevicePolicyManager.class.getDeclaredField("mService");
    service.setAccessible(true);
    service.set(dpm, Proxy.newProxyInstance(IDevicePolicyManager.class.getClassLoader(),
        new Class<?>[] {IDevicePolicyManager.class}, (proxy, method, args) -> {
          // Each call is recorded as "name [args]", for example "reboot [" + admin + "]", which is
          // the form the assertions compare against.
          calls.add(method.getName() + " " + Arrays.toString(args));
          // Boolean calls report success, and every other call returns null, so a recorded method
          // with an int or long result would throw on unboxing.
          return method.getReturnType() == boolean.class ? true : null;
        }));
    return calls;
  }

  private static List<String> shellLog() throws Exception {
    return Files.readAllLines(SHELL_LOG.toPath());
  }

  /**
   * The condition is polled up to 100 times, 100 ms apart, which is about 10 seconds, and the
   * final assert fails the test on timeout.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** State of installPackage's thread, null when it has ended. */
  private static Thread.State installThreadState() {
    // The stack of every live thread is scanned, and the first thread running code in
    // DeviceOwnerWrapperImpl's anonymous class $2 is taken to be the install worker.
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().equals(DeviceOwnerWrapperImpl.class.getName() + "$2")) {
          return thread.getKey().getState();
        }
      }
    }
    return null;
  }

  @Test
  public void setTimeZoneReachesDevicePolicyManager() throws Exception {
    makeDeviceOwner();
    wrapper.setTimeZone("Asia/Tokyo");
    assertEquals("Asia/Tokyo", shadowOf(dpm).getTimeZone());
  }

  @Test
  public void clockAndRebootReachDevicePolicyServiceWithAdmin() throws Exception {
    makeDeviceOwner();
    List<String> calls = recordDevicePolicyService();
    wrapper.setSystemClock(1234567L);
    wrapper.rebootSystem();
    // The order matters: auto_time is set to 0 before setTime, which carries the package name and
    // 1234567 ms, and reboot comes last.
    assertEquals(Arrays.asList(
        "setGlobalSetting [" + admin + ", auto_time, 0]",
        "setTime [" + admin + ", " + PACKAGE + ", 1234567]",
        "reboot [" + admin + "]"), calls);
  }

  @Test
  public void hideSystemMenuDisablesSystemUi() throws Exception {
    makeDeviceOwner();
    wrapper.hideSystemMenu();
    assertEquals(Arrays.asList("pm disable com.android.systemui",
        "service call activity 42 s16 com.android.systemui"), shellLog());
  }

  @Test
  public void showSystemMenuEnablesAndStartsSystemUi() throws Exception {
    makeDeviceOwner();
    wrapper.showSystemMenu();
    assertEquals(Arrays.asList("pm enable com.android.systemui",
        "am startservice -n com.android.systemui/.SystemUIService"), shellLog());
  }

  @Test
  public void screenCaptureAllowsCaptureThenTakesIt() throws Exception {
    makeDeviceOwner();
    List<String> calls = recordDevicePolicyService();
    wrapper.screenCapture("/sdcard/shot.png");
    // Exactly one policy call is expected, and it comes before the capture command.
    assertEquals(Arrays.asList("setScreenCaptureDisabled [" + admin + ", " + PACKAGE + ", false, false]"), calls);
    assertEquals(Arrays.asList("screencap -p -d 0 /sdcard/shot.png"), shellLog());
  }

  @Test
  public void grantConductorPermissionGrantsAndWhitelistsCompanions() throws Exception {
    makeDeviceOwner();
    wrapper.grantConductorPermission();
    int granted = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    assertEquals(granted, dpm.getPermissionGrantState(admin, PACKAGE, "android.permission.READ_FRAME_BUFFER"));
    assertEquals(granted, dpm.getPermissionGrantState(admin, "com.lordania.conductor", Manifest.permission.WRITE_SETTINGS));
    assertEquals(granted, dpm.getPermissionGrantState(admin, "com.lordania.engine", Manifest.permission.WRITE_EXTERNAL_STORAGE));
    // Both companions are whitelisted, in this order, after their permissions are granted.
    assertEquals(Arrays.asList("dumpsys deviceidle whitelist +com.lordania.conductor",
        "dumpsys deviceidle whitelist +com.lordania.engine"), shellLog());
  }

  @Test
  public void installPackageOnlyAsDeviceOwnerThenStartsConductor() throws Exception {
    String apk = new File("target/conductor.apk").getAbsolutePath();
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    // As a non-owner the call must create no install session.
    wrapper.installPackage(apk);
    assertTrue(installer.getAllSessions().isEmpty());

    makeDeviceOwner();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.lordania.conductor";
    installed.setLongVersionCode(1);
    // With version 1 already present, the wrapper keeps waiting after its session is created.
    shadowOf(app.getPackageManager()).installPackage(installed);
    wrapper.installPackage(apk);
    await(() -> !installer.getAllSessions().isEmpty());
    // getNextStartedService consumes the intent, so null here means the conductor was not started
    // yet.
    assertNull(shadowOf(app).getNextStartedService());
    // TIMED_WAITING shows the worker is sleeping, not finished.
    await(() -> installThreadState() == Thread.State.TIMED_WAITING); // waits between polls, does not spin

    installed.setLongVersionCode(2); // the platform installer's part: the archive's version is in place
    shadowOf(app.getPackageManager()).installPackage(installed);
    // A peek leaves the intent in place so the next line can take it.
    await(() -> shadowOf(app).peekNextStartedService() != null);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals("com.lordania.conductor.START_SERVICE", started.getAction());
    assertEquals("com.lordania.conductor", started.getPackage());
  }

  @Test
  public void installPackageOfNonPackageFileEndsWithoutCrash() throws Exception {
    makeDeviceOwner();
    List<Throwable> crashes = new ArrayList<>();
    // Exceptions that escape the worker thread are collected here rather than lost, and the
    // default handler is cleared again after the wait.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    // pom.xml is not a package archive, so the install should fail inside its session.
    wrapper.installPackage(new File("pom.xml").getAbsolutePath());
    await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    // A null state means the worker thread has ended.
    await(() -> installThreadState() == null);
    Thread.setDefaultUncaughtExceptionHandler(null);
    assertEquals(Arrays.asList(), crashes);
  }

  @Test
  public void uninstallPackageAsksPackageInstaller() throws Exception {
    makeDeviceOwner();
    wrapper.uninstallPackage("com.lordania.engine");
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    // A status receiver stored for this package shows the uninstall went through PackageInstaller.
    assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("com.lordania.engine"));
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void configureSettingsSetsWifiSleepPolicyAndFontScale() throws Exception {
    makeDeviceOwner();
    List<String> calls = recordDevicePolicyService();
    wrapper.configureSettings();
    // The only policy call is for wifi_sleep_policy, while the font scale goes into system
    // settings directly.
    assertEquals(Arrays.asList("setGlobalSetting [" + admin + ", wifi_sleep_policy, 2]"), calls);
    assertEquals(0.5f, Settings.System.getFloat(app.getContentResolver(), Settings.System.FONT_SCALE), 0f);
  }

  @Test
  public void startActivityStartsLaunchActivity() throws Exception {
    makeDeviceOwner();
    ComponentName main = new ComponentName("com.lordania.engine", "com.lordania.engine.MainActivity");
    // With a MAIN/LAUNCHER filter on this activity, the package's launch intent resolves to it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    wrapper.startActivity("com.lordania.engine");
    assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
  }

  @Test
  public void setScreenOrientationSetsUserRotation() throws Exception {
    makeDeviceOwner();
    // The value is expected in USER_ROTATION unchanged.
    wrapper.setScreenOrientation(3);
    assertEquals(3, Settings.System.getInt(app.getContentResolver(), Settings.System.USER_ROTATION));
  }
}
