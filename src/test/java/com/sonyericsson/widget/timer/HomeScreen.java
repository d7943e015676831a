package com.sonyericsson.widget.timer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the phone and the home screen around the widget, and no more: it places widgets and sends
 * the broadcasts Android sends, creates the service that startService asks for, fires the alarms
 * that are due, takes the widget's views through a Parcel and taps them. Robolectric leaves these
 * to the test.
 */
class HomeScreen {

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    ServiceController<TimerService> service;
    MediaPlayer player;
    /**
     * The key under which the player's media info and any failure for the alarm sound are
     * registered.
     */
    final DataSource alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

    HomeScreen() {
        // The clock list is static and outlives a service, as it does in one process.
        TimerService.timerClocks.clear();
        // A phone has a sound behind the default alarm and an audible alarm stream.
        ShadowMediaPlayer.addMediaInfo(alarmSound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player refuses calls made in the wrong state, as a phone's does.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Volume 5 with no flags; tests set 0 to make the stream silent.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Places widgets: the first one enables the provider, then all get their update. */
    int[] place(int count) {
        // Read before the widgets are created, since afterwards the provider always has ids; only
        // the first placement sends ENABLED.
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
        broadcast(intent.setComponent(new ComponentName(app, TimerProvider.class)));
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        settle();
    }

    <T extends View> T view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    /** Lets the given time pass, then fires the earliest alarm; false when no alarm is set. */
    boolean tick(long millis) {
        // Peeked before any time passes, so a tick with no alarm set leaves the clock where it
        // was.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            return false;
        }
        // The earliest alarm is fired after this wait whether or not its trigger time was reached.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        alarms.fireAlarm(next);
        settle();
        return true;
    }

    String minutes(int widgetId) {
        return this.<TextView>view(widgetId, R.id.ivTime).getText().toString();
    }

    Bitmap dial(int widgetId) {
        return ((BitmapDrawable) this.<ImageView>view(widgetId, R.id.ivDial).getDrawable()).getBitmap();
    }

    /** Counts the seconds bars on the dial: the 6-degree steps that hold the seconds colour. */
    int seconds(int widgetId) {
        Bitmap dial = dial(widgetId);
        int colour = app.getColor(R.color.paint_second_color);
        Set<Long> steps = new HashSet<>();
        for (int x = 0; x < dial.getWidth(); x++) {
            for (int y = 0; y < dial.getHeight(); y++) {
                if (dial.getPixel(x, y) == colour) {
                    // atan2(dx, -dy) measures clockwise from the top, because y grows downwards: a
                    // pixel right of centre gives 90 degrees and step 15, one left of it gives -90
                    // and (-15 + 60) % 60 = 45.
                    double degrees = Math.toDegrees(Math.atan2(x - dial.getWidth() / 2, dial.getHeight() / 2 - y));
                    // A bar covers many pixels but adds one step; only exact colour matches count.
                    steps.add((Math.round(degrees / 6) + 60) % 60);
                }
            }
        }
        return steps.size();
    }

    /** The name of the image on the start/stop button: power_on or power_off. */
    String button(int widgetId) {
        ImageView button = view(widgetId, R.id.bt_start_stop);
        return app.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    boolean ringing() {
        // Null until the service creates its first MediaPlayer.
        return player != null && player.isPlaying();
    }

    /** Android kills the service and starts it again, as it does with a sticky service. */
    void restartService() {
        service.destroy();
        // Cleared so that settle builds and creates a fresh service for the start below.
        service = null;
        app.startService(new Intent(app, TimerService.class));
        settle();
    }

    /** Runs what is posted and creates, starts or destroys the service as Android would. */
    private void settle() {
        shadowOf(getMainLooper()).idle();
        // A start command may post work that starts the service again, so the looper is idled
        // after each one until no start is left.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            // Only the first start creates the service; later ones reach the running service, as
            // on a phone.
            if (service == null) {
                service = Robolectric.buildService(TimerService.class, start).create();
            }
            service.withIntent(start).startCommand(0, 0);
        }
        // stopSelf is honoured only after all starts have run; the service is then dropped so the
        // next start creates a new one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Hands the widget's RemoteViews to the home screen through a Parcel, as Android does. */
    @Implements(AppWidgetManager.class)
    public static class ParcelingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            Parcel parcel = Parcel.obtain();
            // Views that cannot be written to a Parcel fail here, as they would on a phone.
            views.writeToParcel(parcel, 0);
            // Rewound so the read starts at the first byte written.
            parcel.setDataPosition(0);
            super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }
}
