package com.sonyericsson.widget.timer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Holds the countdown state of one home-screen timer widget and renders its dial into RemoteViews.
 * mDial and DENSITY are static, so every widget in the process shares them.
 */
public class TimerWidget {

	public static final String WIDGET_ACTION_ID = "#ID#";
	private static Bitmap mDial;

	private Context context;
	private int mWidgetId;
	private long mLastTime;
	private long mTimeLeft;// in miliseconds
	private Paint mPaintTextOpac;
	private Paint mPaintTextTransp;
	private Paint mPaintMinuteOpac;
	private Paint mPaintMinuteTransp;
	private Paint mPaintSeconds;

	private long mAlarmStartTime;
	private long mAlarmDeltaTime;

	private int MINUTE_TEXT_SIZE = 0;
	private int MINUTE_TEXT_TOP_PADDING = 0;
	private float MINUTE_BOX_HALF_WIDHT = 0.0F;
	private float MINUTE_TEXT_Y = 0.0F;
	private int MINUTE_BOX_TEXT_PADDING = 0;
	private int MINUTE_BOX_HEIGHT = 0;
	private int MINUTE_TEXT_HALF_HEIGHT = 0;
	private int MINUTE_BOX_FIVE_EXTRA_HEIGHT = 0;
	private float SECOND_BOX_HALF_WIDHT = 0.0F;
	private int SECOND_TO_MINUTE_PADDING = 0;
	private int SECOND_BOX_HEIGHT = 0;
	private float MINUTE_BOX_Y = 0.0F;

	private static final float ONE_LAP_IN_DEGREES = 360.0f;
	private static final int BIG_MINUTE_TEXT_STEP = 15;
	private static final int BIG_MINUTE_BAR_STEP = 5;
	private static final int TIMER_LOWER_LIMIT = 100;
	private static final int SECOND_IN_MILLISECONDS = 1000;
	private static final int ONE_MINUTE_IN_MILLISECONDS = 60 * SECOND_IN_MILLISECONDS;
	private static final int ONE_HOUR_IN_MILLISECONDS = 60 * ONE_MINUTE_IN_MILLISECONDS;
	/**
	 * Used to set the image
	 */
	private int lastSecondLeft;

	private boolean running = false;
	private boolean pulsating = false;
	private boolean onPulsating = false;

	private static int STEPS = 60;
	private static int DENSITY = 0;

	public TimerWidget(Context context, int widgetId) {
		this.context = context;
		this.mWidgetId = widgetId;
		// The clock starts at construction, and the first draw is forced so the widget appears
		// immediately.
		mLastTime = SystemClock.elapsedRealtime();
		updateClock(context, true, false);
	}

