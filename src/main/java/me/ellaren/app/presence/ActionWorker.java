/*
 * Runs a notification-triggered check-in or check-out as queued background work that needs a
 * network connection. enqueue packs the action, site id and notification id into the work input.
 * doWork reads them back, takes a location fix, posts it to the server and rewrites the same
 * notification with the outcome. Every path except a retry returns success, so failures are
 * reported through the notification rather than as failed work.
 */
package me.ellaren.app.presence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/** Executes a check-in or check-out from a notification button, off the main thread. */
public class ActionWorker extends Worker {
  private static final String ACTION = "action";
  private static final String SITE_ID = "siteId";
  private static final String NOTIFICATION_ID = "notificationId";

  public ActionWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Each call enqueues a separate request, tagged "presence-action". It runs only once a connected
   * network is available.
   */
  static void enqueue(Context context, String action, String siteId, int notificationId) {
    Data input =
        new Data.Builder()
            .putString(ACTION, action)
            .putString(SITE_ID, siteId)
            .putInt(NOTIFICATION_ID, notificationId)
            .build();
    OneTimeWorkRequest request =
        new OneTimeWorkRequest.Builder(ActionWorker.class)
            .setInputData(input)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag("presence-action")
            .build();
    WorkManager.getInstance(context).enqueue(request);
  }

  @Override
  public ListenableWorker.Result doWork() {
    Context context = getApplicationContext();
    Data input = getInputData();
    String action = input.getString(ACTION);
    String siteId = input.getString(SITE_ID);
    // Falls back to the generic result id when the input has none, so the outcome is still shown.
    int notificationId = input.getInt(NOTIFICATION_ID, Notifications.ID_RESULT);
    boolean checkIn = "check-in".equals(action);
    String failTitle = checkIn ? "Darbu neizdevās sākt" : "Darbu neizdevās beigt";
    try {
      // Check-in needs a position and stops here without one. Check-out goes ahead and sends null
      // coordinates.
      Location location = Locations.current(context, true);
      if (checkIn && location == null) {
        Notifications.showStatus(
            context, notificationId, failTitle, "Neizdevās noteikt atrašanās vietu. Atver EllaRen un mēģini vēlreiz.", false);
        return ListenableWorker.Result.success();
      }
      JSONObject payload = new JSONObject();
      // Only check-in carries a site id, and a null one is sent as JSON null rather than left out.
      if (checkIn) payload.put("siteId", siteId == null ? JSONObject.NULL : siteId);
      payload.put("lat", location != null ? location.getLatitude() : JSONObject.NULL);
      payload.put("lon", location != null ? location.getLongitude() : JSONObject.NULL);

      PresenceApi api = new PresenceApi(context);
      PresenceApi.Response response = api.post(checkIn ? "/api/native/check-in" : "/api/native/check-out", payload);

      // PresenceApi has already cleared the stored session on a 401, so retrying cannot help.
      // Background work is stopped and the user is asked to sign in again.
      if (response.unauthorized()) {
        StateSyncWorker.stopEverything(context);
        Notifications.showStatus(context, notificationId, failTitle, "Pieslēdzies EllaRen lietotnē no jauna.", false);
        return ListenableWorker.Result.success();
      }
      // 5xx answers are retried while getRunAttemptCount is 0 or 1, which allows up to three runs
      // in all before the failure status is shown. Other non-2xx answers fall through and are
      // reported from the body.
      if (!response.ok() && response.status >= 500) {
        if (getRunAttemptCount() < 2) return ListenableWorker.Result.retry();
        Notifications.showStatus(
            context, notificationId, failTitle, "Serveris neatbild. Atver EllaRen un mēģini vēlreiz.", false);
        return ListenableWorker.Result.success();
      }
      boolean ok = response.body.optBoolean("ok", false);
      // The server's message is shown when present; otherwise the default matches the ok flag.
      String message = response.body.optString("message", ok ? "Gatavs" : "Atver EllaRen un mēģini vēlreiz.");
      Notifications.showStatus(
          context, notificationId, ok ? (checkIn ? "Darbs sākts" : "Darbs beigts") : failTitle, message, false);
      // Only a successful action triggers a state sync.
      if (ok) StateSyncWorker.enqueue(context);
      return ListenableWorker.Result.success();
    } catch (Exception error) {
      Log.w("EllaRenGeofence", "action failed: " + error.getMessage());
      // Network and JSON exceptions follow the same three-run limit as server errors.
      if (getRunAttemptCount() < 2) return ListenableWorker.Result.retry();
      Notifications.showStatus(context, notificationId, failTitle, "Nav savienojuma. Atver EllaRen un mēģini vēlreiz.", false);
      return ListenableWorker.Result.success();
    }
  }
}
