/*
 * Keeps a walking session alive as a foreground service with a silent ongoing notification showing
 * today's walked minutes against a daily goal, and posts alert notifications for start, goal
 * reached and completion. Each command intent carries the session state, which applyPayload copies
 * into fields and persists to SharedPreferences, so that a system restart with a null intent, or a
 * goal-check intent, can rebuild it through restoreServiceState. While a session runs unpaused, a
 * single-thread scheduler calls runTick every 30 seconds to refresh the notification and test the
 * goal, and a partial wake lock is held. An elapsed-realtime alarm is also set for the moment the
 * goal should be met, and it broadcasts to TalriRoWalkGoalReceiver. The goal_notified_date
 * preference, shared with that receiver, is checked before each goal alert, so the alert is
 * skipped once today's date is stored.
 */
package com.talriro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TalriRoWalkForegroundService extends Service {
    private static final String TAG = "TalriRoWalkService";
    public static final String ACTION_START = "com.talriro.app.walk.START";
    public static final String ACTION_UPDATE = "com.talriro.app.walk.UPDATE";
    public static final String ACTION_PAUSE = "com.talriro.app.walk.PAUSE";
    public static final String ACTION_RESUME = "com.talriro.app.walk.RESUME";
    public static final String ACTION_GOAL_REACHED = "com.talriro.app.walk.GOAL_REACHED";
    public static final String ACTION_COMPLETE = "com.talriro.app.walk.COMPLETE";
    public static final String ACTION_STOP = "com.talriro.app.walk.STOP";
    /**
     * Not exposed to the plugin; it is the action on the goal alarm's PendingIntent, and it has
     * its own branch in onStartCommand that reloads persisted state.
     */
    private static final String ACTION_GOAL_CHECK = "com.talriro.app.walk.GOAL_CHECK";

    /**
     * The ongoing channel is low importance and silent; the alert channel is high importance with
     * vibration. The alert channel ID and its settings are repeated in TalriRoWalkGoalReceiver and
     * must stay equal.
     */
    private static final String ONGOING_CHANNEL_ID = "talriro_walk_session";
    private static final String ALERT_CHANNEL_ID = "talriro_walk_alerts";
    /**
     * TalriRoWalkGoalReceiver reads and writes this preferences file and PREF_GOAL_NOTIFIED_DATE
     * too, so renaming either one only here would split the once-per-day check.
     */
    private static final String PREFS_NAME = "talriro_walk_service";
    private static final String PREF_GOAL_NOTIFIED_DATE = "goal_notified_date";
    /**
     * Set true by every persistServiceState and false by clearServiceState; restoreServiceState
     * loads nothing unless it is true.
     */
    private static final String PREF_SERVICE_ACTIVE = "service_active";
    private static final String PREF_STARTED_AT_MILLIS = "started_at_millis";
    private static final String PREF_PAUSED_AT_MILLIS = "paused_at_millis";
    private static final String PREF_COMPLETED_SECONDS = "completed_walk_seconds_today";
    private static final String PREF_PAUSED_SECONDS = "paused_duration_seconds";
    private static final String PREF_DAILY_GOAL_SECONDS = "daily_goal_seconds";
    private static final String PREF_IS_PAUSED = "is_paused";
    /**
     * Separate IDs keep the ongoing, start, goal and completion notifications from replacing each
     * other. GOAL_NOTIFICATION_ID matches the receiver's, so a goal alert from either side
     * replaces the other.
     */
    private static final int ONGOING_NOTIFICATION_ID = 4101;
    private static final int START_NOTIFICATION_ID = 4102;
    private static final int GOAL_NOTIFICATION_ID = 4103;
    private static final int COMPLETE_NOTIFICATION_ID = 4104;
    private static final int GOAL_ALARM_REQUEST_CODE = 4105;
    /**
     * Both the period and the initial delay of the tick loop; callers run one tick themselves
     * before scheduling, so the first scheduled tick comes 30 s later.
     */
    private static final long UPDATE_INTERVAL_MS = 30_000L;

    /**
     * Wall-clock epoch milliseconds at which the current session started, as sent by the caller. A
     * value of 0 or less means there is no session, and every scheduling method and both reload
     * branches test for this.
     */
    private long startedAtMillis = 0L;
    /**
     * Wall-clock time at which the pause began; while paused it replaces the current time as the
     * end of the session, so elapsed time freezes.
     */
    private long pausedAtMillis = 0L;
    /**
     * Seconds walked in earlier sessions today, added to the live session to get the day's total.
     */
    private int completedWalkSecondsToday = 0;
    /**
     * Total seconds spent paused during the current session, subtracted from its wall-clock span.
     */
    private int pausedDurationSeconds = 0;
    private int dailyGoalSeconds = 0;
    private boolean paused = false;
    /**
     * In-memory copy of whether the goal alert was already shown; the date stored in preferences
     * is what survives restarts.
     */
    private boolean goalNotifiedToday = false;

    /**
     * A single thread, so scheduled ticks never overlap one another; onDestroy shuts it down and
     * sets it to null.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> updateTask;
    /**
     * Partial wake lock that keeps the CPU running for the tick loop; because it is not
     * reference-counted, a single release frees it.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // wakeLock stays null if the power service is unavailable; acquireWakeLock and
        // releaseWakeLock both tolerate that.
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalriRo:WalkSession");
            wakeLock.setReferenceCounted(false);
        }
        Log.d(TAG, "service created");
    }

    /**
     * Synchronized with runTick, so the scheduler thread cannot tick while a payload is being
     * applied. Branches that keep a session going return START_STICKY, so the system may restart
     * the service later with a null intent. COMPLETE, STOP and the branches that find no session
     * return START_NOT_STICKY.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every command because the branches below may post to either channel; creating a
        // channel again with an existing ID does not duplicate it.
        createNotificationChannels();
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "service started action=" + action + " startId=" + startId + " flags=" + flags);

        // A null intent means the system restarted the sticky service after killing the process.
        // The fields then hold only their defaults and are reloaded from preferences, and the
        // service ends itself if no active session was persisted.
        if (intent == null) {
            restoreServiceState();
            if (startedAtMillis <= 0L) {
                Log.d(TAG, "service restart ignored: no active persisted session");
                stopSelf();
                return START_NOT_STICKY;
            }
            startForeground(ONGOING_NOTIFICATION_ID, ongoingNotification());
            acquireWakeLock();
            // Ticking at once shows the current elapsed time instead of waiting 30 s for the first
            // scheduled tick.
            runTick("restart");
            scheduleUpdates();
            return START_STICKY;
        }

        // Reloads persisted state, and a paused or absent session ends the service instead of
        // resuming. Unlike the restart branch, this branch also re-arms the goal alarm.
        if (ACTION_GOAL_CHECK.equals(action)) {
            restoreServiceState();
            if (startedAtMillis <= 0L || paused) {
                stopSelf();
                return START_NOT_STICKY;
            }
            startForeground(ONGOING_NOTIFICATION_ID, ongoingNotification());
            acquireWakeLock();
            runTick("goal-alarm");
            scheduleGoalAlarm();
            scheduleUpdates();
            return START_STICKY;
        }

        // Read from preferences, not from the payload's goalNotifiedToday flag, and used only by
        // the GOAL_REACHED branch so that alert is posted at most once per day.
        boolean alreadyNotifiedToday = hasGoalBeenNotifiedToday();
        // Every action from here on, including PAUSE, COMPLETE and STOP, first overwrites the
        // fields with the payload and persists them.
        applyPayload(intent);

        if (ACTION_START.equals(action)) {
            // Forces the session into the running state, whatever the payload's paused flag says.
            paused = false;
            // A service launched through startForegroundService, as the plugin does for START,
            // must call startForeground promptly or the system stops the app, so this call comes
            // before any other work.
            startForeground(ONGOING_NOTIFICATION_ID, ongoingNotification());
            acquireWakeLock();
            runTick("start");
            scheduleGoalAlarm();
            scheduleUpdates();
            // Optional alert on the alert channel, sent only when the caller asks for it.
            if (intent.getBooleanExtra("announceStart", false)) notifySimple(START_NOTIFICATION_ID, "TalriRo", "Marche commencée. Bon courage, chaque minute compte.");
            return START_STICKY;
        }

        // These actions never call startForeground; they refresh the existing notification through
        // notify in runTick. Only RESUME unpauses; an UPDATE keeps the payload's paused flag.
        if (ACTION_UPDATE.equals(action) || ACTION_RESUME.equals(action)) {
            if (ACTION_RESUME.equals(action)) paused = false;
            if (!paused) acquireWakeLock();
            runTick(ACTION_RESUME.equals(action) ? "resume" : "update");
            // If the session is still paused, both schedulers cancel their previous task and then
            // return early, so an UPDATE carrying paused=true stops the tick loop and the goal
            // alarm.
            scheduleGoalAlarm();
            scheduleUpdates();
            return START_STICKY;
        }

        if (ACTION_PAUSE.equals(action)) {
            // The loop and alarm are stopped first. One last tick then redraws the notification
            // with the paused title and with the time frozen at pausedAtMillis.
            paused = true;
            cancelUpdates();
            cancelGoalAlarm();
            releaseWakeLock();
            runTick("pause");
            return START_STICKY;
        }

        // Sent by the app. The alert is skipped if this service or the receiver has already stored
        // today's date, and the alarm is cancelled either way, so the receiver does not post a
        // second alert.
        if (ACTION_GOAL_REACHED.equals(action)) {
            if (!alreadyNotifiedToday) {
                markGoalNotifiedToday();
                notifySimple(GOAL_NOTIFICATION_ID, "TalriRo", "Bravo, tu as atteint ton objectif de marche du jour.");
            }
            cancelGoalAlarm();
            return START_STICKY;
        }

        // Everything is torn down before stopForegroundCompat removes the ongoing notification.
        // The completion alert is then posted under its own ID, so it stays after the service
        // stops. Clearing the active flag makes any later null-intent restart exit at once.
        if (ACTION_COMPLETE.equals(action)) {
            cancelUpdates();
            cancelGoalAlarm();
            releaseWakeLock();
            clearServiceState();
            stopForegroundCompat();
            // A negative value from the caller is shown as 0.
            int elapsedMinutes = Math.max(0, intent.getIntExtra("elapsedMinutes", 0));
            notifySimple(COMPLETE_NOTIFICATION_ID, "TalriRo", "Session enregistrée. Tu as marché " + elapsedMinutes + " minutes.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // The same teardown as COMPLETE, but without any alert.
        if (ACTION_STOP.equals(action)) {
            cancelUpdates();
            cancelGoalAlarm();
            releaseWakeLock();
            clearServiceState();
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other action, including an intent with no action string, keeps the payload just
        // applied and goes on ticking, without calling startForeground.
        runTick("fallback");
        scheduleUpdates();
        return START_STICKY;
    }

    /**
     * Called when the app's task is removed from recents; saving state here lets a later
     * null-intent restart rebuild the session.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "task removed; foreground service should continue. startedAt=" + startedAtMillis + " paused=" + paused);
        persistServiceState();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The goal alarm is not cancelled here, so it can still fire and reach TalriRoWalkGoalReceiver
     * after the service is gone. The scheduler is set to null so scheduleUpdates skips it.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "service stopped/destroyed");
        cancelUpdates();
        releaseWakeLock();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    /**
     * Started-only service; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each extra falls back to the field's current value, so a missing key leaves that field
     * unchanged. The plugin's send, however, always supplies every key, using 0 or false when
     * JavaScript omits it. goalNotifiedToday is true if either the payload or today's stored date
     * says so. The result is persisted at once, so a restart sees the newest state.
     */
    private void applyPayload(Intent intent) {
        if (intent == null) return;
        startedAtMillis = intent.getLongExtra("startedAtMillis", startedAtMillis);
        pausedAtMillis = intent.getLongExtra("pausedAtMillis", pausedAtMillis);
        completedWalkSecondsToday = intent.getIntExtra("completedWalkSecondsToday", completedWalkSecondsToday);
        pausedDurationSeconds = intent.getIntExtra("pausedDurationSeconds", pausedDurationSeconds);
        dailyGoalSeconds = intent.getIntExtra("dailyGoalSeconds", dailyGoalSeconds);
        paused = intent.getBooleanExtra("paused", paused);
        goalNotifiedToday = intent.getBooleanExtra("goalNotifiedToday", goalNotifiedToday) || hasGoalBeenNotifiedToday();
        persistServiceState();
        Log.d(
            TAG,
            "payload received startedAt=" + startedAtMillis +
                " completedWalkSecondsToday=" + completedWalkSecondsToday +
                " dailyGoalSeconds=" + dailyGoalSeconds +
                " pausedDurationSeconds=" + pausedDurationSeconds +
                " paused=" + paused +
                " goalNotifiedToday=" + goalNotifiedToday
        );
    }

    /**
     * Builds the ongoing notification from the current fields. Example: 2000 s walked against an
     * 1800 s goal shows "33 min / 30 min aujourd'hui", with the progress bar full at 30 of 30.
     * With no goal, the text drops the target and no bar is set. Silent and alert-once, so the
     * 30-second refreshes make no sound.
     */
    private Notification ongoingNotification() {
        int elapsedMinutes = displayMinutes(totalWalkSecondsToday());
        int targetMinutes = displayMinutes(dailyGoalSeconds);
        String title = paused ? "TalriRo - Marche en pause" : "TalriRo - Marche en cours";
        String text = elapsedMinutes + " min" + (targetMinutes > 0 ? " / " + targetMinutes + " min aujourd'hui" : " aujourd'hui");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ONGOING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_talriro)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS);
        if (targetMinutes > 0) {
            builder.setProgress(targetMinutes, Math.min(elapsedMinutes, targetMinutes), false);
        }
        return builder.build();
    }

    /**
     * Posting again under ONGOING_NOTIFICATION_ID replaces the foreground notification in place
     * instead of adding a new one.
     */
    private void updateOngoingNotification() {
        notificationManager().notify(ONGOING_NOTIFICATION_ID, ongoingNotification());
        int totalWalkSecondsToday = totalWalkSecondsToday();
        Log.d(
            TAG,
            "notification updated" +
                " totalSeconds=" + totalWalkSecondsToday +
                " totalMinutes=" + displayMinutes(totalWalkSecondsToday) +
                " goalMinutes=" + displayMinutes(dailyGoalSeconds) +
                " paused=" + paused
        );
    }

    /**
     * Returns early when the alert was already shown or no goal is set. The date is stored and the
     * alarm cancelled before posting, so neither a later tick nor the receiver repeats the alert.
     */
    private void maybeNotifyGoalReached() {
        if (goalNotifiedToday || dailyGoalSeconds <= 0) return;
        int totalWalkSecondsToday = totalWalkSecondsToday();
        if (totalWalkSecondsToday < dailyGoalSeconds) return;
        Log.d(TAG, "goal reached detected totalSeconds=" + totalWalkSecondsToday + " dailyGoalSeconds=" + dailyGoalSeconds);
        markGoalNotifiedToday();
        cancelGoalAlarm();
        notifySimple(GOAL_NOTIFICATION_ID, "TalriRo", "Bravo, tu as atteint ton objectif de marche du jour.");
        Log.d(TAG, "goal notification sent");
    }

    private int totalWalkSecondsToday() {
        return Math.max(0, completedWalkSecondsToday + currentSessionSeconds());
    }

    /**
     * Wall-clock span of the session minus paused time. Example: started at T, now T+1,500,000 ms,
     * 300 paused seconds gives 1,500,000 / 1000 - 300 = 1200 s. While paused, pausedAtMillis
     * replaces the current time; if it is 0, the current time is still used. A negative span gives
     * 0.
     */
    private int currentSessionSeconds() {
        if (startedAtMillis <= 0L) return 0;
        long end = paused && pausedAtMillis > 0L ? pausedAtMillis : System.currentTimeMillis();
        int activeElapsedSeconds = (int) Math.max(0L, (end - startedAtMillis) / 1000L);
        return Math.max(0, activeElapsedSeconds - pausedDurationSeconds);
    }

    /**
     * Rounds to the nearest minute but shows at least 1 for any positive time: 20 s gives 1, 89 s
     * gives 1, 90 s gives 2, and 0 or less gives 0.
     */
    private int displayMinutes(int seconds) {
        if (seconds <= 0) return 0;
        return Math.max(1, Math.round(seconds / 60f));
    }

    /**
     * Cancels first, so at most one loop runs. No loop starts while paused, without a session, or
     * after onDestroy has shut the scheduler down.
     */
    private void scheduleUpdates() {
        cancelUpdates();
        if (paused || startedAtMillis <= 0L || scheduler == null || scheduler.isShutdown()) return;
        updateTask = scheduler.scheduleAtFixedRate(() -> {
            // A fixed-rate task stops repeating once it throws, so any failure is logged and
            // swallowed to keep later ticks running.
            try {
                runTick("scheduled");
            } catch (Exception error) {
                Log.e(TAG, "tick failed", error);
            }
        }, UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        Log.d(TAG, "native update loop scheduled everyMs=" + UPDATE_INTERVAL_MS);
    }

    private void cancelUpdates() {
        if (updateTask != null) {
            // cancel(false) lets a tick already in progress finish instead of interrupting it.
            updateTask.cancel(false);
            updateTask = null;
            Log.d(TAG, "native update loop cancelled");
        }
    }

    /**
     * Arms one wakeup for the moment the goal would be reached if walking continues unpaused.
     * Example: an 1800 s goal with 1200 s walked leaves 600 s, so the alarm fires at
     * elapsedRealtime plus 600,000 ms; at or past the goal the delay floors at 1 s. Elapsed
     * realtime is unaffected by wall-clock changes, and setAndAllowWhileIdle can fire in Doze,
     * possibly late.
     */
    private void scheduleGoalAlarm() {
        cancelGoalAlarm();
        if (paused || goalNotifiedToday || dailyGoalSeconds <= 0 || startedAtMillis <= 0L) return;
        int remainingSeconds = Math.max(1, dailyGoalSeconds - totalWalkSecondsToday());
        long triggerAt = SystemClock.elapsedRealtime() + (remainingSeconds * 1000L);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, goalAlarmIntent());
        Log.d(TAG, "goal alarm scheduled remainingSeconds=" + remainingSeconds);
    }

    private void cancelGoalAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(goalAlarmIntent());
    }

    /**
     * Built from the same component, action and request code every time, so cancelGoalAlarm
     * matches what scheduleGoalAlarm set, and a new schedule replaces the old one.
     */
    private PendingIntent goalAlarmIntent() {
        Intent intent = new Intent(this, TalriRoWalkGoalReceiver.class).setAction(ACTION_GOAL_CHECK);
        return PendingIntent.getBroadcast(this, GOAL_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The isHeld checks make repeated acquire or release calls harmless; acquire has no timeout,
     * so the lock lasts until it is released.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.d(TAG, "walk session wake lock acquired");
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "walk session wake lock released");
        }
    }

    /**
     * Called both from onStartCommand on the main thread and from the scheduler thread; both hold
     * the service's lock, so a tick never sees a payload half applied.
     */
    private synchronized void runTick(String reason) {
        Log.d(
            TAG,
            "tick source=" + reason +
                " now=" + System.currentTimeMillis() +
                " activeElapsedSeconds=" + currentSessionSeconds() +
                " completedWalkSecondsToday=" + completedWalkSecondsToday +
                " totalWalkSecondsToday=" + totalWalkSecondsToday() +
                " dailyGoalSeconds=" + dailyGoalSeconds +
                " paused=" + paused
        );
        // The notification is refreshed before the goal check, so the tick that crosses the goal
        // shows the new total and then posts the alert.
        updateOngoingNotification();
        maybeNotifyGoalReached();
    }

    /**
     * Posts a one-off alert on the high-importance channel that is dismissed when tapped; a second
     * post with the same id replaces the first.
     */
    private void notifySimple(int id, String title, String text) {
        notificationManager().notify(id, new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_talriro)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build());
    }

    /**
     * Request code 0 and the same component make this match the receiver's PendingIntent, which
     * FLAG_UPDATE_CURRENT then reuses. CLEAR_TOP with SINGLE_TOP brings an existing MainActivity
     * forward instead of stacking a new one.
     */
    private PendingIntent openAppIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Channels exist only from Android 8.0; below that, the builders' priorities govern how
     * notifications appear.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ongoingChannel = new NotificationChannel(ONGOING_CHANNEL_ID, "TalriRo marche en cours", NotificationManager.IMPORTANCE_LOW);
        ongoingChannel.setDescription("Notification permanente silencieuse pendant une marche volontaire TalriRo.");
        ongoingChannel.setSound(null, null);
        ongoingChannel.enableVibration(false);
        NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "TalriRo marche importante", NotificationManager.IMPORTANCE_HIGH);
        alertChannel.setDescription("Notifications importantes pour objectif atteint et session enregistrée.");
        alertChannel.enableVibration(true);
        NotificationManager manager = notificationManager();
        manager.createNotificationChannel(ongoingChannel);
        manager.createNotificationChannel(alertChannel);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences walkPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True only when the stored date equals today's key; a missing value reads as null and
     * compares false.
     */
    private boolean hasGoalBeenNotifiedToday() {
        return todayKey().equals(walkPrefs().getString(PREF_GOAL_NOTIFIED_DATE, null));
    }

    /**
     * Stores every session field and marks the state active; goal_notified_date is written
     * separately by markGoalNotifiedToday.
     */
    private void persistServiceState() {
        walkPrefs().edit()
            .putBoolean(PREF_SERVICE_ACTIVE, true)
            .putLong(PREF_STARTED_AT_MILLIS, startedAtMillis)
            .putLong(PREF_PAUSED_AT_MILLIS, pausedAtMillis)
            .putInt(PREF_COMPLETED_SECONDS, completedWalkSecondsToday)
            .putInt(PREF_PAUSED_SECONDS, pausedDurationSeconds)
            .putInt(PREF_DAILY_GOAL_SECONDS, dailyGoalSeconds)
            .putBoolean(PREF_IS_PAUSED, paused)
            .apply();
    }

    /**
     * Does nothing unless the active flag is set, which leaves the in-memory fields as they are.
     * In a fresh process these are the zero defaults, so callers then see a startedAtMillis of 0.
     * goalNotifiedToday comes from the stored date alone.
     */
    private void restoreServiceState() {
        SharedPreferences prefs = walkPrefs();
        if (!prefs.getBoolean(PREF_SERVICE_ACTIVE, false)) return;
        startedAtMillis = prefs.getLong(PREF_STARTED_AT_MILLIS, startedAtMillis);
        pausedAtMillis = prefs.getLong(PREF_PAUSED_AT_MILLIS, pausedAtMillis);
        completedWalkSecondsToday = prefs.getInt(PREF_COMPLETED_SECONDS, completedWalkSecondsToday);
        pausedDurationSeconds = prefs.getInt(PREF_PAUSED_SECONDS, pausedDurationSeconds);
        dailyGoalSeconds = prefs.getInt(PREF_DAILY_GOAL_SECONDS, dailyGoalSeconds);
        paused = prefs.getBoolean(PREF_IS_PAUSED, paused);
        goalNotifiedToday = hasGoalBeenNotifiedToday();
    }

    /**
     * Removes the session keys but keeps goal_notified_date, so the goal alert stays suppressed
     * for the rest of the day after a session ends.
     */
    private void clearServiceState() {
        walkPrefs().edit()
            .putBoolean(PREF_SERVICE_ACTIVE, false)
            .remove(PREF_STARTED_AT_MILLIS)
            .remove(PREF_PAUSED_AT_MILLIS)
            .remove(PREF_COMPLETED_SECONDS)
            .remove(PREF_PAUSED_SECONDS)
            .remove(PREF_DAILY_GOAL_SECONDS)
            .remove(PREF_IS_PAUSED)
            .apply();
    }

    private void markGoalNotifiedToday() {
        goalNotifiedToday = true;
        walkPrefs().edit().putString(PREF_GOAL_NOTIFIED_DATE, todayKey()).apply();
    }

    /**
     * Formats the current date in the device's default time zone, so "today" changes at local
     * midnight; Locale.US keeps the digits ASCII whatever the user's locale is.
     */
    private String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * API 24 added the int-flag overload; older versions use the boolean form, where true also
     * removes the notification.
     */
    private void stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }
}
