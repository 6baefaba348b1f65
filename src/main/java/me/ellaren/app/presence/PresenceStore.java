/*
 * Persists the session token, server base URL, last server state with its sync time, an install id
 * and the last geofence error in one private SharedPreferences file. It opens the file through the
 * application context so short-lived receivers and workers can use it. Writes use apply: they
 * reach disk asynchronously but are visible to later reads in this process.
 */
package me.ellaren.app.presence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/** Native presence storage readable from background receivers and workers. */
public final class PresenceStore {
  private static final String PREFS = "ellaren_presence";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_BASE_URL = "base_url";
  private static final String KEY_STATE = "state_json";
  private static final String KEY_LAST_SYNC = "last_sync_ms";
  private static final String KEY_INSTALL_ID = "install_id";
  private static final String KEY_GEOFENCE_ERROR = "geofence_error";

  public static final String DEFAULT_BASE_URL = "https://app.worktime.example";

  private final SharedPreferences prefs;

  public PresenceStore(Context context) {
    this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Stable random install id, created on first use. */
  public synchronized String installId() {
    // The lock is per instance; it keeps concurrent first calls on this object from each creating
    // an id.
    String value = prefs.getString(KEY_INSTALL_ID, null);
    if (value == null) {
      value = "a-" + UUID.randomUUID();
      prefs.edit().putString(KEY_INSTALL_ID, value).apply();
    }
    return value;
  }

  public String token() {
    return prefs.getString(KEY_TOKEN, null);
  }

  public boolean hasToken() {
    return token() != null;
  }

  public String baseUrl() {
    return prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
  }

  public void saveSession(String token, String baseUrl) {
    // Writes both values in one edit; a null baseUrl removes that key, so baseUrl() falls back to
    // the default.
    prefs.edit().putString(KEY_TOKEN, token).putString(KEY_BASE_URL, baseUrl).apply();
  }

  public void clearSession() {
    // Drops the token, cached state and sync time, but keeps the base URL, install id and geofence
    // error.
    prefs.edit().remove(KEY_TOKEN).remove(KEY_STATE).remove(KEY_LAST_SYNC).apply();
  }

  public void saveState(JSONObject state) {
    prefs.edit()
        .putString(KEY_STATE, state.toString())
        .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
        .apply();
  }

  /** Last state fetched from the server, or null if never synced. */
  public JSONObject state() {
    String raw = prefs.getString(KEY_STATE, null);
    if (raw == null) return null;
    try {
      return new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  public long lastSyncMs() {
    // 0 means never synced, or the session was cleared.
    return prefs.getLong(KEY_LAST_SYNC, 0L);
  }

  /** Records why geofence installation failed (null when it succeeded). */
  public void setGeofenceError(String error) {
    if (error == null) prefs.edit().remove(KEY_GEOFENCE_ERROR).apply();
    else prefs.edit().putString(KEY_GEOFENCE_ERROR, error).apply();
  }

  public String geofenceError() {
    return prefs.getString(KEY_GEOFENCE_ERROR, null);
  }
}
