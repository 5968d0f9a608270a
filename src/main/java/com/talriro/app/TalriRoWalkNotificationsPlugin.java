/*
 * Exposes the walk service to JavaScript as a Capacitor plugin whose seven methods each map to one
 * service action. Every call goes through send, which copies the same set of session fields from
 * the call into intent extras. Any field the caller leaves out becomes 0 or false, and the
 * service's applyPayload then overwrites its state with that default. Resolving with ok only
 * reports that the system accepted the start request, not that the service has handled it.
 */
package com.talriro.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TalriRoWalkNotifications")
public class TalriRoWalkNotificationsPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_START, call); }

    @PluginMethod
    public void update(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_UPDATE, call); }

    @PluginMethod
    public void pause(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_PAUSE, call); }

    @PluginMethod
    public void resume(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_RESUME, call); }

    @PluginMethod
    public void goalReached(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_GOAL_REACHED, call); }

    @PluginMethod
    public void complete(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_COMPLETE, call); }

    @PluginMethod
    public void stop(PluginCall call) { send(TalriRoWalkForegroundService.ACTION_STOP, call); }

    /**
     * Only START uses startForegroundService, because only that branch of the service calls
     * startForeground; the other actions use plain startService. If the system refuses either
     * start, for example startService while the app is in the background on Android 8.0 and later,
     * the exception is caught and the call is rejected.
     */
    private void send(String action, PluginCall call) {
        Intent intent = new Intent(getContext(), TalriRoWalkForegroundService.class);
        intent.setAction(action);
        intent.putExtra("elapsedMinutes", call.getInt("elapsedMinutes", 0));
        intent.putExtra("targetMinutes", call.getInt("targetMinutes", 0));
        intent.putExtra("dailyGoalSeconds", call.getInt("dailyGoalSeconds", 0));
        intent.putExtra("completedWalkSecondsToday", call.getInt("completedWalkSecondsToday", 0));
        intent.putExtra("startedAtMillis", getLong(call, "startedAtMillis"));
        intent.putExtra("pausedAtMillis", getLong(call, "pausedAtMillis"));
        intent.putExtra("pausedDurationSeconds", call.getInt("pausedDurationSeconds", 0));
        intent.putExtra("goalNotifiedToday", call.getBoolean("goalNotifiedToday", false));
        intent.putExtra("paused", call.getBoolean("paused", false));
        intent.putExtra("announceStart", call.getBoolean("announceStart", false));
        try {
            if (TalriRoWalkForegroundService.ACTION_START.equals(action)) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            JSObject out = new JSObject();
            out.put("ok", true);
            call.resolve(out);
        } catch (Exception error) {
            call.reject("Unable to run the TalriRo walk notification service.", error);
        }
    }

    private long getLong(PluginCall call, String key) {
        // Reads any JavaScript number, which JSON parsing may hand over as an Integer, a Long or a
        // Double; any fractional part is truncated.
        return call.getData().optLong(key, 0L);
    }
}
