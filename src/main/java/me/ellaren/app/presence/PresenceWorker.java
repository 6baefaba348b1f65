/*
 * Sends presence events to the server from WorkManager jobs and schedules the follow-up checks the
 * server asks for. enqueueEvent queues one job per event with its time and optional coordinates,
 * while scheduleRecheck and scheduleLongShift each keep at most one pending job under a unique
 * name. doWork posts any of these kinds and shows a returned notification. It then either hands
 * off to StateSyncWorker when the server reports a state change or books the next recheck. Each
 * job requires a network connection and finishes without sending once no token is saved.
 */
package me.ellaren.app.presence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * PresenceWorker — يرسل أحداث الحضور إلى /api/native/event في الخلفية،
 * ويجدول إعادة الفحص وفحص الشفت الطويلة حسب رد الخادم.
 */
public class PresenceWorker extends Worker {

    /**
     * Unique work names: enqueuing under one replaces its pending job, and StateSyncWorker cancels
     * both by these names.
     */
    static final String UNIQUE_RECHECK = "presence-recheck";
    static final String UNIQUE_LONG_SHIFT = "presence-long-shift";

    /**
     * Input-data keys written by the enqueue helpers and read back in doWork.
     */
    static final String KIND = "kind";
    static final String SITE_ID = "siteId";
    static final String AT = "at";
    static final String LAT = "lat";
    static final String LON = "lon";
    static final String ACC = "acc";
    static final String ATTEMPT = "attempt";

    public PresenceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private static Constraints online() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * Events are not unique work, so several entries or exits queue side by side; each retries
     * with exponential backoff starting at 30 seconds.
     */
    public static void enqueueEvent(Context ctx, String kind, String siteId,
                                    @Nullable Location loc, int attempt) {
        // The event time comes from the location fix when one is given, else from the moment of
        // enqueueing, so a delayed upload still reports when the event happened.
        Data.Builder data = new Data.Builder()
                .putString(KIND, kind)
                .putString(SITE_ID, siteId)
                .putLong(AT, loc != null ? loc.getTime() : System.currentTimeMillis())
                .putInt(ATTEMPT, attempt);
        // Coordinates are stored only with a fix; doWork checks for LAT to decide whether to take
        // a fresh one.
        if (loc != null) {
            data.putDouble(LAT, loc.getLatitude())
                    .putDouble(LON, loc.getLongitude())
                    .putFloat(ACC, loc.getAccuracy());
        }
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(PresenceWorker.class)
                .setInputData(data.build())
                .setConstraints(online())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("presence")
                .build();
        WorkManager.getInstance(ctx).enqueue(req);
    }

