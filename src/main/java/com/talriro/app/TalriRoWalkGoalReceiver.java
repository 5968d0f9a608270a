/*
 * Posts the goal-reached alert when the goal alarm broadcast arrives, whether or not the service
 * is still running. It first checks the shared preferences for today's goal_notified_date and
 * returns if the alert was already shown today. It then creates the alert channel if needed, posts
 * under the notification ID the service uses, and stores today's date. The alert rests on the
 * alarm alone, without reading any walked seconds.
 */
package com.talriro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TalriRoWalkGoalReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "talriro_walk_service";
    private static final String PREF_GOAL_NOTIFIED_DATE = "goal_notified_date";
    private static final String ALERT_CHANNEL_ID = "talriro_walk_alerts";
    private static final int GOAL_NOTIFICATION_ID = 4103;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the same preferences file, key, date format, channel and notification ID as
        // TalriRoWalkForegroundService; all of them must change together for the once-per-day
        // check and the notification replacement to hold.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.getString(PREF_GOAL_NOTIFIED_DATE, null))) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ALERT_CHANNEL_ID, "TalriRo marche importante", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notifications importantes pour objectif atteint et session enregistrée.");
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(GOAL_NOTIFICATION_ID, new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_talriro)
            .setContentTitle("TalriRo")
            .setContentText("Bravo, tu as atteint ton objectif de marche du jour.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build());
        // Written after posting, so the service's next check of the stored date skips its own goal
        // alert.
        prefs.edit().putString(PREF_GOAL_NOTIFIED_DATE, today).apply();
    }
}
