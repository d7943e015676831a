package com.sonyericsson.widget.timer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Widget provider for the timer widget. Forwards widget broadcasts to the
 * {@link TimerService}.
 */
public class TimerProvider extends AppWidgetProvider {

    private static final String HPP_ACTION_READY = "mobi.intuitit.android.hpp.ACTION_READY";
    private static final String ACTION_READY = "ACTION_READY";

    /**
     * Called in response to the {@link AppWidgetManager#ACTION_APPWIDGET_ENABLED}
     * broadcast when this AppWidget provider is being enabled. The intended contract
     * is that an AppWidget provider will be enabled on the first
     * {@link AppWidgetManager#ACTION_APPWIDGET_UPDATE} broadcast and disabled on the last
     * {@link AppWidgetManager#ACTION_APPWIDGET_DELETED} broadcast.
     *
     * This will only be called when the first AppWidget for this provider is created.
     *
     * @param context   A {@link Context} instance.
     */
    @Override
    public void onEnabled(Context context) {
        // The base call comes first, then the service is started so it can register its receiver
        // for the widget broadcasts.
        super.onEnabled(context);
        // Start the timer service when we create the first widget.
        context.startService(new Intent(context, TimerService.class));
    }

    /**
     * Called in response to the {@link AppWidgetManager#ACTION_APPWIDGET_DISABLED} broadcast when
     * the last AppWidget for this provider is deleted.
     *
     * When the last widget is disabled then stop the service
     */
	@Override
	public void onDisabled(Context context) {

		// Stopping goes through the service's own receiver instead of stopService. That receiver
		// calls stopSelf, and onDestroy then unregisters it.
		Intent stopIntent = new Intent(TimerService.TIMER_WIDGET_STOP_SERVICE);
		context.sendBroadcast(stopIntent);

		super.onDisabled(context);
	}

    /**
     * Every broadcast starts the service first, because its receiver handles all the actions
     * forwarded below. Repeated starts are harmless because the service sets itself up only once.
     * Update and delete broadcasts are forwarded, so the base class never sees them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Widget button broadcasts carry the widget ID in the action, on
        // the form "action#ID#appWidgetId"
        String action = intent.getAction();

        // Start the service.
        context.startService(new Intent(context, TimerService.class));

        if (action.contains(TimerWidget.WIDGET_ACTION_ID)) {
            // For example, "...TIMER_WIDGET_START#ID#42" gives ID 42 and is rebroadcast as
            // "...TIMER_WIDGET_START" with 42 as the widget ID extra. A non-numeric suffix throws
            // NumberFormatException.
            int appWidgetId = Integer.parseInt(action.substring(action.indexOf(
                        TimerWidget.WIDGET_ACTION_ID) + TimerWidget.WIDGET_ACTION_ID.length()));
            action = action.substring(0, action.indexOf(TimerWidget.WIDGET_ACTION_ID));
            Intent newIntent = new Intent(action);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.sendBroadcast(newIntent);
        } else if (action.compareTo(AppWidgetManager.ACTION_APPWIDGET_UPDATE) == 0 ) {
            Intent newIntent = new Intent(TimerService.TIMER_WIDGET_UPDATE);
            // Extras are copied so that EXTRA_APPWIDGET_IDS reaches the service.
            if (intent.getExtras() != null)
                newIntent.putExtras(intent.getExtras());
            context.sendBroadcast(newIntent);
        } else if (action.compareTo(AppWidgetManager.ACTION_APPWIDGET_DELETED) == 0) {
            Intent newIntent = new Intent(TimerService.TIMER_WIDGET_DELETE);
            if (intent.getExtras() != null)
                newIntent.putExtras(intent.getExtras());
            context.sendBroadcast(newIntent);
        } else if (action.contentEquals(HPP_ACTION_READY)) {
            // This broadcast carries no widget IDs, so they are looked up here. The ACTION_READY
            // extra tells the service to treat the update as a screen change.
            Intent newIntent = new Intent(TimerService.TIMER_WIDGET_UPDATE);
            newIntent.putExtra(ACTION_READY, action);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, TimerProvider.class));
            if (ids != null) {
                newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            }
            context.sendBroadcast(newIntent);
        } else {
            // Broadcasts not handled above, such as enable and disable, go to the base class,
            // which dispatches onEnabled and onDisabled.
            super.onReceive(context, intent);
        }
    }

}
