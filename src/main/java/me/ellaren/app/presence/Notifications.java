/*
 * Builds and posts the app's notifications on two channels. High-importance reminders carry
 * check-in/check-out buttons that send broadcasts to ActionReceiver. Quieter status notifications
 * are posted by ActionReceiver and ActionWorker under the reminder's own id, so a reminder is
 * replaced in place by progress and then by the result. Both show methods check allowed first,
 * recreate the channels and swallow a SecurityException from posting.
 */
package me.ellaren.app.presence;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import me.ellaren.app.MainActivity;
import me.ellaren.app.R;

import org.json.JSONObject;

/** Builds the EllaRen notifications: reminders with action buttons and silent status updates. */
public final class Notifications {
  /**
   * Each reminder kind has a fixed id, so a newer reminder of the same kind replaces the older
   * one.
   */
  public static final int ID_START = 1001;
  public static final int ID_STILL_OPEN = 1002;
  public static final int ID_LONG_SHIFT = 1003;
  /**
   * Fallback id used when an action arrives without a notification id.
   */
  public static final int ID_RESULT = 1010;

  static final String CHANNEL_REMINDERS = "reminders";
  static final String CHANNEL_STATUS = "status";

  private static final int BRAND = 0xFF0A84FF;

  private Notifications() {}

  public static void ensureChannels(Context context) {
    // Channels exist only from Android 8; earlier versions take their priority from the builder
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    NotificationChannel reminders =
        new NotificationChannel(CHANNEL_REMINDERS, "Darba atgādinājumi", NotificationManager.IMPORTANCE_HIGH);
    reminders.setDescription("Atgādina sākt vai beigt darbu, kad ierodies objektā vai aizbrauc.");

    NotificationChannel status =
        new NotificationChannel(CHANNEL_STATUS, "Darba statuss", NotificationManager.IMPORTANCE_DEFAULT);
    status.setDescription("Apstiprinājums, ka darbs sākts vai beigts no paziņojuma.");

    // Creating a channel that already exists does not reset the user's settings for it, so calling
    // this before every post is harmless.
    manager.createNotificationChannel(reminders);
    manager.createNotificationChannel(status);
  }

  /** False when the user disabled notifications or did not grant permission. */
  public static boolean allowed(Context context) {
    // From Android 13 posting needs the runtime permission, and without it this returns false even
    // if the app-level toggle is on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  /**
   * Unknown or missing kinds share the still-open id; for example, "leave" gives 1002.
   */
  static int idFor(String kind) {
    if ("start".equals(kind)) return ID_START;
    if ("long_shift".equals(kind)) return ID_LONG_SHIFT;
    return ID_STILL_OPEN;
  }

  /**
   * Opens the main activity, reusing it if it is already on top. Request code 0 with
   * FLAG_UPDATE_CURRENT means every notification shares this one PendingIntent.
   */
  private static PendingIntent openApp(Context context) {
    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
        context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Shows a reminder notification with Check-in/Check-out buttons when the action is valid. */
  public static void showReminder(Context context, JSONObject reminder) {
    if (!allowed(context)) return;
    ensureChannels(context);
    String kind = reminder.optString("kind", "still_open");
    String action = reminder.optString("action", "");
    // A JSON null siteId becomes Java null rather than the string "null" that optString would
    // return.
    String siteId = reminder.isNull("siteId") ? null : reminder.optString("siteId", null);
    int id = idFor(kind);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_ellaren)
            .setColor(BRAND)
            .setContentTitle(reminder.optString("title", "EllaRen"))
            .setContentText(reminder.optString("body", ""))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(reminder.optString("body", "")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openApp(context));

    // Buttons are added only for the two known actions; any other action gives a reminder that
    // just opens the app.
    if ("check-in".equals(action) || "check-out".equals(action)) {
      Intent trigger = new Intent(context, ActionReceiver.class);
      // The distinct intent action plus request code id keeps each reminder's button PendingIntent
      // separate. FLAG_UPDATE_CURRENT then refreshes only its own extras.
      trigger.setAction(ActionReceiver.ACTION_PREFIX + action);
      trigger.putExtra(ActionReceiver.EXTRA_ACTION, action);
      trigger.putExtra(ActionReceiver.EXTRA_SITE_ID, siteId);
      trigger.putExtra(ActionReceiver.EXTRA_NOTIFICATION_ID, id);
      PendingIntent pending =
          PendingIntent.getBroadcast(
              context, id, trigger, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(0, "check-in".equals(action) ? "Sākt darbu" : "Beigt darbu", pending);
    }
    try {
      NotificationManagerCompat.from(context).notify(id, builder.build());
    } catch (SecurityException ignored) {
      // Best effort.
    }
  }

  /** Shows or updates a silent status notification (result of a notification action). */
  public static void showStatus(Context context, int id, String title, String message, boolean progress) {
    if (!allowed(context)) return;
    ensureChannels(context);
    // Updates to the same id alert only once. A progress status is ongoing and not auto-cancelled,
    // so it stays until the result replaces it.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_stat_ellaren)
            .setColor(BRAND)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setOnlyAlertOnce(true)
            .setOngoing(progress)
            .setAutoCancel(!progress)
            .setContentIntent(openApp(context));
    // Max 0 with indeterminate true shows a moving bar with no percentage.
    if (progress) builder.setProgress(0, 0, true);
    try {
      NotificationManagerCompat.from(context).notify(id, builder.build());
    } catch (SecurityException ignored) {
      // Best effort.
    }
  }

  public static void cancel(Context context, int id) {
    NotificationManagerCompat.from(context).cancel(id);
  }
}
