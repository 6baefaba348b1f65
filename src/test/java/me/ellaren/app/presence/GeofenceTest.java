/*
 * Installs geofences through a real state sync against a local PresenceServer, then moves the
 * device with fixes fed in by standAt and checks which enter and exit events are queued for
 * PresenceWorker. The GeofencingClient used here keeps fences in memory and reports crossings from
 * LocationManager's fixes, so each simulated fix can fire events.
 */
package me.ellaren.app.presence;

import static me.ellaren.app.AppHost.queued;
import static me.ellaren.app.AppHost.runWork;
import static me.ellaren.app.presence.PresenceFlowTest.DEPO_LAT;
import static me.ellaren.app.presence.PresenceFlowTest.DEPO_LON;
import static me.ellaren.app.presence.PresenceFlowTest.signIn;
import static me.ellaren.app.presence.PresenceFlowTest.standAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.ellaren.app.AppHost;
import me.ellaren.stub.PresenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the Play services stand-in, the state sync installs the sites' fences, and crossings become events. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final PresenceStore store = new PresenceStore(app);
  private PresenceServer server;

  @Before
  public void setUp() throws Exception {
    server = signIn(store);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Returns the error the sync stored for its fence install, or null when the fences went in.
   */
  private String sync() throws Exception {
    StateSyncWorker.enqueue(app);
    runWork(StateSyncWorker.class);
    return store.geofenceError();
  }

  /** The events queued for PresenceWorker, as "kind siteId", sorted. */
  private List<String> events() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    WorkManagerImpl work = WorkManagerImpl.getInstance(app);
    List<String> events = new ArrayList<>();
    for (WorkInfo info : work.getWorkInfosByTag("presence").get()) {
      // WorkInfo exposes no input data, so kind and siteId are read from each WorkSpec; every
      // tagged request counts whatever its state, so the list only grows.
      Data input = work.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).input;
      events.add(input.getString("kind") + " " + input.getString("siteId"));
    }
    Collections.sort(events);
    return events;
  }

  @Test
  public void theSitesFencesTurnTheDevicesCrossingsIntoEvents() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    assertNull(sync());
    // No fix existed when the fences were added, so each starts as outside and the first fix at
    // this point fires an enter.
    standAt(DEPO_LAT, DEPO_LON);
    assertEquals(List.of("enter riga-depo"), events());
    // About 67 m from the Jūrmala site, whose 40 m radius counts as 100 m.
    standAt(56.9686, 23.7704);
    // The second fix lies about 20 km from DEPO_LAT/DEPO_LON, so it also fires an exit, while the
    // earlier enter stays listed.
    assertEquals(List.of("enter jurmala", "enter riga-depo", "exit riga-depo"), events());

    // Location switched off: the fences are gone with an error, and the app asks the server again.
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
    // Idling delivers the location mode broadcast: the fences are dropped with error 1000, and an
    // immediate sync is expected to be queued.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(queued(StateSyncWorker.UNIQUE_NOW));
  }

  @Test
  public void aSyncThatCannotInstallTheFencesSaysWhyInGetStatus() throws Exception {
    AppHost.prepare();
    AppHost.launch();
    // Each step meets one more requirement, and the stored error names the next one missing: no
    // permission, then fine without background, then location switched off.
    assertEquals("no_location_permission", sync());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals("no_background_permission", sync());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
    sync();
    // The last sync's error is read through a fresh launch's getStatus instead of the store.
    assertTrue(AppHost.call(AppHost.launch(), "getStatus", "{}").contains("\"geofenceError\":\"location_unavailable\""));
  }
}
