/*
 * Exposes presence tracking to the web layer as a Capacitor plugin: JavaScript calls report
 * status, drive the location, background-location and notification permission prompts, save or
 * clear the device session, and trigger resyncs. Session data and the last synced server state are
 * read through a fresh PresenceStore on each call. Most actions hand off to StateSyncWorker, which
 * fetches state and installs geofences in the background. Every runtime permission request returns
 * through permissionsDone, which resyncs when a token is saved and answers with the same status
 * object getStatus builds.
 */
package me.ellaren.app.presence;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import me.ellaren.app.BuildConfig;

import org.json.JSONObject;

/**
 * EllaRenGeofencePlugin — جسر الويب إلى خدمات الحضور الأصلية.
 * يوفّر: الحالة (تصاريح/إشعارات/بطارية/جغرافية)، طلب التصاريح، حفظ/مسح
 * الرمز، وإعادة مزامنة يدوية.
 */
@CapacitorPlugin(
        name = "EllaRenGeofence",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}),
                @Permission(alias = "background", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
                @Permission(alias = "notifications", strings = {
                        Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class EllaRenGeofencePlugin extends Plugin {

    // No store is held in a field; each method builds a new one over the current context.
    private PresenceStore store() {
        return new PresenceStore(getContext());
    }

    @Override
    public void load() {
        // Notification channels are set up when the plugin loads, and a saved token triggers a
        // resync so geofences and schedules are rebuilt after the app starts.
        Notifications.ensureChannels(getContext());
        if (store().hasToken()) StateSyncWorker.enqueue(getContext());
    }

    @PluginMethod
    public void getSession(PluginCall call) {
        PresenceStore s = store();
        JSObject r = new JSObject();
        r.put("installId", s.installId());
        r.put("hasToken", s.hasToken());
        r.put("platform", "android");
        r.put("appVersion", BuildConfig.VERSION_NAME);
        // Trimmed so an empty manufacturer or model leaves no stray space, e.g. "" + " " + "Pixel"
        // becomes "Pixel".
        r.put("deviceModel", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        call.resolve(r);
    }

    @PluginMethod
    public void setSession(PluginCall call) {
        String token = call.getString("token");
        String baseUrl = call.getString("baseUrl", PresenceStore.DEFAULT_BASE_URL);
        // Only tokens with the tp_dev_ prefix are accepted; a missing or different token rejects
        // the call and nothing is saved.
        if (token == null || !token.startsWith("tp_dev_")) {
            call.reject("invalid token");
            return;
        }
        if (baseUrl == null || !baseUrl.startsWith("https://")) baseUrl = PresenceStore.DEFAULT_BASE_URL;
        store().saveSession(token, baseUrl);
        StateSyncWorker.enqueue(getContext());   // يجلب الحالة حالاً ويجدول كل شيء
        call.resolve();
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        // يمسح الجلسة ويزيل حاويات الجغرافية والعمل المجدول.
        store().clearSession();
        StateSyncWorker.stopEverything(getContext());
        call.resolve();
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        // Without a saved token nothing is enqueued, yet the call still resolves, so the caller
        // can't tell whether a sync started.
        if (store().hasToken()) StateSyncWorker.enqueue(getContext());
        call.resolve();
    }

    @PluginMethod
    public void syncRegions(PluginCall call) {
        // مرادف لـ refresh.
        refresh(call);
    }

    @PluginMethod
    public void stopAll(PluginCall call) {
        // Only geofences are removed; the token and scheduled work stay, so a later sync can
        // install them again.
        GeofenceManager.removeAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    // Combines live permission and power checks with the server state last cached in the store;
    // getStatus, the early exits of the request methods and permissionsDone all answer with this
    // object.
    private JSObject status() {
        Context ctx = getContext();
        PresenceStore s = store();
        JSObject r = new JSObject();

        String location;
        // Ranked from the strongest grant down: background access reports always, foreground alone
        // reports foreground, and with neither the plugin's permission state splits denied from
        // prompt, where prompt covers every state other than DENIED.
        if (Locations.hasBackground(ctx)) location = "always";
        else if (Locations.hasForeground(ctx)) location = "foreground";
        else if (getPermissionState("location") == PermissionState.DENIED) location = "denied";
        else location = "prompt";
        r.put("location", location);
        r.put("precise", Locations.hasFine(ctx));

        r.put("notifications", Notifications.allowed(ctx) ? "granted" : "denied");

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // True only when the power service exists and the app is not exempt; a missing service
        // reports false.
        boolean optimized = pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        r.put("batteryOptimized", optimized);

        r.put("hasToken", s.hasToken());
        // Null until a sync time above zero is stored, then an ISO UTC string from
        // PresenceWorker.iso.
        r.put("lastSyncAt", s.lastSyncMs() > 0 ? PresenceWorker.iso(s.lastSyncMs()) : null);
        r.put("geofenceError", s.geofenceError());
        JSONObject state = s.state();
        // Counts the cached state's sites array, or 0 when no state is cached or it has no such
        // array; enabled likewise defaults to false.
        r.put("sites", state != null && state.optJSONArray("sites") != null
                ? state.optJSONArray("sites").length() : 0);
        r.put("enabled", state != null && state.optBoolean("enabled", false));
        r.put("manufacturer", Build.MANUFACTURER);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("platform", "android");
        return r;
    }

    @PluginMethod
    public void requestLocation(PluginCall call) {
        if (Locations.hasForeground(getContext())) {
            call.resolve(status());
            return;
        }
        // The third argument names the callback; Capacitor finds permissionsDone by that string,
        // so renaming the method breaks the reply.
        requestPermissionForAlias("location", call, "permissionsDone");
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        Context ctx = getContext();
        // Below Android 10 there is no separate background permission, so the call resolves with
        // status at once.
        if (Locations.hasBackground(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.resolve(status());
            return;
        }
        if (!Locations.hasForeground(ctx)) {
            // بدون الأمامي لا معنى للخلفي — وجّه أولاً.
            requestPermissionForAlias("location", call, "permissionsDone");
            return;
        }
        // اطلب تصريح الموقع في الخلفية.
        requestPermissionForAlias("background", call, "permissionsDone");
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // From Android 13 notifications are a runtime permission and can be prompted. On older
        // versions a disabled app is sent to its notification settings instead, and the call
        // resolves at once with the status as it stands before the user acts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Notifications.allowed(getContext())) {
            requestPermissionForAlias("notifications", call, "permissionsDone");
            return;
        }
        if (!Notifications.allowed(getContext())) openNotificationSettings();
        call.resolve(status());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The generic entry point only covers foreground location; background and notification
        // access need their own calls.
        requestLocation(call);
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        // بعد نتيجة طلب التصاريح، أعِد المزامنة لتجهيز الجغرافيا.
        if (store().hasToken()) StateSyncWorker.enqueue(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    private void openNotificationSettings() {
        Intent i;
        // Android 8 and later open the app's notification page directly; older versions fall back
        // to the general app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
            call.resolve(status());
            return;
        }
        // حوار النظام لطلب الإعفاء، وإلا شاشة إعدادات البطارية العامة.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the request intent, startActivity throws and the catch opens
            // the general battery-optimization list instead.
            ctx.startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
        // After launching either screen the call resolves with no data, unlike the already-exempt
        // path that returns status, so the web side must call getStatus later to see the outcome.
        call.resolve();
    }
}
