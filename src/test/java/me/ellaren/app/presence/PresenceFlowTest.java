/*
 * Runs the presence workers against a local PresenceServer, each test signed in to it through the
 * store with WorkManager set up for tests. A test queues work as the app does (a state sync, a
 * geofence event, a notification button), releases it with AppHost.runWork, then reads the posted
 * notifications, the queued unique work or getStatus. Location comes from fixes that standAt feeds
 * into LocationManager, which the fused location client reads.
 */
package me.ellaren.app.presence;

import static me.ellaren.app.AppHost.queued;
import static me.ellaren.app.AppHost.runWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import me.ellaren.app.AppHost;
import me.ellaren.app.MainActivity;
import me.ellaren.stub.PresenceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the presence API stand-in: state sync, events, reminders and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class PresenceFlowTest {
  /**
   * A point inside the riga-depo fence; GeofenceTest shares it along with signIn and standAt.
   */
  static final double DEPO_LAT = 56.9496;
  static final double DEPO_LON = 24.1052;

  private final Application app = RuntimeEnvironment.getApplication();
  private final PresenceStore store = new PresenceStore(app);
  private PresenceServer server;

  /** WorkManager for a test, the presence API stand-in started, and a worker signed in to it. */
  static PresenceServer signIn(PresenceStore store) throws Exception {
    // WorkManager has to be set up before any work is queued, and the saved session points the
    // app's API calls at this server's URL.
    AppHost.testWorkManager();
    PresenceServer server = new PresenceServer(0, "stubs/presence-users.json", "stubs/localhost.p12");
    store.saveSession("tp_dev_anna", server.url());
    return server;
  }

  @Before
  public void setUp() throws Exception {
    server = signIn(store);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static Location standAt(double lat, double lon) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // Stamped with the current time so a current-location request, whose default max age is 60 000
    // ms, takes it as fresh; an older fix would count as no location.
    location.setTime(System.currentTimeMillis());
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    return location;
  }

  /**
   * Null when no notification with that id is posted.
   */
  private Notification shown(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  private String text(int id, String key) {
    return String.valueOf(shown(id).extras.getCharSequence(key));
  }


  /**
   * Opens a shift on the server directly, at the riga-depo point.
   */
  private void checkInOnServer() throws Exception {
    new PresenceApi(app).post("/api/native/check-in",
        new JSONObject().put("siteId", "riga-depo").put("lat", DEPO_LAT).put("lon", DEPO_LON));
  }

  @Test
  public void stateSyncSavesTheStateAndSchedulesOrCancelsTheChecks() throws Exception {
    checkInOnServer();
    StateSyncWorker.enqueue(app);
    runWork(StateSyncWorker.class);
    // Needed only for the launch that reads getStatus; the sync itself ran before it.
    AppHost.prepare();
    String status = AppHost.call(AppHost.launch(), "getStatus", "{}");
    assertTrue(status.contains("\"sites\":2"));
    assertTrue(status.contains("\"enabled\":true"));
    assertTrue(status.contains("\"lastSyncAt\":\"20"));
    assertTrue(queued(PresenceWorker.UNIQUE_LONG_SHIFT));

    new PresenceApi(app).post("/api/native/check-out", new JSONObject());
    // A recheck queued by hand, so the sync after check-out has it to cancel as well as the
    // long-shift check.
    PresenceWorker.scheduleRecheck(app, 10, 0);
    StateSyncWorker.enqueue(app);
    runWork(StateSyncWorker.class);
    assertFalse(queued(PresenceWorker.UNIQUE_RECHECK));
    assertFalse(queued(PresenceWorker.UNIQUE_LONG_SHIFT));
  }

  @Test
  public void anEnterRemindsToStartAndItsButtonChecksIn() throws Exception {
    PresenceWorker.enqueueEvent(app, "enter", "riga-depo", standAt(DEPO_LAT, DEPO_LON), 0);
    // Each runWork drives the queued one-time requests of one worker class once, so the order of
    // these calls sets the order the workers run in.
    runWork(PresenceWorker.class);
    assertEquals("Esi objektā Rīgas depo", text(Notifications.ID_START, Notification.EXTRA_TITLE));
    assertEquals("Sākt darbu", shown(Notifications.ID_START).actions[0].title.toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(shown(Notifications.ID_START).contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(queued(PresenceWorker.UNIQUE_RECHECK));

    // The button fires its PendingIntent; idling the main looper lets it update the notification
    // and queue the ActionWorker that the next runWork runs.
    shown(Notifications.ID_START).actions[0].actionIntent.send();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("Sāk darbu…", text(Notifications.ID_START, Notification.EXTRA_TITLE));
    runWork(ActionWorker.class);
    assertEquals("Darbs sākts", text(Notifications.ID_START, Notification.EXTRA_TITLE));
    assertTrue(text(Notifications.ID_START, Notification.EXTRA_TEXT).startsWith("Darbs sākts objektā Rīgas depo"));
    assertTrue(queued(StateSyncWorker.UNIQUE_NOW));

    // The recheck finds the shift open: the reminder no longer holds.
    runWork(PresenceWorker.class);
    assertFalse(queued(PresenceWorker.UNIQUE_RECHECK));
  }

  @Test
  public void anExitFromTheOpenShiftRemindsToEndAndItsButtonChecksOut() throws Exception {
    checkInOnServer();
    // About 6 km from the riga-depo point, so the exit carries a location clearly outside the
    // site.
    PresenceWorker.enqueueEvent(app, "exit", "riga-depo", standAt(56.96, 24.2), 0);
    runWork(PresenceWorker.class);
    assertEquals("Beigt darbu", shown(Notifications.ID_STILL_OPEN).actions[0].title.toString());
    shown(Notifications.ID_STILL_OPEN).actions[0].actionIntent.send();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    runWork(ActionWorker.class);
    assertEquals("Darbs beigts", text(Notifications.ID_STILL_OPEN, Notification.EXTRA_TITLE));
  }

  @Test
  public void anExitQueuedOfflineBeforeACheckInKeepsItsTimeAndLeavesTheNewShiftAlone() throws Exception {
    // The exit has no location and is queued while no shift is open; the shift opened after it is
    // expected to get no end reminder.
    PresenceWorker.enqueueEvent(app, "exit", "riga-depo", null, 0);
    checkInOnServer();
    runWork(PresenceWorker.class);
    assertNull(shown(Notifications.ID_STILL_OPEN));
  }

  @Test
  public void aCheckInWithoutALocationOrOutsideTheSiteSaysWhy() throws Exception {
    // No fix has been fed in yet, so the check-in has no location to send.
    ActionWorker.enqueue(app, "check-in", "riga-depo", Notifications.ID_START);
    runWork(ActionWorker.class);
    assertEquals("Darbu neizdevās sākt", text(Notifications.ID_START, Notification.EXTRA_TITLE));
    assertTrue(text(Notifications.ID_START, Notification.EXTRA_TEXT).startsWith("Neizdevās noteikt atrašanās vietu"));

    // Fresh but about 6 km away, so the check-in is refused as outside the site, and unlike a
    // success it queues no state sync.
    standAt(56.96, 24.2);
    ActionWorker.enqueue(app, "check-in", "riga-depo", Notifications.ID_START);
    runWork(ActionWorker.class);
    assertEquals("Tu neesi objektā Rīgas depo.", text(Notifications.ID_START, Notification.EXTRA_TEXT));
    assertFalse(queued(StateSyncWorker.UNIQUE_NOW));
  }

  @Test
  public void anUnknownTokenSignsTheAppOut() throws Exception {
    // A token the server does not know: the sync is expected to clear the session and drop the
    // periodic sync.
    store.saveSession("tp_dev_nobody", server.url());
    StateSyncWorker.enqueue(app);
    runWork(StateSyncWorker.class);
    assertFalse(store.hasToken());
    assertFalse(queued(StateSyncWorker.UNIQUE_PERIODIC));
  }

  @Test
  public void withTheServerDownTheButtonTriesThreeTimesThenSaysSo() throws Exception {
    server.stop();
    ActionWorker.enqueue(app, "check-out", null, Notifications.ID_RESULT);
    // runWork stops once an attempt ends back in the queue, so each call is one attempt: the first
    // two retry and show nothing, and the third gives up and posts the failure.
    runWork(ActionWorker.class);
    runWork(ActionWorker.class);
    assertNull(shown(Notifications.ID_RESULT));
    runWork(ActionWorker.class);
    assertEquals("Darbu neizdevās beigt", text(Notifications.ID_RESULT, Notification.EXTRA_TITLE));
    assertTrue(text(Notifications.ID_RESULT, Notification.EXTRA_TEXT).startsWith("Nav savienojuma"));
  }
}
