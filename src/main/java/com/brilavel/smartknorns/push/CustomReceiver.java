/*
 * Turns a "com.avos.UPDATE_STATUS" broadcast into a status-bar notification. It reads a JSON
 * payload from the intent extras, but the notification uses only fixed text. The payload's "name"
 * value is only printed.
 */
package com.brilavel.smartknorns.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tianmeng.smartplugcronus.R;

import org.json.JSONObject;

public class CustomReceiver extends BroadcastReceiver{
	@Override
    public void onReceive(Context context, Intent intent) {
        try{
        	// A broadcast with no action throws here, and the catch swallows it.
        	System.out.println("~~~~"+intent.getAction());
            if(intent.getAction().equals("com.avos.UPDATE_STATUS")){
                 // The payload is a JSON string stored under the "com.avos.avoscloud.Data" extra.
                 String jsonData = intent.getExtras().getString("com.avos.avoscloud.Data");
                 // Throws if "name" is absent or the data is not JSON; the catch below then logs
                 // the exception and drops the broadcast without a notification.
                 String message = new JSONObject(jsonData).getString("name");
                 System.out.println("name~~~"+message);
                 // The title and text are fixed and do not depend on the payload.
                 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                         .setSmallIcon(R.drawable.tlogo)  
                         .setContentTitle("Event tracker")  
                         .setContentText("Events dddddddddddsfsdfsdfsdfsdfsdfsdfsdfsdfsdfsdfsdfsfsdfsdfsdfsdfsffsdfsdfsfsdfsdfsdfsdfdfddddddfffff");  
                 NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();  
                 String[] events = new String[6];  
                 // Sets a title for the Inbox in expanded layout  
                 inboxStyle.setBigContentTitle("Event tracker details:");  
                 // Adds six identical lines to the expanded view; the events array only sets the
                 // count, and its entries are never read.
                 for (int i=0; i < events.length; i++) {  
                     inboxStyle.addLine("ddddddd");  
                 }  
                 inboxStyle.addLine("dddddddddddsfsdfsdfsdfsdfsdfsdfsdfsdfsdfsdfsdfsfsdfsdfsdfsdfsffsdfsdfsfsdfsdfsdfsdfdfd");  
                 mBuilder.setStyle(inboxStyle);  
                 NotificationManager mNotificationManager =  
                     (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
                 // Notification id 1 is reused, so each new broadcast replaces the previous
                 // notification instead of adding one.
                 mNotificationManager.notify(1, mBuilder.build());
            } 
        }catch(Exception e){
            // Any failure, such as a missing extra, bad JSON or a null action, is printed and no
            // notification is shown.
            e.printStackTrace();
        }
    }
}
