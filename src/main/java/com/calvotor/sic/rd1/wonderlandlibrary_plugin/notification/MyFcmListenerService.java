/*
 * Turns incoming FCM data messages into a status-bar notification. onMessageReceived reads launch,
 * mid, alert and badge from the data map and passes them, together with the whole map, to
 * generateNotification. On Android O and later, generateNotification first makes sure a
 * notification channel exists. It then builds a tap intent to ACTIVITY_CLASS that carries launch
 * and mid, and fills in the title, text, badge number and an optional big-text style from further
 * data keys. The public constants name the icon, the title string resource and the activity, and
 * LocalNotification reuses them.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    public final static String ICON_RES_TYPE = "drawable";
    /**
     * Resolved at runtime through getIdentifier with ICON_RES_TYPE, so a drawable with exactly
     * this name must exist in the app package.
     */
    public final static String ICON_NAME =
            "wapp_alphaicon";

    public final static String TITLESTRING_RES_TYPE = "string";
    public final static String TITLESTRING_NAME =
            "app_name";

    /**
     * Fully qualified class started by every notification tap; renaming that activity requires
     * changing this string.
     */
    public final static String ACTIVITY_CLASS =
            "com.calvotor.sic.rd1.wonderlandlibrary_plugin.WonderlandLibraryAppActivity";

    private static final String TAG = "Pnote";


    @Override
    public void onDeletedMessages() {
    }

    /**
     * Keys are read from the data payload only; a missing or non-numeric "badge" leaves the count
     * unset.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        //進入アクティビティ
        final String launch = data.get("launch");
        //識別子
        final String mid = data.get("mid");
        //本文
        final String mbody = data.get("alert");
        //バッチ値
        int badge = -1;
        // Integer.parseInt also throws NumberFormatException for null, so an absent key ends up in
        // the same catch as bad text.
        try {
            badge = Integer.parseInt(data.get("badge"));
        } catch (NumberFormatException e) {
            // -1 leaves the count unset.
        }
        //サウンド
        final String sound = data.get("sound");

        // The full map is passed along so generateNotification can read the optional display keys:
        // title, subtext, info, big-content-title, big-text and summary-text.
        generateNotification(this,mbody,badge,launch,mid,data);
    }

    private static void generateNotification(Context context, String text, int badge, String launch, String mid, Map<String, String> data) {
        String package_name = context.getApplicationContext().getPackageName();

        final String CHANNEL_ID = "WonderlandLibraryAPP_ID";
        final String CHANNEL_NAME = "WonderlandLibraryAPP";

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //Channelの取得
            NotificationChannel mChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // The channel is created only when it is missing, so later runs reuse it; once it
            // exists, Android ignores changes to its importance made in code.
            if(mChannel == null){
                //Channelの作成
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,  NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("通知設定");

                notificationManager.createNotificationChannel(mChannel);
            }

            // On O and later the intent carries the channel-settings action and channel id, but
            // setClassName below still makes it explicit, so it opens ACTIVITY_CLASS.
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

            intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);

        }
        else{
            intent = new Intent();
        }

        //クラス名を引数は、起動アクティビティのクラス名　フルパスで記述
        intent.setClassName(package_name, MyFcmListenerService.ACTIVITY_CLASS);
        // Extras are added only for keys that were present, which lets the activity tell whether a
        // key was sent.
        if(launch != null) {
            //インテントに進入アクティビティを渡す
            intent.putExtra("launch", launch);
        }
        if(mid != null) {
            //インテントに識別子を渡す
            intent.putExtra("mid", mid);
        }


        //アプリを起動済みの場合は、アクティビティの複数重ね起動を防ぐ
        //アクティビティ起動のフラグを立てる
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // launch and mid extras with those of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context,CHANNEL_ID);
        }else{
            builder = new NotificationCompat.Builder(context);
        }
        //intentを指定
        builder.setContentIntent(contentIntent);

        //通知欄に表示されるアイコンを設定
        builder.setSmallIcon(context.getResources().getIdentifier(MyFcmListenerService.ICON_NAME, MyFcmListenerService.ICON_RES_TYPE, package_name));

        //通知欄に表示されるアプリのタイトルを設定
        String title = data.get("title");
        // A missing or empty title falls back to the app_name string resource, found by name in
        // the app package.
        if((title == null) || (title.isEmpty())) {
            title = context.getString(context.getResources().getIdentifier(MyFcmListenerService.TITLESTRING_NAME, MyFcmListenerService.TITLESTRING_RES_TYPE, package_name));
        }
        builder.setContentTitle(title);

        //本文
        builder.setContentText(text);

        //通知を送った時刻をセットする
        builder.setWhen(System.currentTimeMillis());

        // Badge is -1 when it was unset, so a sent value of 0 is still applied.
        if(badge >= 0) {
            //バッチを設定する
            builder.setNumber(badge);
        }

        // Set only when big-content-title, big-text or summary-text is non-empty; with just alert
        // "Hi", bigText becomes "Hi", but the style is never attached.
        boolean isStyle = false;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        String summary  = data.get("subtext");
        if((summary != null)&&(!summary.isEmpty())) {
            builder.setSubText(summary);
        }

        String info  = data.get("info");
        if((info != null)&&(!info.isEmpty())) {
            builder.setContentInfo(info);
        }

        String big_content_title  = data.get("big-content-title");
        if((big_content_title != null)&&(!big_content_title.isEmpty())) {
            bigTextStyle.setBigContentTitle(big_content_title);
            isStyle = true;
        }

        String big_text  = data.get("big-text");
        if((big_text == null)||(big_text.isEmpty())) {
            // Falls back to the alert body so an expanded view never shows empty text; this alone
            // does not turn on the style.
            big_text = text;//alert
        }else{
            isStyle = true;
        }
        bigTextStyle.bigText(big_text);

        String summary_text  = data.get("summary-text");
        if((summary_text != null)&&(!summary_text.isEmpty())) {
            bigTextStyle.setSummaryText(summary_text);
            isStyle = true;
        }

        if(isStyle){
            builder.setStyle(bigTextStyle);
        }

        builder.setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Fixed id 0 means each push replaces the previous notification rather than stacking.
        notificationManager.notify(0, builder.build());
    }

    public void onMessageSent(final String msgId) {

    }
}
