/*
 * Home-screen widget that shows the latest rate from HeartRateMonitorService and a button whose
 * image follows a state the service reports back. A tap comes back to this same receiver as an
 * ACTION_WIDGET_BUTTON_CLICKED broadcast. The receiver then starts the service and hands it a
 * feedback Intent and a PendingIntent for ACTION_UPDATE_SERVICE_FEEDBACK. When a feedback
 * broadcast arrives, its rate, state and sub-state extras are copied into the fields and the views
 * of every placed widget are rebuilt. onUpdate sets only the rate, so the button shows whatever
 * state the fields hold.
 */
package com.obtetec.heartratemonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MainWidget extends AppWidgetProvider {
	
	//***************************************************************************
	
	public static final String PARM_SERVICE_INTENT            = "ServiceIntent";
	/**
	 * Extra keys on the service start intent: the raw feedback Intent and a PendingIntent wrapping
	 * it, so the service can broadcast results back here.
	 */
	public static final String PARM_SERVICE_PENDING_INTENT    = "ServicePendingIntent";
	
	/**
	 * Both actions target this class explicitly, so onReceive tells them apart by action string
	 * alone.
	 */
	public static final String ACTION_WIDGET_BUTTON_CLICKED   = "ActionWidgetButtonClicked";
	public static final String ACTION_UPDATE_SERVICE_FEEDBACK = "ActionWidgetServiceFeedback";
	
	/**
	 * Extra keys read from a feedback broadcast; the sender must use these exact names.
	 */
	public static final String PARM_DATA_LAST_EVENT_RATE      = "LastEventRate";
	public static final String PARM_DATA_WIDGET_BUTTON_STATE  = "WidgetButtonState";
	public static final String PARM_DATA_WIDGET_BUTTON_SUB_STATE  = "WidgetButtonSubState";
	
	/**
	 * Button states chosen by the service; any value outside 0 to 5 is drawn like
	 * WIDGET_BTN_STATE_INITIAL.
	 */
	public static final int    WIDGET_BTN_STATE_INITIAL = 0;
	public static final int    WIDGET_BTN_STATE_PUTFINGER = 1;
	public static final int    WIDGET_BTN_STATE_TIMELEFT = 2;
	public static final int    WIDGET_BTN_STATE_INFINITE = 3;
	public static final int    WIDGET_BTN_STATE_TOONOISY = 4;
	public static final int    WIDGET_BTN_STATE_HISTORY = 5;
	
	//***************************************************************************
	
	public int lastEventRate = 0;
	public int lastButtonState = 0;
	/**
	 * A sub-state of 15 selects the time15 image when the state is WIDGET_BTN_STATE_TIMELEFT.
	 */
	public int lastButtonSubState = 15;
	
	//***************************************************************************

	private void updateWidget(Context _context) {
		// Looks up every widget id of this provider, so all placed copies get the same views; any
		// failure is dropped silently.
		try {
			
			AppWidgetManager   curAppWidgetManager = AppWidgetManager.getInstance(_context);  
			int[]              curAppWidgetIds = curAppWidgetManager.getAppWidgetIds(new ComponentName(_context, MainWidget.class));
			updateWidget(_context, curAppWidgetManager, curAppWidgetIds);
			
		}
		catch (Exception ignored) {}
	}

	/**
	 * Synchronized so two refreshes on one instance do not interleave while they read the shared
	 * fields.
	 */
	private synchronized void updateWidget(Context _context, AppWidgetManager _appWidgetManager, int[] _appWidgetIds) {
		try {
			
			// The views are built fresh each call, so every setting below must be reapplied or it
			// is lost.
			RemoteViews        curView = new RemoteViews(_context.getPackageName(), R.layout.widget); 
			
			//------------------------------------
			// Set current event value if any
			
			curView.setTextViewText(			
					R.id.txtWidgetEventRate, 
					(lastEventRate > 0) ? String.valueOf(lastEventRate) : "---"
			);
			
			//------------------------------------
			// Button pressed image

			switch (lastButtonState) {
				// The default label shares the INITIAL branch, so an unknown state falls back to
				// the heart image.
				default:
				case WIDGET_BTN_STATE_INITIAL:
					curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.heart_img);
					break;
					
				case WIDGET_BTN_STATE_PUTFINGER: 
					curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.put_finger_btn_w);
					break;
					
				case WIDGET_BTN_STATE_TIMELEFT:
					// Sub-states 1 to 15 pick the matching image, for example 7 gives time07.
					// Every other value, including 0 and 16, shows time00.
					switch(lastButtonSubState) {
						case 1: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time01_btn_w); break;
						case 2: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time02_btn_w); break;
						case 3: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time03_btn_w); break;
						case 4: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time04_btn_w); break;
						case 5: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time05_btn_w); break;
						case 6: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time06_btn_w); break;
						case 7: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time07_btn_w); break;
						case 8: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time08_btn_w); break;
						case 9: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time09_btn_w); break;
						case 10: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time10_btn_w); break;
						case 11: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time11_btn_w); break;
						case 12: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time12_btn_w); break;
						case 13: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time13_btn_w); break;
						case 14: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time14_btn_w); break;
						case 15: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time15_btn_w); break;
						default: curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.time00_btn_w); break;
					}
					break;
					
				case WIDGET_BTN_STATE_INFINITE: 
					curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.infinity_btn_w);
					break;
					
				case WIDGET_BTN_STATE_TOONOISY: 
					curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.too_noisy_btn_w);
					break;
					
				case WIDGET_BTN_STATE_HISTORY: 
					curView.setImageViewResource(R.id.btnWidgetButton, R.drawable.history_btn_w);
					break;
			}
			
			//------------------------------------
			// Button click handler
	
			Intent curBtnClickIntent = new Intent(_context, MainWidget.class);
			curBtnClickIntent.setAction(ACTION_WIDGET_BUTTON_CLICKED);
			// The click intent must be reattached on each rebuild because the new RemoteViews
			// carry no handler of their own.
			PendingIntent curPendingIntent = PendingIntent.getBroadcast(_context, 0, curBtnClickIntent, 0);
			curView.setOnClickPendingIntent(R.id.btnWidgetButton, curPendingIntent);
	
			// Tell the manager
	
			_appWidgetManager.updateAppWidget(_appWidgetIds, curView);
			
		}
		catch (Exception ignored) {}
	}
	
	//***************************************************************************
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The rate is fetched from the service because a periodic update carries no feedback
		// extras.
		lastEventRate = HeartRateMonitorService.getLastEventRate(context);
		updateWidget(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass routes the standard widget broadcasts, such as updates, to onUpdate
		// before the custom actions are checked here.
		super.onReceive(context, intent);
		
		// An intent with no action makes getAction return null; the resulting exception is
		// swallowed here.
		try {
			
			//----------------------------------------
			// Button clicked
			
			if (intent.getAction().equalsIgnoreCase(ACTION_WIDGET_BUTTON_CLICKED)) {
				
				try {
					Intent curServiceFeedbackIntent = new Intent(context, MainWidget.class);
					curServiceFeedbackIntent.setAction(ACTION_UPDATE_SERVICE_FEEDBACK);
							
					// Wraps the feedback intent so the service can broadcast it later from its own
					// process context.
					PendingIntent curPendingIntent = PendingIntent.getBroadcast(context, 0, curServiceFeedbackIntent, 0);
	
					Intent curServiceIntent = new Intent(context, HeartRateMonitorService.class);
					curServiceIntent.putExtra(PARM_SERVICE_INTENT, curServiceFeedbackIntent);
					curServiceIntent.putExtra(PARM_SERVICE_PENDING_INTENT, curPendingIntent);
				
					context.startService(curServiceIntent);
				}
				catch (Exception ignore) {}
				
			}

			//----------------------------------------
			// Feedback
			
			if (intent.getAction().equalsIgnoreCase(ACTION_UPDATE_SERVICE_FEEDBACK)) {
				try {
					// A missing rate becomes -1, which displays as "---" because only positive
					// rates are shown.
					lastEventRate   	  = intent.getIntExtra(PARM_DATA_LAST_EVENT_RATE, -1);
					lastButtonState       = intent.getIntExtra(PARM_DATA_WIDGET_BUTTON_STATE, WIDGET_BTN_STATE_INITIAL);
					lastButtonSubState    = intent.getIntExtra(PARM_DATA_WIDGET_BUTTON_SUB_STATE, 15);
				}
				catch (Exception ignore) {
					// On a bad extra, all three fields reset to the same defaults a fresh instance
					// starts with.
					lastEventRate   	  = -1;
					lastButtonState       = WIDGET_BTN_STATE_INITIAL;
					lastButtonSubState    = 15;
				}
				// Uses the single-argument overload because a feedback broadcast carries no widget
				// ids.
				updateWidget(context);
			}
			
		}
		catch (Exception ignored) {}
	}

}
