/*
 * Drives the timer widget through HomeScreen the way Android would. Each test places widgets, taps
 * their views, sends broadcasts or lets alarms fire, and then reads the minute text, the seconds
 * bars, the button image, whether the alarm rings, and the service's static clock list. Taps and
 * broadcasts run the main looper and any started service before they return, so the next assertion
 * already sees the redrawn views.
 */
package com.sonyericsson.widget.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test for each of the widget's jobs, driven as Android drives the widget. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh HomeScreen, whose
     * constructor empties TimerService.timerClocks.
     */
    private final HomeScreen home = new HomeScreen();

    /**
     * Returns the widget ids of the clocks the service holds, in list order, so a test can compare
     * them with List.of.
     */
    static List<Integer> clocks() {
        List<Integer> ids = new ArrayList<>();
        for (TimerWidget clock : TimerService.timerClocks) {
            ids.add(clock.getID());
        }
        return ids;
    }

    @Test
    public void placingAWidgetShowsTheIdleDial() {
        int id = home.place(1)[0];
        assertEquals(List.of(id), clocks());
        assertEquals("0", home.minutes(id));
        // seconds() counts the 6-degree steps painted in the seconds colour, and an idle dial
        // paints none.
        assertEquals(0, home.seconds(id));
        assertEquals("power_off", home.button(id));
        // The bar of minute 0 stands at the top of the shield in the opaque colour.
        Resources res = home.app.getResources();
        Bitmap dial = home.dial(id);
        // This row is one pixel below the minute text size and its two paddings; at x = 75, the
        // middle of the 150-pixel dial, it must be covered by the minute-0 bar.
        int barY = res.getInteger(R.integer.MINUTE_TEXT_SIZE) + res.getInteger(R.integer.MINUTE_TEXT_TOP_PADDING)
                + res.getInteger(R.integer.MINUTE_BOX_TEXT_PADDING) + 1;
        assertEquals(150, dial.getWidth());
        assertEquals(res.getColor(R.color.paint_text_opac), dial.getPixel(dial.getWidth() / 2, barY));
    }

    @Test
    public void plusAndMinusSetOnlyTheTappedWidget() {
        int[] ids = home.place(2);
        home.tap(ids[0], R.id.ibInc);
        home.tap(ids[0], R.id.ibInc);
        // Minus on the untouched widget wraps 0 to 59, while the first widget's two taps give 2,
        // so each widget keeps its own minutes.
        home.tap(ids[1], R.id.ibDec);
        assertEquals("2", home.minutes(ids[0]));
        assertEquals("59", home.minutes(ids[1]));
    }

    @Test
    public void startCountsDownEverySecond() {
        int id = home.place(1)[0];
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.bt_start_stop);
        assertEquals("power_on", home.button(id));
        // The service takes its alarm times from java.util.Date, which Robolectric's clock does not reach.
        long wait = home.alarms.peekNextScheduledAlarm().triggerAtTime - new Date().getTime();
        // The first alarm must be due between 500 and 1000 ms after start.
        assertTrue(wait > 500 && wait <= 1000);
        home.tick(1000);
        assertEquals("0", home.minutes(id));
        // A one-minute timer after one tick reads 0:59, shown as minutes "0" and 59 bars.
        assertEquals(59, home.seconds(id));
        home.tick(1000);
        assertEquals(58, home.seconds(id));
    }

    @Test
    public void stopResetsTheTimeAndEndsTheTicks() {
        int id = home.place(1)[0];
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.bt_start_stop);
        home.tick(1000);
        home.tap(id, R.id.bt_start_stop);
        assertEquals("0", home.minutes(id));
        assertEquals(0, home.seconds(id));
        assertEquals("power_off", home.button(id));
        // Had stop left an alarm set, this tick would fire it, and no new alarm may follow either
        // way.
        home.tick(1000);
        assertNull(home.alarms.peekNextScheduledAlarm());
    }

    @Test
    public void runningOutRingsUntilTheButtonIsPressed() {
        int id = home.place(1)[0];
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.bt_start_stop);
        // The alarm must stay silent after 59 seconds and ring at the full minute.
        home.tick(59000);
        assertFalse(home.ringing());
        home.tick(1000);
        assertTrue(home.ringing());
        // The sound plays on the alarm stream, whose volume HomeScreen set to 5.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(home.player).getTheAudioStreamType());
        home.tap(id, R.id.bt_start_stop);
        assertFalse(home.ringing());
        assertEquals("power_off", home.button(id));
    }

    @Test
    public void removingAWidgetDropsOnlyItsClock() {
        int[] ids = home.place(2);
        for (int id : ids) {
            home.tap(id, R.id.ibInc);
            home.tap(id, R.id.bt_start_stop);
        }
        home.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[0]}));
        assertEquals(List.of(ids[1]), clocks());
        home.tick(1000);
        // The remaining clock keeps counting: one tick leaves 59 bars.
        assertEquals(59, home.seconds(ids[1]));
    }

    @Test
    public void removingTheLastWidgetStopsTheService() {
        home.place(1);
        home.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // A null service means settle destroyed it after it stopped itself.
        assertNull(home.service);
        assertFalse(shadowOf(home.app).hasReceiverForIntent(new Intent(TimerService.TIMER_WIDGET_UPDATE)));
        // The player the service created must have been released, which leaves it in the END
        // state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(home.player).getState());
    }

    @Test
    public void homeScreenReadyRedrawsEveryWidget() {
        int[] ids = home.place(2);
        home.tap(ids[1], R.id.ibInc);
        for (int id : ids) {
            // Blanking the text first means only a redraw can bring the minutes back.
            home.<TextView>view(id, R.id.ivTime).setText("");
        }
        // broadcast sets no component, unlike send, so the intent reaches whatever receiver
        // registered this action.
        home.broadcast(new Intent("mobi.intuitit.android.hpp.ACTION_READY"));
        assertEquals("0", home.minutes(ids[0]));
        assertEquals("1", home.minutes(ids[1]));
    }

    @Test
    public void serviceStartUpdatesTheWidgetsAndDropsGoneClocks() {
        int[] ids = home.place(2);
        home.tap(ids[0], R.id.ibInc);
        home.<TextView>view(ids[0], R.id.ivTime).setText("");
        // The second widget leaves the home screen while the service is away.
        home.widgets.bindAppWidgetId(ids[1], new ComponentName("other.package", "Other"));
        // The fresh service start must drop the gone widget's clock and redraw the one that is
        // left.
        home.restartService();
        assertEquals(List.of(ids[0]), clocks());
        assertEquals("1", home.minutes(ids[0]));
    }
}