	/**
	 * The method will grab the density using the getResources() method. Since it
	 * needs a context we cannot initialize it the first time.
	 */
	public void setDrawClockDimension() {
		Resources res = context.getResources();

		MINUTE_TEXT_SIZE = res.getInteger(R.integer.MINUTE_TEXT_SIZE);
		MINUTE_TEXT_TOP_PADDING = res
				.getInteger(R.integer.MINUTE_TEXT_TOP_PADDING);
		MINUTE_BOX_HALF_WIDHT = Float.valueOf(res
				.getString(R.string.MINUTE_BOX_HALF_WIDHT));
		MINUTE_TEXT_Y = MINUTE_TEXT_SIZE + MINUTE_TEXT_TOP_PADDING;
		MINUTE_BOX_TEXT_PADDING = res
				.getInteger(R.integer.MINUTE_BOX_TEXT_PADDING);
		MINUTE_BOX_HEIGHT = res.getInteger(R.integer.MINUTE_BOX_HEIGHT);
		MINUTE_TEXT_HALF_HEIGHT = res
				.getInteger(R.integer.MINUTE_TEXT_HALF_HEIGHT);
		MINUTE_BOX_FIVE_EXTRA_HEIGHT = res
				.getInteger(R.integer.MINUTE_BOX_FIVE_EXTRA_HEIGHT);
		SECOND_BOX_HALF_WIDHT = Float.valueOf(res
				.getString(R.string.SECOND_BOX_HALF_WIDHT));
		SECOND_TO_MINUTE_PADDING = res
				.getInteger(R.integer.SECOND_TO_MINUTE_PADDING);
		SECOND_BOX_HEIGHT = res.getInteger(R.integer.SECOND_BOX_HEIGHT);
		MINUTE_BOX_Y = MINUTE_TEXT_Y + MINUTE_BOX_TEXT_PADDING;

		/**
		 * Sets the static density variable to the correct value
		 */
		if (DENSITY == 0) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
				DENSITY = DisplayMetrics.DENSITY_MEDIUM;
			} else {
				DENSITY = DisplayMetrics.DENSITY_HIGH;
			}
		}
	}

	/**
	 * This method will calculate the time left and draw the new widget
	 * 
	 * @return true if we can safely stop the timer callbacks
	 * */
	public boolean updateClock(Context context, boolean forceUpdate,
			boolean isScreenChange) {

		final RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.timer);

		// A MINUTE_TEXT_SIZE of 0 means the dimensions have not been loaded yet. They are reloaded
		// on every screen change.
		if (isScreenChange || MINUTE_TEXT_SIZE == 0) {
			setDrawClockDimension();
		}

		if (running || pulsating || forceUpdate) {

			int seconds;
			int minutes;

			// A forced update redraws without advancing the countdown.
			if (!forceUpdate && !pulsating) {
				long currentTime = SystemClock.elapsedRealtime();
				mTimeLeft -= currentTime - mLastTime;
				mLastTime = currentTime;

				// Anything under 100 ms counts as finished. The widget switches from running to
				// pulsating, and forceUpdate makes this tick redraw even if the seconds value did
				// not change.
				if (mTimeLeft < TIMER_LOWER_LIMIT && running) {
					playAlarm();
					running = false;
					pulsating = true;
					onPulsating = false;
					forceUpdate = true;
				}
			} else if (pulsating) {
				// Pulsating uses wall-clock time, not elapsedRealtime. Once the alarm duration set
				// in playAlarm has passed, stop() clears the alarm state.
				if (mAlarmStartTime + mAlarmDeltaTime < System
						.currentTimeMillis()) {
					stop();
				} else {
					// This flips on every tick while the alarm sounds, so the start/stop icon
					// alternates between power_on and power_off.
					onPulsating = !onPulsating;
				}
			}

			seconds = (int) ((mTimeLeft % ONE_MINUTE_IN_MILLISECONDS) / SECOND_IN_MILLISECONDS);
			minutes = (int) (mTimeLeft / ONE_MINUTE_IN_MILLISECONDS);

			/**
			 * Will redraw the image if seconds have been changed, and will
			 * always load the first time because lastSecondLeft = 0
			 * */
			if (lastSecondLeft != seconds || forceUpdate || pulsating) {

				/**
				 * Load the shield drawable in memory; it will only be done once
				 * or on screen change. The image is held in a bitmap object
				 * so that it will be redrawn for every change in seconds
				 */

				if (mDial == null || isScreenChange) {
					// The dial is decoded only once, or again on a screen change, and is tagged
					// with DENSITY so it scales consistently.
					mDial = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.shield);
					/** Tell it to set it's density to the selected density */
					mDial.setDensity(DENSITY);
				}

				Resources res = context.getResources();
				// paint on the other canvas once and only once
				if (mPaintTextOpac == null || isScreenChange) {
					mPaintTextOpac = new Paint(
							Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					mPaintTextOpac.setColor(res.getColor(R.color.paint_text_opac));
					mPaintTextOpac.setTextAlign(Paint.Align.CENTER);
					mPaintTextOpac.setTextSize(MINUTE_TEXT_SIZE);

					mPaintTextTransp = new Paint(
							Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					mPaintTextTransp
							.setColor(res.getColor(R.color.paint_text_color));
					mPaintTextTransp.setTextAlign(Paint.Align.CENTER);
					mPaintTextTransp.setTextSize(MINUTE_TEXT_SIZE);

					mPaintMinuteOpac = new Paint(
							Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					mPaintMinuteOpac.setColor(res
							.getColor(R.color.paint_text_opac));

					mPaintMinuteTransp = new Paint(
							Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					mPaintMinuteTransp.setColor(res
							.getColor(R.color.paint_minute_color));

				}

				if (mPaintSeconds == null || isScreenChange) {
					mPaintSeconds = new Paint(
							Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					mPaintSeconds.setColor(res
							.getColor(R.color.paint_second_color));
				}

				// The shared decoded dial is copied into a mutable ARGB_8888 bitmap so drawing
				// never touches mDial. The copy is recycled at the end of this block.
				Bitmap dial = mDial.copy(Bitmap.Config.ARGB_8888, true);
				Canvas dialCanvas = new Canvas(dial);

				// With 60 steps, each step is 6 degrees.
				float deg = ONE_LAP_IN_DEGREES / STEPS;
				int centerX = dial.getWidth() / 2;
				int centerY = dial.getHeight() / 2;

				// minute fives
				float minuteFiveX1 = (centerX - MINUTE_BOX_HALF_WIDHT);
				float minuteFiveX2 = (centerX + MINUTE_BOX_HALF_WIDHT);
				float minuteFiveY1 = MINUTE_BOX_Y - MINUTE_BOX_FIVE_EXTRA_HEIGHT;
				float minuteFiveY2 = MINUTE_BOX_Y + MINUTE_BOX_HEIGHT;

				// one minutes
				float minuteOneX1 = (centerX - MINUTE_BOX_HALF_WIDHT);
				float minuteOneX2 = (centerX + MINUTE_BOX_HALF_WIDHT);
				float minuteOneY1 = MINUTE_BOX_Y;
				float minuteOneY2 = MINUTE_BOX_Y + MINUTE_BOX_HEIGHT;

				// seconds
				float secondX1 = (centerX - SECOND_BOX_HALF_WIDHT);
				float secondX2 = (centerX + SECOND_BOX_HALF_WIDHT);
				// The seconds ring starts below the bottom of the minute bars, offset by
				// SECOND_TO_MINUTE_PADDING.
				float secondY1 = minuteFiveY2 + SECOND_TO_MINUTE_PADDING;
				float secondY2 = minuteFiveY2 + SECOND_TO_MINUTE_PADDING
						+ SECOND_BOX_HEIGHT;

				for (int i = 0; i < STEPS; i++) {
					dialCanvas.save();

					dialCanvas.rotate(i * deg, centerX, centerY);

					if (i % BIG_MINUTE_TEXT_STEP == 0) {
						dialCanvas.save();
						// This counter-rotates around the text centre so the 0/15/30/45 labels
						// stay upright while sitting at their angle on the dial.
						dialCanvas.rotate(-deg * i, centerX, MINUTE_TEXT_Y
								- MINUTE_TEXT_HALF_HEIGHT);

						// Labels up to and including the current minute use the opaque paint, and
						// later ones use the transparent paint.
						if (i <= minutes) {
							dialCanvas.drawText(String.valueOf(i), centerX,
									MINUTE_TEXT_Y, mPaintTextOpac);
						} else {
							dialCanvas.drawText(String.valueOf(i), centerX,
									MINUTE_TEXT_Y, mPaintTextTransp);
						}

						dialCanvas.restore();
					}

					Paint minutePaint = mPaintMinuteTransp;
					if (i <= minutes) {
						minutePaint = mPaintMinuteOpac;
					}

					// Every fifth step gets a bar that reaches MINUTE_BOX_FIVE_EXTRA_HEIGHT
					// further up than the one-minute bars.
					if (i % BIG_MINUTE_BAR_STEP == 0) {
						dialCanvas.drawRect(minuteFiveX1, minuteFiveY1,
								minuteFiveX2, minuteFiveY2, minutePaint);
					} else {
						dialCanvas.drawRect(minuteOneX1, minuteOneY1,
								minuteOneX2, minuteOneY2, minutePaint);
					}

					// One seconds bar is drawn per remaining second. With 42 s left, the bars are
					// at steps 0 through 41.
					if (i < seconds) {
						dialCanvas.drawRect(secondX1, secondY1, secondX2,
								secondY2, mPaintSeconds);
					}

					dialCanvas.restore();
				}
				views.setImageViewBitmap(R.id.ivDial, dial);
				views.setTextViewText(R.id.ivTime, minutes + "");

				// Button increase minute
				Intent intentIncreaseMinute = new Intent(context,
						TimerProvider.class);
				intentIncreaseMinute
						.setAction(TimerService.TIMER_WIDGET_INCREASE
								+ WIDGET_ACTION_ID + mWidgetId);
				intentIncreaseMinute.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
				final PendingIntent inc = PendingIntent.getBroadcast(context, 0,
						intentIncreaseMinute, PendingIntent.FLAG_CANCEL_CURRENT);

				views.setOnClickPendingIntent(R.id.ibInc, inc);

				// Button decrease minute
				Intent intentDecreaseMinute = new Intent(context,
						TimerProvider.class);
				intentDecreaseMinute
						.setAction(TimerService.TIMER_WIDGET_DECREASE
								+ WIDGET_ACTION_ID + mWidgetId);
				intentDecreaseMinute.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);

				final PendingIntent decr = PendingIntent.getBroadcast(context,
						0, intentDecreaseMinute,
						PendingIntent.FLAG_CANCEL_CURRENT);

				views.setOnClickPendingIntent(R.id.ibDec, decr);

				// Start Stop button
				// create the desired intent
				final Intent startStopIntent = new Intent(context,
						TimerProvider.class);
				startStopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mWidgetId);
				// The button shows power_off and sends START when the timer is idle, or when it is
				// pulsating and in the off phase. Otherwise it shows power_on and sends STOP.
				if (!running && (!pulsating || !onPulsating)) {
					views.setImageViewResource(R.id.bt_start_stop, R.drawable.power_off);
					startStopIntent.setAction(TimerService.TIMER_WIDGET_START
							+ WIDGET_ACTION_ID + mWidgetId);
				} else {
					views.setImageViewResource(R.id.bt_start_stop, R.drawable.power_on);
					startStopIntent.setAction(TimerService.TIMER_WIDGET_STOP
							+ WIDGET_ACTION_ID + mWidgetId);
				}

				// adapt the PendingIntent to an actual intent
				final PendingIntent setStopTimer = PendingIntent.getBroadcast(
						context, 0, startStopIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.bt_start_stop, setStopTimer);

				// Sets the new values of the remote views;
				views.setViewVisibility(R.id.bt_start_stop, View.VISIBLE);
				views.setViewVisibility(R.id.ibDec, View.VISIBLE);
				views.setViewVisibility(R.id.ibInc, View.VISIBLE);
				views.setViewVisibility(R.id.ivTime, View.VISIBLE);
				views.setViewVisibility(R.id.ivDial, View.VISIBLE);

				final AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				appWidgetManager.updateAppWidget(mWidgetId, views);

				dial.recycle();
			}
			// This is recorded even when nothing was redrawn, so the next tick compares against
			// the latest value.
			lastSecondLeft = seconds;
		}

		// This returns true when neither counting nor alarming, meaning the caller may stop
		// scheduling ticks.
		return !running && !pulsating;
	}

	/**
	 * Starts the alarm Sets the time left to 0
	 * */
	private void playAlarm() {
		// The remaining time is cleared so the dial shows zero for the whole alarm.
		mTimeLeft = 0;
		mAlarmStartTime = System.currentTimeMillis();
		mAlarmDeltaTime = TimerService.ALARM_DURATION_IN_MILLISECONDS;
		Intent playAlarmIntent = new Intent(
				TimerService.TIMER_WIDGET_START_ALARM);
		playAlarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mWidgetId);
		context.sendBroadcast(playAlarmIntent);
	}

	public int getID() {
		return mWidgetId;
	}

	/**
	 * Increases the time left by 1 minute
	 * */
	public void increaseMinute() {

		// if we are over one hour or near one hour let's make it zero
		if (mTimeLeft >= ONE_HOUR_IN_MILLISECONDS - ONE_MINUTE_IN_MILLISECONDS) {

			mTimeLeft = mTimeLeft % ONE_MINUTE_IN_MILLISECONDS;

		} else {
			mTimeLeft += ONE_MINUTE_IN_MILLISECONDS;
		}
	}

	/*
	 * Decreases the time left by 1 minute
	 */
	public void decreaseMinute() {

		// Under one minute, including negative values, this wraps to exactly 59:00 and drops any
		// leftover seconds.
		if ((mTimeLeft >= 0 && mTimeLeft < ONE_MINUTE_IN_MILLISECONDS)
				|| mTimeLeft < 0) {

			mTimeLeft = 59 * ONE_MINUTE_IN_MILLISECONDS;
		} else {
			mTimeLeft -= ONE_MINUTE_IN_MILLISECONDS;
		}
	}

	/**
	 * Sets running to true and last time to now
	 */
	public void start() {

		/**
		 * Stops the alarm if the timer is restarted
		 */
		stopPlayer();

		// stopPlayer runs unconditionally, but counting resumes only when time is left. mLastTime
		// is reset so the paused interval is not subtracted.
		if (mTimeLeft > 0) {
			mLastTime = SystemClock.elapsedRealtime();
			running = true;
			pulsating = false;
		}
	}

	public void stop() {
		// This has no effect when idle, so the time set with increaseMinute/decreaseMinute is
		// kept.
		if (running || pulsating) {
			stopPlayer();
			running = false;
			pulsating = false;
			mTimeLeft = 0;
			mAlarmDeltaTime = 0;
		}
	}

	public void setPulsating(boolean value) {
		pulsating = value;
	}

	public boolean getPulsating() {
		return pulsating;
	}

	private void stopPlayer() {
		Intent stopAlarmIntent = new Intent(
				TimerService.TIMER_WIDGET_STOP_ALARM);
		stopAlarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mWidgetId);
		context.sendBroadcast(stopAlarmIntent);
	}
}
