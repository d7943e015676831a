package com.sonyericsson.widget.timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric plays the phone and home screen, and this prints what the widget shows while
 * a user sets it to three minutes, lets it run out and stops the alarm.
 * Run it with: mvn -q test -Dtest=TimerStart
 */
@RunWith(RobolectricTestRunner.class)
public class TimerStart {

    private HomeScreen home;
    private int id;

    private void show(String step) {
        System.out.printf("%-22s minutes %-3s seconds bars %-3d button %-10s alarm %s%n", step,
                home.minutes(id), home.seconds(id), home.button(id), home.ringing() ? "ringing" : "silent");
    }

    @Test
    public void run() {
        home = new HomeScreen();
        id = home.place(1)[0];
        show("widget placed");
        for (int i = 1; i <= 3; i++) {
            home.tap(id, R.id.ibInc);
            show("+ tapped");
        }
        home.tap(id, R.id.bt_start_stop);
        show("start tapped");
        // Stops once the alarm rings or no alarm is left, one second per tick.
        while (!home.ringing() && home.tick(1000)) {
            // Prints only when the seconds bars reach a multiple of 20, and not once the alarm
            // rings.
            if (!home.ringing() && home.seconds(id) % 20 == 0) {
                show("counting down");
            }
        }
        show("time is up");
        // Half a second on, the button flashes while the alarm rings.
        home.tick(500);
        show("half a second later");
        home.tap(id, R.id.bt_start_stop);
        show("button pressed");
    }
}
