/*
 * Posts one local notification built from caller strings that opens the app's launch activity when
 * tapped and disappears after the tap. A single shared instance is created lazily, and
 * sendFromActivity supplies UnityPlayer's current activity as the context for send. The icon name
 * and target activity come from MyFcmListenerService's constants, so local and push notifications
 * use the same icon and open the same activity.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class LocalNotification {
    private static LocalNotification _instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LocalNotification instance() {
        if(_instance == null ) {
            _instance = new LocalNotification();
        }
        return _instance;
    }


    public void sendFromActivity(String title, String text, String subText, String info, String ticker){
        send(UnityPlayer.currentActivity, title, text, subText, info, ticker);
    }

    /**
     * Every string argument must be non-null because isEmpty is called on it directly; an empty
     * string leaves that field unset on the notification.
     */
    public void send( Context context, String title, String text, String subText, String info, String ticker ){

        String package_name = context.getApplicationContext().getPackageName();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(context.getResources().getIdentifier(MyFcmListenerService.ICON_NAME, MyFcmListenerService.ICON_RES_TYPE, package_name));

        if(!title.isEmpty()){
            builder.setContentTitle(title);
        }

        if(!text.isEmpty()){
            builder.setContentText(text);
        }

        if(!subText.isEmpty()) {
            builder.setSubText(subText);
        }

        if(!info.isEmpty()) {
            builder.setContentInfo(info);
        }

        builder.setWhen(System.currentTimeMillis());

        if(!ticker.isEmpty()){
            builder.setTicker(ticker);
        }

        Intent intent = new Intent();
        intent.setClassName(package_name, MyFcmListenerService.ACTIVITY_CLASS);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated sends reuse one PendingIntent and
        // refresh its contents.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(notificationIntent);

        builder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Id 0 is also used by the push path, so a new notification from either source replaces
        // the one currently shown.
        notificationManager.notify(0, builder.build());
    }

}
