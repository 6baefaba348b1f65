/*
 * Starts the real MainActivity under Robolectric and drives the presence plugin through the bridge
 * as the web layer does. Each result is checked in the JavaScript reply, in a PresenceStore over
 * the same application, or in WorkManager's unique work. setUp gives every test AppHost's WebView
 * package, network and WorkManager, so launch succeeds and a queued or cancelled sync shows as
 * soon as a call returns.
 */
package me.ellaren.app;

import static me.ellaren.app.AppHost.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import me.ellaren.app.presence.PresenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts with its plugin, and the web layer's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A second store over the same application: it sees what the plugin's calls save, and what a
   * test saves here is what the plugin finds at launch.
   */
  private final PresenceStore store = new PresenceStore(app);

  @Before
  public void setUp() {
    AppHost.prepare();
    // Must come before launch: WorkManager's bookkeeping becomes synchronous, so queued() right
    // after a call reflects what that call did.
    AppHost.testWorkManager();
  }

  @Test
  public void startMakesTheChannelsAndResumesTheSyncOfAStoredSession() throws Exception {
    // A session saved before launch is what start finds, so both the one-time and the periodic
    // sync are expected queued, along with both notification channels.
    store.saveSession("tp_dev_anna", "https://localhost");
    AppHost.launch();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("reminders"));
    assertNotNull(notifications.getNotificationChannel("status"));
    assertTrue(queued("presence-sync"));
    assertTrue(queued("presence-sync-periodic"));
  }

  @Test
  public void startWithoutASessionQueuesNothing() throws Exception {
    AppHost.launch();
    assertFalse(queued("presence-sync"));
  }

  @Test
  public void setSessionTakesOnlyDevTokensAndHttpsUrls() throws Exception {
    MainActivity activity = AppHost.launch();
    // A token that fails the plugin's check gets an error reply, and nothing reaches the store.
    assertTrue(AppHost.call(activity, "setSession", "{\"token\":\"abc\"}").contains("\"message\":\"invalid token\""));
    assertFalse(store.hasToken());

    // Read before any session exists, so the installId check at the end shows the id is the same
    // before and after sign-in.
    String first = AppHost.call(activity, "getSession", "{}");
    String reply = AppHost.call(activity, "setSession", "{\"token\":\"tp_dev_anna\",\"baseUrl\":\"http://localhost\"}");
    assertTrue(reply.contains("\"success\":true"));
    assertEquals("tp_dev_anna", store.token());
    // The http URL is not kept: the token is saved but the base URL falls back to
    // DEFAULT_BASE_URL.
    assertEquals(PresenceStore.DEFAULT_BASE_URL, store.baseUrl());
    assertTrue(queued("presence-sync"));
    String session = AppHost.call(activity, "getSession", "{}");
    assertTrue(session.contains("\"hasToken\":true"));
    assertTrue(session.contains("\"installId\":\"" + store.installId() + "\""));
    assertTrue(first.contains("\"installId\":\"" + store.installId() + "\""));
  }

  @Test
  public void clearSessionSignsOutAndCancelsTheWork() throws Exception {
    MainActivity activity = AppHost.launch();
    AppHost.call(activity, "setSession", "{\"token\":\"tp_dev_anna\",\"baseUrl\":\"https://localhost\"}");
    AppHost.call(activity, "clearSession", "{}");
    assertFalse(store.hasToken());
    assertFalse(queued("presence-sync-periodic"));
    assertEquals("https://localhost", store.baseUrl());
  }

  @Test
  public void refreshQueuesASyncOnlyWhenSignedInAndStopAllKeepsTheSession() throws Exception {
    MainActivity activity = AppHost.launch();
    // With no token, refresh queues nothing; the session is then written straight to the store,
    // not through setSession, so the sync seen next comes from syncRegions alone.
    AppHost.call(activity, "refresh", "{}");
    assertFalse(queued("presence-sync"));
    store.saveSession("tp_dev_anna", "https://localhost");
    AppHost.call(activity, "syncRegions", "{}");
    assertTrue(queued("presence-sync"));
    // Unlike clearSession, stopAll leaves the token and its periodic sync in place.
    AppHost.call(activity, "stopAll", "{}");
    assertTrue(store.hasToken());
    assertTrue(queued("presence-sync-periodic"));
  }

  @Test
  public void getStatusReportsTheLocationLevelAndTheSession() {
    // Fine plus background location is expected to map to the level "always"; no sync has run, so
    // there are no sites.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    store.saveSession("tp_dev_anna", "https://localhost");
    String status = AppHost.call(AppHost.launch(), "getStatus", "{}");
    assertTrue(status.contains("\"location\":\"always\""));
    assertTrue(status.contains("\"precise\":true"));
    assertTrue(status.contains("\"hasToken\":true"));
    assertTrue(status.contains("\"sites\":0"));
  }

  @Test
  public void requestLocationAsksAndResolvesWithTheGrantedLevel() {
    MainActivity activity = AppHost.launch();
    // Null because the call stays open while the permission request waits, so the bridge has sent
    // no JavaScript yet.
    assertNull(AppHost.call(activity, "requestLocation", "{}"));
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertTrue(List.of(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    // Only coarse is granted, on the application and in the result array built below, so the reply
    // should give the foreground level without precise location.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    int[] results = new int[asked.length];
    for (int index = 0; index < asked.length; index++) {
      results[index] = Manifest.permission.ACCESS_COARSE_LOCATION.equals(asked[index])
          ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    // Lets the plugin thread and the main looper finish the saved call, whose reply is now the
    // last JavaScript sent.
    String reply = AppHost.reply(activity);
    assertTrue(reply, reply.contains("\"methodName\":\"requestLocation\",\"success\":true"));
    assertTrue(reply.contains("\"location\":\"foreground\""));
    assertTrue(reply.contains("\"precise\":false"));
  }

  @Test
  public void settingsScreensOpen() {
    MainActivity activity = AppHost.launch();
    AppHost.call(activity, "openAppSettings", "{}");
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:me.ellaren.app", details.getDataString());
    AppHost.call(activity, "requestBatteryExemption", "{}");
    Intent exemption = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
  }
}
