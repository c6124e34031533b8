/*
 * Refreshes one home-screen widget per incoming intent on the IntentService worker thread.
 * onHandleIntent passes the widget id to updateWidget, which applies the app language, and then
 * reads the widget's connection, period and status filter from "Widget_Prefs_<widgetId>". When
 * online, it fetches store stats synchronously and saves the JSON, stamped with the update time,
 * to a per-widget file. updateViews then always redraws the widget from that file rather than from
 * the live response, so the last good data survives offline periods. A WidgetTask per widget id
 * and a Timer mark a refresh in progress. updateViews or the exception handler clears that state
 * and resets the refresh button to its idle icon. The widgetId field selects which task every
 * helper acts on, so updateWidget must set it first.
 */
package com.PelvaVel.MobileAssistant.app_widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.PelvaVel.MobileAssistant.R;
import com.PelvaVel.MobileAssistant.ApiConnection;
import com.PelvaVel.MobileAssistant.database.ConnectionDatabase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetService extends IntentService {

	/**
	 * Keyed by widget id; each entry's running flag blocks a second refresh of the same widget
	 * while one is in progress.
	 */
	private HashMap<Integer, WidgetTask> widgetTasks = new HashMap<Integer, WidgetTask>();
    public UpdateWidgetService() {
		super("UpdateWidgetService");
		apiConnection = new ApiConnection(3, context);
	}
    @Override
    public IBinder onBind(Intent arg0) {
            return null;
    }
    @Override public void onCreate() {
    	super.onCreate();
    }
    @Override public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * Timer period in milliseconds for UpdateTimerTask.
     */
    public final static int REFRESH_PERIOD = 500;
    final String lastDataKey = "widget_last_data";
    private Context context = this;
    private int widgetId = 0;
    private Timer timer = null;
    private ApiConnection apiConnection;
    
    /**
     * Returns null until updateWidget has stored a task for the current widgetId.
     */
    final WidgetTask currentTask() {
        return widgetTasks.get(widgetId);
    }
    /**
     * The timer starts immediately and fires every REFRESH_PERIOD ms, from frame 0. It is created
     * only when the task is not already running, so one refresh owns one timer.
     */
    private void startTimer() {
        WidgetTask currentTask = currentTask();
        if (!currentTask.running) {
            currentTask.running = true;
            currentTask.frame = 0;

            TimerTask updateTask = new UpdateTimerTask(this);
            timer = new Timer();
            timer.scheduleAtFixedRate(updateTask, 0, REFRESH_PERIOD);
        }
    }
    
    /**
     * Both PendingIntents use the widget id as request code, so each widget's clicks carry its own
     * id. The two differ by action, so they do not replace each other. This method also pushes the
     * full view set to the widget.
     */
    private void setClickIntents(RemoteViews views){
		// Register an onClickListener for refresh widget
		Intent active = new Intent(context, MobileAssistantWidget.class);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		active.setAction("MobAssistUpdateClick");
		// Tapping the refresh button sends MobAssistUpdateClick back to MobileAssistantWidget.
		PendingIntent actionPendingIntent= PendingIntent.getBroadcast(context, widgetId/*actionID*/, active, 0);
		views.setOnClickPendingIntent(R.id.updateWidgetImageButton, actionPendingIntent);
		
		// Register an onClickListener for editing the widget preferences
		Intent serviceIntent = new Intent(context, MobileAssistantWidget.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		serviceIntent.setAction("MobAssistEditClick");
		// Every other area of the widget opens the preferences flow through MobAssistEditClick.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, serviceIntent, 0);
		
		views.setOnClickPendingIntent(R.id.salesLayout, pendingIntent);          
		views.setOnClickPendingIntent(R.id.storeNameLayout, pendingIntent);     
		views.setOnClickPendingIntent(R.id.orderLayout, pendingIntent);          
		views.setOnClickPendingIntent(R.id.customerLayout, pendingIntent); 
		views.setOnClickPendingIntent(R.id.date_period, pendingIntent);
		views.setOnClickPendingIntent(R.id.last_update, pendingIntent);
		views.setOnClickPendingIntent(R.id.newOrdersLayout, pendingIntent);
		views.setOnClickPendingIntent(R.id.config_name, pendingIntent);
		views.setOnClickPendingIntent(R.id.main_numbers, pendingIntent);
		views.setOnClickPendingIntent(R.id.count_orders_bag, pendingIntent);
		views.setOnClickPendingIntent(R.id.count_orders, pendingIntent);
		views.setOnClickPendingIntent(R.id.count_customers_bag, pendingIntent);
		views.setOnClickPendingIntent(R.id.count_customers, pendingIntent);
		views.setOnClickPendingIntent(R.id.count_sales_icon, pendingIntent);
		views.setOnClickPendingIntent(R.id.total_sales, pendingIntent);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(widgetId, views);
    }
    
    // Reads the last saved widget data
    private String readLastData() {
        String dataStr = "";
        try {
            InputStream in = openFileInput(lastDataKey + "_" + widgetId);

            // if the file is available for reading
            if (in != null) {
                // prepare the file for reading
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader buffreader = new BufferedReader(inputStreamReader);

                String line;
                StringBuilder buffer = new StringBuilder();

                while ((line = buffreader.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                dataStr = buffer.toString();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return dataStr;
    }
    /**
     * Without a widget id, a configured connection, a store URL and a network, no request is made,
     * but the widget is still redrawn from cached data and its click intents are reattached.
     */
    public void updateWidget(int widgetId) { 
		RemoteViews views = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_layout);
		WidgetTask currentTask;
		this.widgetId = widgetId;
		if(this.widgetId != 0){ //Check widgetId is non zero.
			//Apply locale from app preferences
			String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String app_lang = prefs.getString("Lang", "auto_select");
			// An explicit "Lang" preference overrides the system language. For example, "pt_BR"
			// becomes Locale("pt","BR"), while "de" becomes Locale("de").
			if(!app_lang.equals("auto_select")){
				lang = app_lang;
			}
			Locale locale = new Locale(lang);
			if(lang.contains("_")){
				String[] expLocale = lang.split("_");
				if(expLocale[0] != null && expLocale[1] != null){
					locale = new Locale(expLocale[0], expLocale[1]);
				}
			}
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// Updating the service's resources makes the later string lookups, such as the
			// date-period labels, use the chosen language.
			context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
			
			prefs = context.getSharedPreferences("Widget_Prefs_"+String.valueOf(this.widgetId), Context.MODE_PRIVATE);
			String selectedConfKey = prefs.getString("widget_conn_config", null);
			// Defaults to "0" before the first successful refresh; updateViews stores the newest
			// id after each one.
			String lastOrderID = prefs.getString("last_order_id", "0");
			HashMap<String,String> selectedConfig = null;
			String store = "";
			if(selectedConfKey != null && !selectedConfKey.equals("")){
				try{
			        ConnectionDatabase database = new ConnectionDatabase(context);
					database.open();
					
					selectedConfig = database.getConnection(Integer.valueOf(selectedConfKey));
					
			        store = selectedConfig.get("store_url");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A saved custom title wins; otherwise the connection's store title is used, or an
				// empty string when the lookup failed.
				String conn_config_name = prefs.getString("widget_title", selectedConfig!=null? ((String)selectedConfig.get("store_title")) : "");
		        views.setTextViewText(R.id.config_name, conn_config_name);
				if(!store.equals("") && !store.equals("http://") && apiConnection.isOnline()){	
					currentTask = currentTask();
					//Check refresh process is not running
					if(currentTask == null || !currentTask.running){
						WidgetTask widgetTask = new WidgetTask(this.widgetId, context);
						if(widgetTask != null)
							widgetTasks.put(this.widgetId, widgetTask);
						
						this.startTimer();
						DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
						String date_to = df.format(new Date());
						List apiRequests = new ArrayList(1);
						apiRequests.add(new BasicNameValuePair("call_function", "get_store_stats"));
						apiRequests.add(new BasicNameValuePair("last_order_id", lastOrderID));
						apiRequests.add(new BasicNameValuePair("data_for_widget", "1"));
						// The period index selects the from/to dates sent to the server and also
						// the label shown by updateViews.
						int period = prefs.getInt("widget_date_period", 0);
						DatePeriod datePeriod = new DatePeriod();
						HashMap period_dates = null;
						period_dates = datePeriod.getDates(period, context);
						apiRequests.add(new BasicNameValuePair("stats_from", (String) period_dates.get("date_from")));
						apiRequests.add(new BasicNameValuePair("stats_to", (String) period_dates.get("date_to")));
						
						String ordersStatusesStr = prefs.getString("orders_statuses_"+selectedConfKey, "");
						// An empty filter means all statuses, so the parameter is left out.
						// Otherwise it is the "|"-joined id list saved by OrdersStatuses, e.g.
						// "1|2".
						if(ordersStatusesStr.length()>0){
						    apiRequests.add(new BasicNameValuePair("statuses", ordersStatusesStr));
						}
						
						apiConnection.setConnection(Integer.valueOf(selectedConfKey));

						java.util.Date date= new java.util.Date();
						java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
						java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
						String currDate = dateFormat.format(date);
						String currTime = timeFormat.format(date);
						//Run request for updating statistic
						JSONObject jObject = apiConnection.request(apiRequests);
						if(jObject!=null) {
							try {
								// The refresh time is stored inside the cached JSON, so the widget
								// shows when data was fetched, not when it was redrawn.
								jObject.putOpt("last_update", currDate+" "+currTime);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							try {
								// The cache file is rewritten only when the response is non-null,
								// so a failed request leaves the previous data in place.
								OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(lastDataKey+"_"+this.widgetId, 0));
								outputStreamWriter.write(jObject.toString());
								outputStreamWriter.close();
						        
						    }catch (FileNotFoundException ex) {
						        ex.printStackTrace();
						        
						    } catch (IOException ex) {
						    	ex.printStackTrace();
						    }
						}
					}
				}
			}
		}
		updateViews(views);
		setClickIntents(views);
    }
    
    /**
     * Placeholders "-" and "-.--" are shown when no cache exists or a field is missing.
     * Html.fromHtml turns any HTML markup in the server values into plain text.
     */
    public void updateViews(RemoteViews views){	
		
		WidgetTask currentTask = currentTask();
        JSONObject jObject;
		String numOrders = "-";                /*orders*/
		String numCustomers = "-";             /*customers in orders*/
		String totalSales = "-.--";            /*total sales price*/
		java.util.Date date= new java.util.Date();
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		String currDate = dateFormat.format(date);
		String currTime = timeFormat.format(date);
		try {
			String dataLastRefresh = readLastData();
			if(dataLastRefresh!=null && dataLastRefresh.length()>0) {
				jObject = new JSONObject(dataLastRefresh);
			}else {
				jObject = null;
			}
		} catch (JSONException e1) {
			jObject = null;
			e1.printStackTrace();
		}
		if(jObject != null) {
			try {
				views.setTextViewText(R.id.last_update, jObject.has("last_update")? jObject.getString("last_update"):currDate+" "+currTime);
				numOrders = (jObject.has("count_orders")? String.valueOf(Html.fromHtml(jObject.getString("count_orders"))) : "-");
				numCustomers = (jObject.has("count_customers")? String.valueOf(Html.fromHtml(jObject.getString("count_customers"))) : "-");
				totalSales = (jObject.has("total_sales")? String.valueOf(Html.fromHtml(jObject.getString("total_sales"))) : "-.--");
				String lastOrderID = "0";
				if(jObject.has("last_order_id")){
					lastOrderID = (String) String.valueOf(Html.fromHtml(jObject.getString("last_order_id")));
					// An empty id falls back to "0", matching the default used when building the
					// next request.
					lastOrderID = lastOrderID.equals("")? "0" : lastOrderID;
				}
				SharedPreferences.Editor e = context.getSharedPreferences("Widget_Prefs_"+String.valueOf(this.widgetId), 0).edit();
				e.putString("last_order_id", lastOrderID);
				e.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
		SharedPreferences prefs = context.getSharedPreferences("Widget_Prefs_"+ String.valueOf(this.widgetId), Context.MODE_PRIVATE);
		int index = prefs.getInt("widget_date_period", 0);
		String[] datePeriod = getResources().getStringArray(R.array.dates_period);
		// The stored spinner position indexes R.array.dates_period, so the order of that array
		// must match the period choices.
		String dates = datePeriod[index];
		
		views.setTextViewText(R.id.count_orders, numOrders);
		views.setTextViewText(R.id.count_customers, numCustomers);
		views.setTextViewText(R.id.total_sales, totalSales);
		views.setTextViewText(R.id.date_period, dates);

		// Ends the refresh: clears the running flag, restores the idle button and stops the timer.
		if (currentTask != null)  {
			currentTask.running=false;
		    this.setUpdateButtonState(0);
		    timer.cancel();
		}
    }
    public void setUpdateButtonState(int state) {
    	// A partial update changes only the button, leaving the text and click intents set
    	// elsewhere untouched.
    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 
        views.setImageViewResource(R.id.updateWidgetImageButton, WidgetTask.updateIcons[state]);
        // The button is enabled only in the idle state
        if(state == 0)
        	views.setBoolean(R.id.updateWidgetImageButton, "setEnabled", true);
        else
        	views.setBoolean(R.id.updateWidgetImageButton, "setEnabled", false);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.partiallyUpdateAppWidget(widgetId, views);
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {
        try {
        	// Exceptions are caught so that a failed refresh cannot leave the task marked running,
        	// with the timer still firing and the button disabled.
        	updateWidget(intent.getIntExtra("appWidgetId", 0));
        }catch (Exception e) {
        	e.printStackTrace();
        	WidgetTask task = currentTask();
        	if (task != null && task.running) {
        		task.running = false;
        		if (timer != null) timer.cancel();
        		setUpdateButtonState(0);
        	}
        }
	}
	
}
