/*
 * Checks the rules behind the timer widget through HomeScreen: how minutes wrap, how the seconds
 * bars relate to the minutes, when start and stop take effect, when the alarm may sound, and how
 * the button flashes after time runs out. runOut sets one minute, starts it and fires the alarm
 * due after 60000 ms, which rings whenever sound is allowed.
 */
package com.sonyericsson.widget.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules that the widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final HomeScreen home = new HomeScreen();

    @Test
    public void minutesWrapAroundTheHour() {
        int id = home.place(1)[0];
        home.tap(id, R.id.ibDec);
        assertEquals("59", home.minutes(id));
        home.tap(id, R.id.bt_start_stop);
        home.tick(1000);
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.ibInc);
        // 59:59 and + gives 0:59.
        assertEquals("0", home.minutes(id));
        assertEquals(59, home.seconds(id));
        // Minus from 0 minutes 59 seconds wraps to 59 and clears the seconds bars.
        home.tap(id, R.id.ibDec);
        assertEquals("59", home.minutes(id));
        assertEquals(0, home.seconds(id));
    }

    @Test
    public void secondsAreWhatIsLeftOfTheMinute() {
        int id = home.place(1)[0];
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.bt_start_stop);
        home.tick(1);
        assertEquals("1", home.minutes(id));
        // Two minutes after its first tick reads as 1 minute and 59 bars: the text holds the whole
        // minutes left, and the bars hold what is left of the current minute.
        assertEquals(59, home.seconds(id));
    }

    @Test
    public void startNeedsTimeAndStopWhileIdleKeepsIt() {
        int id = home.place(1)[0];
        // With 0 minutes, start keeps the button off and sets no alarm.
        home.tap(id, R.id.bt_start_stop);
        assertEquals("power_off", home.button(id));
        home.tick(1000);
        assertNull(home.alarms.peekNextScheduledAlarm());
        home.tap(id, R.id.ibInc);
        // The stop action is TIMER_WIDGET_STOP, WIDGET_ACTION_ID and the widget id joined; sent to
        // an idle widget, it must keep the minute already set.
        home.send(new Intent(TimerService.TIMER_WIDGET_STOP + TimerWidget.WIDGET_ACTION_ID + id));
        assertEquals("1", home.minutes(id));
    }

    private void runOut(int id) {
        home.tap(id, R.id.ibInc);
        home.tap(id, R.id.bt_start_stop);
        home.tick(60000);
    }

    @Test
    public void alarmSoundsOnlyWhenAudibleWithTheRingerNormal() {
        int id = home.place(1)[0];
        // Alarm volume 0 must keep it silent; later, restored volume with the ringer silent must
        // too.
        home.audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        runOut(id);
        assertFalse(home.ringing());
        // Stopping the run first lets the next runOut start afresh.
        home.tap(id, R.id.bt_start_stop);
        home.audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        home.audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        runOut(id);
        assertFalse(home.ringing());
    }

    @Test
    public void alarmRingsOnceItsSoundCanBeReadAgain() {
        int id = home.place(1)[0];
        // Reading the sound now throws IOException, so the run ends silent.
        ShadowMediaPlayer.addException(home.alarmSound, new IOException("sound not readable"));
        runOut(id);
        assertFalse(home.ringing());
        home.tap(id, R.id.bt_start_stop);
        // Clearing the shadow's static state removes the exception and the media info, so the info
        // is added again.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(home.alarmSound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        runOut(id);
        assertTrue(home.ringing());
    }

    @Test
    public void buttonFlashesOnHalfSecondTicksForSeventeenSeconds() {
        int id = home.place(1)[0];
        runOut(id);
        List<String> shown = new ArrayList<>();
        // tick returns false once no alarm is set, which ends the loop.
        while (home.tick(500)) {
            shown.add(home.button(id));
        }
        // 35 half-second ticks make about 17.5 seconds; the first 34 alternate on and off, the
        // last leaves the button off, and the ringing has stopped.
        assertEquals(35, shown.size());
        for (int i = 0; i < 34; i++) {
            assertEquals(i % 2 == 0 ? "power_on" : "power_off", shown.get(i));
        }
        assertEquals("power_off", shown.get(34));
        assertFalse(home.ringing());
    }
}
