/*
 * Launches MainActivity under Robolectric and drives each TalriRoWalkNotifications plugin method
 * by posting the same JSON message the web layer sends to the androidBridge interface. It then
 * reads the JavaScript answer the bridge evaluates. After each accepted call, the service intent
 * the plugin started is forwarded to a single TalriRoWalkForegroundService controller kept for the
 * whole test, so successive calls act on one running service. Assertions follow start, update,
 * pause, resume, goal, complete and stop through the ongoing notification read by id 4101, the
 * extra notices, the scheduled alarm, the wake lock and the service's log tag.
 */
package com.talriro.app;

import static com.talriro.app.TalriRoWalkForegroundServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each plugin method called as the web layer calls it, through the bridge of the launched app. */
@RunWith(RobolectricTestRunner.class)
public class TalriRoWalkNotificationsPluginTest {
    private static final long MINUTE = 60_000L;
    private MainActivity activity;
    /**
     * Null until the first send, then reused so every later intent reaches the same service
     * instance.
     */
    private ServiceController<TalriRoWalkForegroundService> service;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // A fresh activity for each test; setup() runs onCreate, which registers the plugin before
        // the bridge is built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = shadowOf(activity.getSystemService(android.app.NotificationManager.class));
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Posts the call as JavaScript does and answers what the bridge sends back to JavaScript. */
    private String call(MainActivity target, String method, String options) throws InterruptedException {
        Bridge bridge = target.getBridge();
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"TalriRoWalkNotifications\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The runnable is queued after the posted message, so once the latch opens the earlier
        // call has been handled; the 10 second limit fails the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper lets the bridge's answer be evaluated into the WebView, where it
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Calls the plugin, checks it resolved {ok: true}, and hands its intent to the service as Android does. */
    private Intent send(String method, String options) throws InterruptedException {
        String answer = call(activity, method, options);
        // The answer must carry success true and data {ok: true}; on failure the whole answer
        // becomes the assertion message.
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"ok\":true}"));
        // The shadow application records the plugin's startService call instead of running it, so
        // the test takes that intent out and passes it on by hand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // The first call builds and creates the service with startId 1; later calls reuse it with
        // startId 2.
        service = service == null
            ? Robolectric.buildService(TalriRoWalkForegroundService.class, intent).create().startCommand(0, 1)
            : service.withIntent(intent).startCommand(0, 2);
        return intent;
    }

    private String session(long startedAtMillis, int dailyGoalSeconds, String more) {
        // The extra fields in more are spliced in raw, so a non-empty value must begin with a
        // comma.
        return "{\"startedAtMillis\":" + startedAtMillis + ",\"dailyGoalSeconds\":" + dailyGoalSeconds + more + "}";
    }

    private Notification ongoing() {
        return notifications.getNotification(4101);
    }

    private static boolean logged(String message) {
        // startsWith lets checks ignore whatever follows the fixed start of a log message.
        return ShadowLog.getLogsForTag("TalriRoWalkService").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    private static boolean wakeLockHeld() {
        // Null when no wake lock has been created yet, which counts as not held.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    @Test
    public void startPutsTheSessionInTheForeground() throws Exception {
        long startedAtMillis = System.currentTimeMillis() - 20 * MINUTE;
        Intent intent = send("start", session(startedAtMillis, 3600, ",\"announceStart\":true"));
        // The start time passes through the plugin into the intent unchanged.
        assertEquals(startedAtMillis, intent.getLongExtra("startedAtMillis", -1L));

        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("TalriRo - Marche en cours", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20 min / 60 min aujourd'hui", text(foreground));
        // A goal of 3600 seconds gives a progress maximum of 60, and 20 minutes walked gives
        // progress 20, both counted in minutes.
        assertEquals(60, foreground.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20, foreground.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // announceStart true also posts the start notice under id 4102.
        assertEquals("Marche commencée. Bon courage, chaque minute compte.", text(notifications.getNotification(4102)));
        assertTrue(wakeLockHeld());
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertTrue(logged("native update loop scheduled"));
    }

    @Test
    public void updateFollowsTheNewPayload() throws Exception {
        long startedAtMillis = System.currentTimeMillis() - 20 * MINUTE;
        send("start", session(startedAtMillis, 3600, ""));
        // Kept so the rescheduled alarm can be compared with this first one.
        long firstAlarm = alarms.peekNextScheduledAlarm().triggerAtTime;
        // 600 completed seconds adds 10 minutes, taking the total from 20 to 30 min.
        send("update", session(startedAtMillis, 3600, ",\"completedWalkSecondsToday\":600"));
        assertEquals("30 min / 60 min aujourd'hui", text(ongoing()));
        // The goal now comes 600_000 ms sooner, and the single alarm is replaced rather than
        // joined by a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(firstAlarm - 600_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /** The pause time is sent with a fractional part, which the plugin truncates. */
    @Test
    public void pauseFreezesTheTimeAndKeepsTheNotification() throws Exception {
        long now = System.currentTimeMillis();
        send("start", session(now - 20 * MINUTE, 3600, ""));
        // Paused 10 minutes after starting, with 60 paused seconds already counted: 10 min minus 1
        // leaves 9.
        String pausedSession = session(now - 20 * MINUTE, 3600, ",\"paused\":true,\"pausedAtMillis\":" + (now - 10 * MINUTE) + ".5,\"pausedDurationSeconds\":60");
        send("pause", pausedSession);
        assertEquals("TalriRo - Marche en pause", ongoing().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("9 min / 60 min aujourd'hui", text(ongoing()));
        // Pausing keeps the foreground notification but cancels the alarm, releases the wake lock
        // and logs that the update loop was cancelled.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(wakeLockHeld());
        assertTrue(logged("native update loop cancelled"));

        // An update that says the session is still paused keeps it paused.
        ShadowLog.clear();
        // The logs were cleared just before, so the final check sees only what this update logged.
        send("update", pausedSession);
        assertEquals("TalriRo - Marche en pause", ongoing().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("9 min / 60 min aujourd'hui", text(ongoing()));
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(wakeLockHeld());
        assertFalse(logged("native update loop scheduled"));
    }

    @Test
    public void resumeCountsAgain() throws Exception {
        long now = System.currentTimeMillis();
        send("start", session(now - 20 * MINUTE, 3600, ""));
        send("pause", session(now - 20 * MINUTE, 3600, ",\"paused\":true,\"pausedAtMillis\":" + now));
        // Clearing the logs ties the scheduled-loop check below to the resume alone.
        ShadowLog.clear();
        // 300 paused seconds taken from 20 minutes elapsed leaves 15 min.
        send("resume", session(now - 20 * MINUTE, 3600, ",\"pausedDurationSeconds\":300"));
        assertEquals("TalriRo - Marche en cours", ongoing().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("15 min / 60 min aujourd'hui", text(ongoing()));
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertTrue(wakeLockHeld());
        assertTrue(logged("native update loop scheduled"));
    }

    @Test
    public void goalReachedIsAnnouncedOncePerDay() throws Exception {
        long startedAtMillis = System.currentTimeMillis() - 20 * MINUTE;
        send("start", session(startedAtMillis, 3600, ""));
        send("goalReached", session(startedAtMillis, 3600, ""));
        assertEquals("Bravo, tu as atteint ton objectif de marche du jour.", text(notifications.getNotification(4103)));
        // Once the goal is announced, no goal alarm remains pending.
        assertNull(alarms.peekNextScheduledAlarm());
        // Cancelling the notice lets the second call's null check show that nothing is reposted on
        // the same day.
        activity.getSystemService(android.app.NotificationManager.class).cancel(4103);
        send("goalReached", session(startedAtMillis, 3600, ""));
        assertNull(notifications.getNotification(4103));
    }

    @Test
    public void completeClearsTheSessionAndSaysHowLongItWas() throws Exception {
        send("start", session(System.currentTimeMillis() - 20 * MINUTE, 3600, ""));
        // complete carries only elapsedMinutes; 20 gives the "20 minutes" text.
        send("complete", "{\"elapsedMinutes\":20}");
        assertNull(ongoing());
        assertEquals("Session enregistrée. Tu as marché 20 minutes.", text(notifications.getNotification(4104)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Reading with a default of true makes the check fail if service_active is missing, not
        // just if it is true.
        assertFalse(activity.getSharedPreferences("talriro_walk_service", Context.MODE_PRIVATE).getBoolean("service_active", true));
    }

    @Test
    public void stopClearsTheSessionAndTheNotification() throws Exception {
        send("start", session(System.currentTimeMillis() - 20 * MINUTE, 3600, ""));
        send("stop", "{}");
        assertNull(ongoing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(activity.getSharedPreferences("talriro_walk_service", Context.MODE_PRIVATE).getBoolean("service_active", true));
    }

    /** Stands for Android refusing a service start, as it does for a background app on O and later. */
    public static class BackgroundActivity extends MainActivity {
        /**
         * Because the plugin's service start goes through this activity, every call that reaches
         * startService meets the exception.
         */
        @Override
        public ComponentName startService(Intent service) {
            throw new IllegalStateException("Not allowed to start service: app is in background");
        }
    }

    @Test
    public void aCallThatCannotReachTheServiceIsRejected() throws Exception {
        // update with empty options is enough, since the call fails before any payload matters.
        String answer = call(Robolectric.buildActivity(BackgroundActivity.class).setup().get(), "update", "{}");
        // The thrown exception comes back to JavaScript as a rejected call, with success false and
        // the plugin's own message.
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("Unable to run the TalriRo walk notification service."));
    }
}
