/*
 * Drives the timer widgets from broadcasts, keeping one shared static list of TimerWidget clocks.
 * On first start, onStartCommand registers a Receiver for the service's actions, creates the
 * MediaPlayer and asks TimerProvider to refresh every widget id. The Receiver passes each
 * broadcast to receive, which dispatches on the action. Per-widget actions find clocks by widget
 * id and change and redraw them. Tick actions redraw every clock and re-arm an RTC alarm through
 * scheduleTick while some clock still needs ticks, and the alarm actions play or stop the default
 * alarm sound on the single player, whose prepared state is tracked in a flag.
 */
package com.sonyericsson.widget.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class TimerService extends Service{

    private MediaPlayer mMediaPlayer;

    static final int ALARM_DURATION_IN_MILLISECONDS = 17000; // The ringer lasts 17 secs.

	/**
	 * Static list of clocks. The UPDATE branch adds a clock only when no entry has that id, so it
	 * normally holds one clock per widget id; the DELETE branch and updateWidgets remove entries.
	 */
	public static Vector<TimerWidget> timerClocks = new Vector<TimerWidget>();

	/**
	 * Most recent pending tick. With request code 0 and FLAG_CANCEL_CURRENT, a new tick replaces
	 * any pending one with the same action, so at most one TIME_TICK and one HALF_TIME_TICK are
	 * pending at a time.
	 */
	private PendingIntent tickIntent;

    public static final String TIMER_TICK = "com.sonyericsson.widget.timer.TIMER_WIDGET_TICK";

	/**
	 * One second between ticks; the half tick for pulsating clocks uses 500 ms.
	 */
	private static final int TICK_INTERVAL = 1000;

    public static final String TIMER_WIDGET_UPDATE = "com.sonyericsson.widget.timer.TIMER_WIDGET_UPDATE";
    public static final String TIMER_WIDGET_START = "com.sonyericsson.widget.timer.TIMER_WIDGET_START";
    public static final String TIMER_WIDGET_INCREASE = "com.sonyericsson.widget.timer.TIMER_WIDGET_INCREASE";
    public static final String TIMER_WIDGET_DECREASE = "com.sonyericsson.widget.timer.TIMER_WIDGET_DECREASE";
    public static final String TIMER_WIDGET_DELETE = "com.sonyericsson.widget.timer.TIMER_WIDGET_DELETE";
    public static final String TIMER_WIDGET_STOP = "com.sonyericsson.widget.timer.TIMER_WIDGET_STOP";
    public static final String TIMER_WIDGET_STOP_SERVICE = "com.sonyericsson.widget.timer.TIMER_WIDGET_STOP_SERVICE";
	public static final String TIMER_WIDGET_RECIEVE = "com.sonyericsson.widget.timer.TIMER_WIDGET_RECIEVE";
	public static final String TIMER_WIDGET_TIME_TICK = "com.sonyericsson.widget.timer.TIMER_WIDGET_TIME_TICK";
    public static final String TIMER_WIDGET_HALF_TIME_TICK = "com.sonyericsson.widget.timer.TIMER_WIDGET_HALF_TIME_TICK";
    public static final String TIMER_WIDGET_START_ALARM = "com.sonyericsson.widget.timer.TIMER_WIDGET_START_ALARM";
    public static final String TIMER_WIDGET_STOP_ALARM = "com.sonyericsson.widget.timer.TIMER_WIDGET_STOP_ALARM";

    private static final String ACTION_READY = "ACTION_READY";
    /**
     * Set at the start of each receive so scheduleTick can subtract the time spent handling the
     * broadcast from the next delay.
     */
    private long startReceiveTimeMillis;
    private Receiver mReceiver;

    private boolean mPlayerNotPrepared = true;
    /**
     * Guards the one-time setup in onStartCommand, which runs again on every startService call the
     * provider makes.
     */
    private boolean mInitialised = false;

    private AudioManager audioManager;

	/**
	 * Static nested receiver holding the service explicitly; every broadcast matching the filter
	 * goes to receive.
	 */
	private static class Receiver extends BroadcastReceiver {

		private TimerService mService;

		public Receiver(TimerService service) {
		    mService = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
		    mService.receive(context, intent);
		}
	}

    /**
     * Handles the broadcasts received by the service's receiver.
     * @param context receiver context
     * @param intent intent we received
     */
	public void receive(Context context, Intent intent) {
		startReceiveTimeMillis = System.currentTimeMillis();

		String action = intent.getAction();

		// Everything from WIDGET_ACTION_ID onward is cut off before matching, so an action
		// carrying an id suffix compares equal to its plain constant; the id itself is read from
		// the extra below.
		if (action.contains(TimerWidget.WIDGET_ACTION_ID)) {
			action = action.substring(0, action.indexOf(TimerWidget.WIDGET_ACTION_ID));
		}

        // Defaults to 0 when the intent carries no widget ID.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        boolean allClocksFinished;
        boolean allClocksPulsatingFinished;

        // updateClock returning false marks a clock still needing ticks. Pulsating ones need
        // half-second ticks, the others one-second ticks. For example, one running clock and one
        // pulsating clock schedule both ticks, and when every clock returns true nothing is
        // rescheduled and the chain ends.
        if(action.equals(TIMER_WIDGET_TIME_TICK)) {
            allClocksFinished = true;
            allClocksPulsatingFinished = true;

            if(timerClocks.size() > 0) {
                for (TimerWidget clock : timerClocks) {
                    if (!clock.updateClock(context, false, false)) {
                        if (clock.getPulsating()) {
                            allClocksPulsatingFinished = false;
                        } else
                            allClocksFinished = false;
                    }
                }
                if (!allClocksFinished) {
                    scheduleTick(context, TIMER_WIDGET_TIME_TICK, TICK_INTERVAL);
                }

                if (!allClocksPulsatingFinished) {
                    scheduleTick(context, TIMER_WIDGET_HALF_TIME_TICK, TICK_INTERVAL / 2);
                }

            }
        } else if(action.equals(TIMER_WIDGET_HALF_TIME_TICK)) {
            // Only the half-tick chain is renewed here. Non-pulsating clocks are redrawn too, but
            // their one-second chain stays with TIME_TICK.
            allClocksPulsatingFinished = true;
            for (TimerWidget clock : timerClocks) {
                if(!clock.updateClock(context, false, false)) {
                    if (clock.getPulsating()) {
                        allClocksPulsatingFinished = false;
                    }
                }
            }

            if(!allClocksPulsatingFinished) {
                scheduleTick(context, TIMER_WIDGET_HALF_TIME_TICK, TICK_INTERVAL/2);
            }
        } else if (action.equals(TIMER_WIDGET_INCREASE)) {
			for (TimerWidget clock : timerClocks) {
				if (clock.getID() == appWidgetId) {
					clock.increaseMinute();
					clock.updateClock(context, true, false);
				}
			}
		}else if (action.equals(TIMER_WIDGET_DECREASE)){
			for (TimerWidget clock : timerClocks) {
				if (clock.getID() == appWidgetId) {
					clock.decreaseMinute();
					clock.updateClock(context, true, false);
				}
			}
		}else if (action.equals(TIMER_WIDGET_START)){
			for (TimerWidget clock : timerClocks) {
				if (clock.getID() == appWidgetId) {
					clock.start();
					clock.updateClock(context, true, false);
					// Starts the one-second tick chain. Because the pending tick is replaced,
					// starting a second clock does not create a second chain.
					scheduleTick(context, TIMER_WIDGET_TIME_TICK, TICK_INTERVAL);
				}
			}
		}else if (action.equals(TIMER_WIDGET_STOP)){
			for (TimerWidget clock : timerClocks) {
				if (clock.getID() == appWidgetId) {
					clock.stop();
					clock.updateClock(context, true, false);
				}
			}
		} else if (action.equals(TIMER_WIDGET_DELETE)) {
			// Every widget named in the broadcast's ID array is stopped and dropped. The inner loop
			// stops after the first match, so removing by index cannot skip an element.
			for (int id : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
				for(int i = 0; i < timerClocks.size(); i++){
					if(timerClocks.elementAt(i).getID() == id){
						TimerWidget clock = timerClocks.elementAt(i);
						clock.stop();
						timerClocks.remove(i);
						break;
					}
				}
			}
		} else if (action.equals(TIMER_WIDGET_UPDATE)) {
            // The ACTION_READY extra is set only on the update TimerProvider sends for the HPP
            // ready broadcast; it reaches updateClock as its third argument.
            boolean isScreenChange = false;

            if (intent.hasExtra(ACTION_READY)) {
                isScreenChange =  true;
            }
            // Without an id array the broadcast changes nothing.
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds != null) {
                for (int id : appWidgetIds) {
                    boolean newClock = true;
                    for (TimerWidget clock : timerClocks) {
                        if (clock.getID() == id) {
                            newClock = false;
                            clock.updateClock(context, true, isScreenChange);
                        }
                    }
                    if (newClock) {
                        // A clock is created only for an id with no existing entry, and it is
                        // drawn at once.
                        TimerWidget clock = new TimerWidget(context, id);
                        timerClocks.add(clock);
                        clock.updateClock(context, true, isScreenChange);
                    }
                }
            }
		} else if (action.equals(TIMER_WIDGET_STOP_SERVICE)) {
			// Leads to onDestroy, which unregisters the receiver and releases the player.
			this.stopSelf();
		} else if (action.equals(TIMER_WIDGET_START_ALARM)) {
            for (TimerWidget clock : timerClocks) {
                if (clock.getID() == appWidgetId) {
                    startAlarm(context, clock);
                }
            }
        } else if (action.equals(TIMER_WIDGET_STOP_ALARM)) {
            for (TimerWidget clock : timerClocks) {
                if (clock.getID() == appWidgetId) {
                    clock.setPulsating(false);
                    clock.updateClock(context, true, false);
                }
            }
            // Runs even when no clock matched the id, so the sound stops in any case.
            stopAlarm();
        }
	}



	/**
	 * onBind is not used by this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!mInitialised) {
            IntentFilter f = new IntentFilter();
            f.addAction(TIMER_WIDGET_TIME_TICK);
            f.addAction(TIMER_WIDGET_HALF_TIME_TICK);
            f.addAction(TIMER_WIDGET_DELETE);
            f.addAction(TIMER_WIDGET_RECIEVE);
            f.addAction(TIMER_WIDGET_INCREASE);
            f.addAction(TIMER_WIDGET_DECREASE);
            f.addAction(TIMER_WIDGET_START);
            f.addAction(TIMER_WIDGET_STOP);
            f.addAction(TIMER_WIDGET_UPDATE);
            f.addAction(TIMER_WIDGET_STOP_SERVICE);
            f.addAction(TIMER_WIDGET_STOP_ALARM);
            f.addAction(TIMER_WIDGET_START_ALARM);
            f.addAction(Intent.ACTION_LOCALE_CHANGED);
            // Registered once, so each broadcast reaches receive a single time.
            mReceiver = new Receiver(this);
            registerReceiver(mReceiver, f);

            mMediaPlayer = new MediaPlayer();

            // Runs before the flag is set; its update broadcast comes back through the provider as
            // TIMER_WIDGET_UPDATE and creates the clocks.
            updateWidgets(this);
            mInitialised = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

	/**
	 * Called when the service is destroyed. Unregisters the receiver
	 * and releases the media player.
	 */
	@Override
	public void onDestroy(){
		// Unregister the broadcast receiver
        unregisterReceiver(mReceiver);
        // The receiver is unregistered first, so no later broadcast reaches startAlarm with the
        // released player.
        mMediaPlayer.release();
    }


    /**
     * Sends an APPWIDGET_UPDATE with the current widget ids to TimerProvider, which rebroadcasts
     * it as TIMER_WIDGET_UPDATE for this service. It then drops clocks whose id is no longer on
     * the home screen.
     */
    private void updateWidgets(Context context) {
        // Update the clocks and get the widget IDs.
        final int[] appWidgetIds = AppWidgetManager.getInstance(context.getApplicationContext())
                .getAppWidgetIds(new ComponentName(TimerProvider.class.getPackage().getName(),
                        TimerProvider.class.getName()));

        // Ask the provider to update all widgets.
        Intent updateIntent = new Intent(context.getApplicationContext(), TimerProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);

        // Remove any entries that have been removed from the home screen.
        for (int i = 0; i < timerClocks.size(); i++) {
            boolean found = false;
            for (int j = 0; j < appWidgetIds.length; j++) {
                if(timerClocks.elementAt(i).getID() == appWidgetIds[j]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                timerClocks.remove(i);
                // remove shifts later entries down. Without stepping back, the entry after a
                // removed one would be skipped: with clocks 1, 2, 3 and only widget 3 left,
                // removing 1 at index 0 moves 2 into index 0, which is checked next.
                i--;
            }
        }
    }

	/**
	 * Schedules the next tick broadcast, compensating for the time
	 * spent since the current broadcast was received.
	 * @param context context used for the alarm
	 * @param type action of the broadcast to send
	 * @param interval delay in milliseconds
	 */
	private void scheduleTick(Context context, String type, float interval) {

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.setLenient(true);

		Intent intent = new Intent(type);
		tickIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Example: interval 1000 with 100 ms already spent since receive began gives an alarm 900
		// ms from now. If handling took longer than the interval, the offset is negative and the
		// alarm time is already past.
		c.add(Calendar.MILLISECOND, (int) (interval - (System.currentTimeMillis()-startReceiveTimeMillis)));
		// Schedule the alarm. Use RTC here to not wake up the phone
		// for an update.
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC alarms do not wake a sleeping device; they fire when it next wakes.
		alarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), tickIntent);
	}

    private void startAlarm(Context context, TimerWidget aClock) {
        audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        /*
         * Setting to alarm MediaPlayer
         */
        Uri alarmUri =
                RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
            // Each of the exceptions below is only printed, so the volume and ringer checks still
            // run after a failed setDataSource.
            mMediaPlayer.setDataSource(context, alarmUri);



        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only play when the alarm stream is audible and the ringer is in normal mode.
        if ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
                && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {


            // Plays on the alarm stream, the same stream whose volume was just checked.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

            mMediaPlayer.setLooping(false);


            // prepare runs until it succeeds, then not again until stopAlarm resets the player
            // and sets the flag again. An unprepared player is not started.
            if (mPlayerNotPrepared) {
                try {
                    // prepare is synchronous and returns once the player can start; on failure the
                    // flag stays set and start is skipped.
                    mMediaPlayer.prepare();

                    mPlayerNotPrepared = false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!mPlayerNotPrepared) {
                mMediaPlayer.start();
            }
        }
    }

    private void stopAlarm() {
        if (mMediaPlayer != null) {
            // Only a playing player is stopped and reset. reset returns it to the idle state, so
            // the flag is set to make the next startAlarm prepare again.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();

                mPlayerNotPrepared = true;
            }
        }
    }

}
