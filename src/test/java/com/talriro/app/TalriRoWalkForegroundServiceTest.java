/*
 * Drives the walk foreground service and the goal receiver directly through Robolectric. It starts
 * the service with intents built the way the plugin builds them, then reads back what it posts:
 * the foreground notification text, the goal notice under id 4103, the completion notice under id
 * 4104 and the next scheduled alarm. Within a test, state passes through the talriro_walk_service
 * preferences. A session stored by one service instance is restored by a later one restarted with
 * a null intent. The goal date stored when the alarm fires is later read by the service.
 */
package com.talriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The service and the receiver as Android joins them, without the plugin. */
@RunWith(RobolectricTestRunner.class)
public class TalriRoWalkForegroundServiceTest {
    private static final long MINUTE = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lets tests peek at the alarm the service schedules for the goal, and fire it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** An intent with the extras the plugin always sends. */
    static Intent walkIntent(String action, long startedAtMillis, int dailyGoalSeconds) {
        // Every counter besides the start time and the goal is zeroed and paused is false, so the
        // time shown is simply now minus startedAtMillis.
        return new Intent(RuntimeEnvironment.getApplication(), TalriRoWalkForegroundService.class)
            .setAction(action)
            .putExtra("startedAtMillis", startedAtMillis)
            .putExtra("pausedAtMillis", 0L)
            .putExtra("dailyGoalSeconds", dailyGoalSeconds)
            .putExtra("completedWalkSecondsToday", 0)
            .putExtra("pausedDurationSeconds", 0)
            .putExtra("goalNotifiedToday", false)
            .putExtra("paused", false);
    }

    /**
     * Reads the body line that every text assertion compares against; the plugin test imports it
     * too.
     */
    static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** A sticky restart after the process was killed: Android hands the new service a null intent. */
    static TalriRoWalkForegroundService restartedByAndroid() {
        // create() alone skips the start command, so onStartCommand is then called by hand with a
        // null intent and startId 1.
        TalriRoWalkForegroundService service = Robolectric.buildService(TalriRoWalkForegroundService.class).create().get();
        service.onStartCommand(null, 0, 1);
        return service;
    }

    /** A service started as the plugin starts it, for a walk begun walkedMillis ago. */
    private static ServiceController<TalriRoWalkForegroundService> started(long walkedMillis, int dailyGoalSeconds) {
        // The start time is set walkedMillis before now, so the first start command already sees
        // that much walking.
        return Robolectric.buildService(TalriRoWalkForegroundService.class,
            walkIntent(TalriRoWalkForegroundService.ACTION_START, System.currentTimeMillis() - walkedMillis, dailyGoalSeconds)).create().startCommand(0, 1);
    }

    private void assertTapOpensMainActivity(Notification notification) throws Exception {
        // Fires the tap PendingIntent and checks that the next activity started is MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnTheOngoingNotificationOpensMainActivity() throws Exception {
        ServiceController<TalriRoWalkForegroundService> service = started(20 * MINUTE, 1800);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // A goal of 1800 seconds is 30 min, and the walk started 20 minutes ago, which gives "20
        // min / 30 min".
        assertEquals("20 min / 30 min aujourd'hui", text(ongoing));
        assertTapOpensMainActivity(ongoing);
    }

    @Test
    public void goalReachedOnATickIsAnnouncedOncePerDay() {
        // 31 minutes walked against a 30-minute goal, so the start command itself posts the goal
        // notice and leaves no goal alarm scheduled.
        ServiceController<TalriRoWalkForegroundService> service = started(31 * MINUTE, 1800);
        assertEquals("Bravo, tu as atteint ton objectif de marche du jour.", text(shadowOf(notifications).getNotification(4103)));
        assertNull(alarms.peekNextScheduledAlarm());
        // Clearing every notification makes the null check after the 32-minute update show that
        // nothing was posted again.
        notifications.cancelAll();
        service.withIntent(walkIntent(TalriRoWalkForegroundService.ACTION_UPDATE, System.currentTimeMillis() - 32 * MINUTE, 1800)).startCommand(0, 2);
        assertNull(shadowOf(notifications).getNotification(4103));
    }

    @Test
    public void restartWithANullIntentRestoresTheStoredSessionOrStops() {
        // With no stored session, a null-intent restart stops itself and never goes foreground.
        TalriRoWalkForegroundService empty = restartedByAndroid();
        assertTrue(shadowOf(empty).isStoppedBySelf());
        assertNull(shadowOf(empty).getLastForegroundNotification());

        // Destroying the started service leaves its 12-minute session stored; a goal of 0 drops
        // the "/ goal" part of the text.
        started(12 * MINUTE, 0).destroy();
        TalriRoWalkForegroundService restarted = restartedByAndroid();
        assertFalse(shadowOf(restarted).isStoppedBySelf());
        assertEquals("12 min aujourd'hui", text(shadowOf(restarted).getLastForegroundNotification()));
    }

    @Test
    public void taskRemovedPersistsTheSessionForALaterRestart() {
        ServiceController<TalriRoWalkForegroundService> service = started(7 * MINUTE, 0);
        // Wiping the preferences first shows the session comes back only because onTaskRemoved
        // writes it again.
        app.getSharedPreferences("talriro_walk_service", Context.MODE_PRIVATE).edit().clear().commit();
        service.get().onTaskRemoved(null);
        TalriRoWalkForegroundService restarted = restartedByAndroid();
        assertEquals("7 min aujourd'hui", text(shadowOf(restarted).getLastForegroundNotification()));
    }

    @Test
    public void goalAlarmReachesTheReceiverWhichSharesTheDateWithTheService() throws Exception {
        started(25 * MINUTE, 1800);
        // Deleting the alerts channel before the alarm fires checks that the receiver creates the
        // channel itself.
        notifications.deleteNotificationChannel("talriro_walk_alerts");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper delivers the fired broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Notification goal = shadowOf(notifications).getNotification(4103);
        assertEquals("Bravo, tu as atteint ton objectif de marche du jour.", text(goal));
        assertNotNull(notifications.getNotificationChannel("talriro_walk_alerts"));
        assertTapOpensMainActivity(goal);
        // The stored date is today's date formatted as yyyy-MM-dd in Locale.US.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
            app.getSharedPreferences("talriro_walk_service", Context.MODE_PRIVATE).getString("goal_notified_date", null));

        // The service reads that date: reaching the goal on its own tick later today posts nothing.
        notifications.cancelAll();
        started(40 * MINUTE, 1800);
        assertNull(shadowOf(notifications).getNotification(4103));
        // And a second alarm on the same day is not posted again by the receiver.
        new TalriRoWalkGoalReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(notifications).getNotification(4103));
    }

    @Test
    public void minutesShownRoundButAnyTimeShowsOneAndNoneIsNegative() {
        // 29 seconds walked still shows as "1 min"; with a goal of 0 the progress maximum is 0.
        ServiceController<TalriRoWalkForegroundService> service = started(29_000L, 0);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("1 min aujourd'hui", text(ongoing));
        assertEquals(0, ongoing.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // ACTION_COMPLETE reads elapsedMinutes; the value -4 comes out as 0 in the completion
        // text.
        service.withIntent(walkIntent(TalriRoWalkForegroundService.ACTION_COMPLETE, 0L, 0).putExtra("elapsedMinutes", -4)).startCommand(0, 2);
        assertEquals("Session enregistrée. Tu as marché 0 minutes.", text(shadowOf(notifications).getNotification(4104)));
    }
}
