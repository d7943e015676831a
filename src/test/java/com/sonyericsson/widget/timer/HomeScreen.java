package com.sonyericsson.widget.timer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Date;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone and the home screen around the widget, and no more: it places widgets and sends
 * the broadcasts Android sends, creates the service that startService asks for, fires the alarms
 * that are due and taps the widget's views. Robolectric leaves these to the test.
 */
class HomeScreen {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    ServiceController<TimerService> service;
    MediaPlayer player;

    HomeScreen() {
        // The clock list is static and outlives a service, as it does in one process.
        TimerService.timerClocks.clear();
        // A phone has a sound behind the default alarm and an audible alarm stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Places widgets: the first one enables the provider, then all get their update. */
    int[] place(int count) {
        boolean first = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, TimerProvider.class)).length == 0;
        int[] ids = widgets.createWidgets(TimerProvider.class, R.layout.timer, count);
        if (first) {
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        return ids;
    }

    /** Sends a broadcast to TimerProvider, as Android does. */
    void send(Intent intent) {
        app.sendBroadcast(intent.setComponent(new ComponentName(app, TimerProvider.class)));
        settle();
    }

    void tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        settle();
    }

    /** Fires the earliest alarm once it is due; false when no alarm is set. */
    boolean tick() {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            return false;
        }
        // The service takes its alarm times from java.util.Date, which Robolectric's clock does
        // not reach, so the wait is measured against the real clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.max(0,
                next.triggerAtTime - new Date().getTime())));
        alarms.fireAlarm(next);
        settle();
        return true;
    }

    String minutes(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.ivTime)).getText().toString();
    }

    /** The name of the image on the start/stop button: power_on or power_off. */
    String button(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.bt_start_stop);
        return app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    boolean ringing() {
        return player != null && player.isPlaying();
    }

    /** Runs what is posted and creates, starts or destroys the service as Android would. */
    private void settle() {
        shadowOf(getMainLooper()).idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            if (service == null) {
                service = Robolectric.buildService(TimerService.class, start).create();
            }
            service.withIntent(start).startCommand(0, 0);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
