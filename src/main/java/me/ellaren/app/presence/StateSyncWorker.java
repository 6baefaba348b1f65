/*
 * Fetches the server's presence state and applies it on the device: caches it, installs geofences
 * for the enabled sites, sets or cancels the long-shift check, and drops a pending recheck when no
 * shift is open. enqueue starts an immediate run plus a 12-hour periodic run. stopEverything tears
 * down geofences and scheduled presence work when the token is missing or rejected.
 */
package me.ellaren.app.presence;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StateSyncWorker — يجلب حالة السيرفر (/api/native/state) ويُطبّقها:
 * يحفظ الحالة، يثبّت حاويات الجغرافية، ويجدول فحص الشفت الطويلة.
 * يعمل فوراً عند الطلب، ودورياً كل 12 ساعة.
 */
public class StateSyncWorker extends Worker {

    static final String UNIQUE_PERIODIC = "presence-sync-periodic";
    static final String UNIQUE_NOW = "presence-sync";

    public StateSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context ctx) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager wm = WorkManager.getInstance(ctx);
        // REPLACE lets a new immediate sync supersede one still waiting, while KEEP leaves an
        // existing periodic schedule alone, so repeated calls don't restart the 12-hour cycle.
        wm.enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(StateSyncWorker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                        .build());
        wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(StateSyncWorker.class, 12, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build());
    }

    /** انسحاب كامل عند الخروج من الحساب/فقدان الرمز. */
    public static void stopEverything(Context ctx) {
        GeofenceManager.removeAll(ctx);
        WorkManager wm = WorkManager.getInstance(ctx);
        wm.cancelUniqueWork(UNIQUE_PERIODIC);
        wm.cancelUniqueWork(PresenceWorker.UNIQUE_RECHECK);
        wm.cancelUniqueWork(PresenceWorker.UNIQUE_LONG_SHIFT);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        PresenceStore store = new PresenceStore(ctx);
        if (!store.hasToken()) {
            // A missing token tears everything down, so work left over after signing out clears
            // itself.
            stopEverything(ctx);
            return Result.success();
        }
        try {
            PresenceApi.Response res = new PresenceApi(ctx).get("/api/native/state");
            if (res.unauthorized()) {
                stopEverything(ctx);
                return Result.success();
            }
            if (!res.ok()) return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();

            JSONObject body = res.body;
            // State is saved before it is applied, so status reflects it even if the geofence
            // install then reports an error.
            store.saveState(body);

            boolean enabled = body.optBoolean("enabled", false);

            // الجغرافيا
            JSONArray sites = enabled ? body.optJSONArray("sites") : new JSONArray();
            // When disabled, an empty array is installed in place of the server's sites.
            String err = GeofenceManager.install(ctx, sites);
            // The install result, possibly null, is kept so status can report it as geofenceError.
            store.setGeofenceError(err);

            // الشفت الطويلة: جدولة الفحص عند موعده، أو إلغاؤه إن لم يوجد موعد.
            String longShiftAt = body.isNull("longShiftCheckAt") ? null
                    : body.optString("longShiftCheckAt", null);
            // Stays -1, which cancels the check, when disabled, when no time is given or when it
            // fails to parse; a past time gives 0 so the check runs at once. E.g. a check at
            // 10:00:00.000Z seen at 09:30 gives 1,800,000 ms.
            long delay = -1;
            if (enabled && longShiftAt != null) {
                long at = parseIso(longShiftAt);
                if (at > 0) delay = Math.max(0, at - System.currentTimeMillis());
            }
            PresenceWorker.scheduleLongShift(ctx, delay);

            // لا وردية مفتوحة → ألغِ إعادة الفحص.
            boolean hasOpenShift = !body.isNull("openShift");
            if (!hasOpenShift) {
                WorkManager.getInstance(ctx).cancelUniqueWork(PresenceWorker.UNIQUE_RECHECK);
            }
            return Result.success();
        } catch (Exception e) {
            Log.w("EllaRenGeofence", "state sync failed: " + e.getMessage());
            return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Accepts only the exact millisecond pattern iso writes; anything else, such as a time without
     * milliseconds, returns -1 through the catch.
     */
    static long parseIso(String s) {
        try {
            java.text.SimpleDateFormat f =
                    new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Date d = f.parse(s);
            return d != null ? d.getTime() : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
