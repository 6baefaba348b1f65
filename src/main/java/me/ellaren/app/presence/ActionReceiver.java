/*
 * Handles the buttons on reminder notifications. Any action other than check-in or check-out is
 * ignored. For those two, the reminder is replaced in place by an ongoing progress status under
 * the same notification id. The action, site id and id are then handed to ActionWorker, which
 * later overwrites that status with the outcome.
 */
package me.ellaren.app.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the Check-in / Check-out buttons on reminder notifications. */
public class ActionReceiver extends BroadcastReceiver {
  static final String ACTION_PREFIX = "me.ellaren.app.presence.ACTION_";
  static final String EXTRA_ACTION = "action";
  static final String EXTRA_SITE_ID = "siteId";
  static final String EXTRA_NOTIFICATION_ID = "notificationId";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getStringExtra(EXTRA_ACTION);
    if (!"check-in".equals(action) && !"check-out".equals(action)) return;
    // If the extra is missing, the status goes to the generic result id.
    int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, Notifications.ID_RESULT);
    Notifications.showStatus(
        context,
        id,
        "check-in".equals(action) ? "Sāk darbu…" : "Beidz darbu…",
        "Nosaka atrašanās vietu",
        true);
    ActionWorker.enqueue(context, action, intent.getStringExtra(EXTRA_SITE_ID), id);
  }
}