    public static void scheduleRecheck(Context ctx, int minutes, int attempt) {
        Data data = new Data.Builder().putString(KIND, "recheck").putInt(ATTEMPT, attempt).build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(PresenceWorker.class)
                .setInputData(data)
                .setInitialDelay(minutes, TimeUnit.MINUTES)
                .setConstraints(online())
                .addTag("presence")
                .build();
        // REPLACE makes a newer recheck request discard a pending one, so at most one recheck
        // waits at a time.
        WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE_RECHECK,
                ExistingWorkPolicy.REPLACE, req);
    }

    /** تأخير سالب يلغي فحص الشفت الطويلة المجدول. */
    public static void scheduleLongShift(Context ctx, long delayMs) {
        WorkManager wm = WorkManager.getInstance(ctx);
        // A negative delay, such as the -1 StateSyncWorker passes when no valid check time exists,
        // cancels instead of scheduling.
        if (delayMs < 0) {
            wm.cancelUniqueWork(UNIQUE_LONG_SHIFT);
            return;
        }
        Data data = new Data.Builder().putString(KIND, "long_shift").build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(PresenceWorker.class)
                .setInputData(data)
                .setInitialDelay(Math.max(delayMs, 0), TimeUnit.MILLISECONDS)
                .setConstraints(online())
                .addTag("presence")
                .build();
        wm.enqueueUniqueWork(UNIQUE_LONG_SHIFT, ExistingWorkPolicy.REPLACE, req);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        PresenceStore store = new PresenceStore(ctx);
        // Without a token, queued jobs finish as success so they are dropped rather than retried.
        if (!store.hasToken()) return Result.success();

        Data in = getInputData();
        String kind = in.getString(KIND);
        if (kind == null) return Result.success();
        int attempt = in.getInt(ATTEMPT, 0);

        try {
            JSONObject payload = new JSONObject();
            payload.put("kind", kind);
            String siteId = in.getString(SITE_ID);
            if (siteId != null) payload.put("siteId", siteId);
            payload.put("attempt", attempt);
            // occurredAt is the stored event time, with or without stored coordinates. Rechecks and
            // long-shift checks store none and carry no timestamp.
            if (in.hasKeyWithValueOfType(AT, Long.class)) payload.put("occurredAt", iso(in.getLong(AT, 0)));

            // الموقع: من بيانات الإدخال إن وُجد، وإلا لقطة حديثة لأحداث
            // recheck/exit.
            if (in.hasKeyWithValueOfType(LAT, Double.class)) {
                payload.put("lat", in.getDouble(LAT, 0));
                payload.put("lon", in.getDouble(LON, 0));
                payload.put("accuracyM", in.getFloat(ACC, 0));
            } else if ("recheck".equals(kind) || "exit".equals(kind)) {
                // Only recheck and exit events without stored coordinates take a fresh fix; when
                // none comes back the event is sent without a position.
                Location fix = Locations.current(ctx, false);
                if (fix != null) {
                    payload.put("lat", fix.getLatitude());
                    payload.put("lon", fix.getLongitude());
                    payload.put("accuracyM", fix.getAccuracy());
                }
            }

            PresenceApi.Response res = new PresenceApi(ctx).post("/api/native/event", payload);
            // A rejected token removes geofences and ends the job as success, since retrying could
            // not succeed.
            if (res.unauthorized()) {
                // الرمز أُبطل → أزل حاويات الجغرافية.
                GeofenceManager.removeAll(ctx);
                return Result.success();
            }
            if (!res.ok()) {
                // getRunAttemptCount starts at 0, so runs 0 to 3 retry and the fifth run fails:
                // one try plus four retries.
                return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();
            }

            JSONObject body = res.body;
            JSONObject notification = body.optJSONObject("notification");
            if (notification != null) Notifications.showReminder(ctx, notification);

            // A state change returns before recheckInMinutes is read, so the following sync
            // decides what happens next rather than this reply.
            if (body.optBoolean("stateChanged", false)) {
                // الحالة تغيّرت: ألغِ إعادة الفحص وأعد مزامنة الحالة.
                WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_RECHECK);
                StateSyncWorker.enqueue(ctx);
                return Result.success();
            }

            // A value that is null, missing, zero or negative schedules nothing. Rechecks carry
            // their counter forward and any other kind restarts it, e.g. a recheck with attempt 2
            // and a reply of 5 schedules attempt 3 in 5 minutes.
            if (!body.isNull("recheckInMinutes")) {
                int mins = body.optInt("recheckInMinutes", 0);
                if (mins > 0) {
                    int next = "recheck".equals(kind) ? attempt + 1 : 0;
                    scheduleRecheck(ctx, mins, next);
                }
            }
            return Result.success();
        } catch (Exception e) {
            Log.w("EllaRenGeofence", "presence event failed: " + e.getMessage());
            return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Formats milliseconds as UTC ISO-8601 with milliseconds, e.g. 0 gives
     * 1970-01-01T00:00:00.000Z, the pattern StateSyncWorker.parseIso reads; a new formatter per
     * call avoids sharing a SimpleDateFormat, which is not thread-safe, between workers.
     */
    static String iso(long ms) {
        java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }
}
