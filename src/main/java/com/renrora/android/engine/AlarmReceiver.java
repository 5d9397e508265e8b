/*
 * Reacts to its broadcast by posting a reminder chosen by the intent's "subtab" extra, then
 * checking the server for a newer app notice on a separate thread. The reminder icon comes from
 * the service numbered by the service_id string resource, or is the default drawable. Each
 * reminder stores today's date in the "settings" preferences. A posted server notice has its
 * collapsed creation date saved as text through ApiHelpers. Errors in onReceive and in the
 * reminder builders are caught and printed.
 */
package com.renrora.android.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Http;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Notif;
import com.renrora.api.pojo.Service;

import org.apache.http.HttpResponse;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String TAG = "AlarmReceiver";
	/**
	 * Android vibration pattern: wait 0 ms, then vibrate for 100 ms; all three notification
	 * builders use it.
	 */
	public static long[] vibrate = {0, 100};
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "onReceive");
		try {
	        Bundle b = intent.getExtras();
	        Log.d(TAG, "bundle ok");
	        
	        //App icon
	        String serviceId = context.getResources().getString(R.string.service_id);
	        int icon = R.drawable.icon_renrora;
	        // An empty or missing id keeps the default icon; a non-numeric one makes parseInt
	        // throw, and the catch below then skips both the reminder and the server check.
	        if (serviceId!=null && serviceId.length()>0) {
	        	// Get all services
	    		Renrora.setServices();
	        	// An unknown service number or an icon of 0 keeps the default.
	        	Service s = Renrora.SERVICES.get(Integer.parseInt(serviceId));
	        	if (s!=null && s.getIcon()!=0) {
	        		icon = s.getIcon();
	        	}
	        }
	        
	        
	        if ( b != null) {
	            String subtab = b.getString("subtab");
	            Log.d(TAG, "subtab="+subtab);
	            // Only exactly "7d" or "24h" posts a reminder; other values or no extras post
	            // none, and the server check below runs either way.
	            if (subtab!=null && subtab.length()>0) {
	            	if (subtab.equals("7d"))
	            		createWeeklyNotif(context, icon);
	            	else if (subtab.equals("24h")) {
	            		Log.d(TAG,"subtab 24h !");
	            		createDailyNotif(context, icon);
	            	}
	            }
	        }
	        // The app's own notif, if the server has a new one, off the main thread
	        final Context appContext = context.getApplicationContext();
	        // Loaded here and handed to the worker, which reads its createdAt and so needs it
	        // non-null.
	        final AlarmNotification last = AlarmNotification.load(appContext);
	        new Thread() {
	        	public void run() {
	        		retrieveNotif(appContext, last);
	        	}
	        }.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts a reminder that opens RenroraTabActivity on its "7d" tab, then records today's date as
	 * notif_weekly_alarm.
	 */
	public void createWeeklyNotif(Context context, int icon) {
		try {
	        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification n = new Notification(icon, context.getResources().getString(R.string.top_7d_message), System.currentTimeMillis());
	        n.vibrate = vibrate;
	
	        // Assignment replaces any other flags; auto-cancel removes the notification once it is
	        // tapped.
	        n.flags = Notification.FLAG_AUTO_CANCEL;
	
	        final Intent i = new Intent(context, RenroraTabActivity.class);
	        // Both reminders use request code 0, and Android ignores extras when matching
	        // PendingIntents, so the distinct actions keep the daily one from reusing the weekly
	        // one's extras.
	        i.setAction("7d");
	        Bundle bundle = new Bundle();
	        bundle.putString("subtab", "7d");
	        i.putExtras(bundle);
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);

	        String title = context.getResources().getString(R.string.top_7d_message_title);
	        String body = context.getResources().getString(R.string.top_7d_message_body);
	        n.setLatestEventInfo(context, title, body, pIntent);
	        // A fixed id makes a new weekly reminder replace one still shown instead of adding a
	        // second.
	        nm.notify(20000, n);
	        //Add notif_weekly_alarm setting
	        Log.d(TAG,"add Preference :  notif_weekly_alarm");
	        ActivityHelper.addPreference(context, "settings", "notif_weekly_alarm", ActivityHelper.getTodayString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as the weekly reminder, for the "24h" tab, with notification id 20001 and the
	 * notif_alarm preference.
	 */
	public void createDailyNotif(Context context, int icon) {
		try {
			
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        //Truc qui apparait sous l'icone
	        Notification n = new Notification(icon, context.getResources().getString(R.string.top_24h_message), System.currentTimeMillis());
	        n.vibrate = vibrate;
	
	        n.flags = Notification.FLAG_AUTO_CANCEL;
	        
	        final Intent i = new Intent(context, RenroraTabActivity.class);
	        i.setAction("24h");
	        i.putExtra("subtab","24h");
	        Log.d(TAG, "INTENT " + i);

	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
	        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);
	
	        String title = context.getResources().getString(R.string.top_24h_message_title);
	        String body = context.getResources().getString(R.string.top_24h_message_body);
	        n.setLatestEventInfo(context, title, body, pIntent);
	        nm.notify(20001, n);
	
	        
			
	        //Add notif_alarm setting
	        Log.d(TAG,"add Preference :  notif_alarm = " + ActivityHelper.getTodayString());
	        ActivityHelper.addPreference(context.getApplicationContext(), "settings", "notif_alarm", ActivityHelper.getTodayString());
	        Log.d(TAG,"Getting alarm from receiver" + ActivityHelper.getPreference(context.getApplicationContext(),"settings", "notif_alarm"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param al
	 */
	public void retrieveNotif(Context context, AlarmNotification al) {
		// Runs on the worker thread: asks for notices, posts only the first one parsed, then saves
		// its date.
		Http http = new Http();

		Bundle params = new Bundle();
		// A date is sent only when it is longer than 7 characters; otherwise the request carries
		// no "since" parameter.
		if (al.createdAt!=null && al.createdAt.length()>7) {
			params.putString("since", al.createdAt);
		}

		HttpResponse response = http.execute ("GET", "http://www.chatapp.example/api/notifs.xml", params, null);
		
		// A null response ends the method with nothing posted or saved.
		if (response!=null) {
			// Parse content to RenroraResponse
			RenroraResponse wresponse = new RenroraResponse(response);
			wresponse.parse();
			
			Notif notif = wresponse.getFirstNotif();
			if (notif!=null) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.warning, notif.getMessage(), System.currentTimeMillis());
				
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(notif.getUri()));
				
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);
				
				n.vibrate = vibrate;
				n.flags = Notification.FLAG_AUTO_CANCEL;

				n.setLatestEventInfo(context, notif.getTitle(), notif.getBody(), pIntent);
				
				
				// The notice's own id is the notification id, so a repeated id replaces the
				// earlier notice while different ids stack.
				nm.notify(notif.getId(),n);
				
				//Save last notif date
				AlarmNotification newLast = new AlarmNotification();
				newLast.createdAt = notif.getCreatedAtCollapsed();
				ApiHelpers.saveTextInRenroraFolder(context, "tmp", newLast.toString());
			} else {
				// no new messages...
				System.out.println("no new notif");
			}
		}
	}
}
