/*
 * Checks the notifications the plug-in posts and what it sends to the game: local notifications
 * sent from the activity, push messages handed to the FCM listener service, and the device token.
 * GameHost.posted reads the shown notification back from Robolectric's NotificationManager. tapOf
 * opens the PendingIntent that the notification carries. messagesTo reads what reached the game
 * object.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.messagesTo;
import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.LocalNotification;
import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.MyFcmListenerService;
import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.MyInstanceIDListenerService;
import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.PushNotification;
import com.calvotor.wonderlandlibrary.app.resources.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  /**
   * Builds the listener service through Robolectric and hands it the data map as a push message,
   * the way a delivered push would arrive.
   */
  private static void push(Map<String, String> data) {
    Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
  }

  /**
   * The saved intent is what tapping the notification would start.
   */
  private static Intent tapOf(Notification shown) {
    return shadowOf(shown.contentIntent).getSavedIntent();
  }

  @Test
  public void localNotificationShowsWhatItIsGiven() {
    GameHost.start(new Intent());
    LocalNotification.instance().sendFromActivity("Title", "Text", "Sub", "Info", "Ticker");
    Notification shown = posted();
    assertEquals("Title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Sub", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals("Info", shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    assertEquals("Ticker", shown.tickerText.toString());
    assertEquals(R.drawable.wapp_alphaicon, shown.getSmallIcon().getResId());
    // Tapping opens the activity class that the FCM listener names in ACTIVITY_CLASS.
    assertEquals(MyFcmListenerService.ACTIVITY_CLASS, tapOf(shown).getComponent().getClassName());

    // Empty strings leave each field off the notification instead of setting it to empty text, so
    // every extra read below is null, and so is the ticker.
    LocalNotification.instance().sendFromActivity("", "", "", "", "");
    Bundle extras = posted().extras;
    assertNull(extras.getCharSequence(Notification.EXTRA_TITLE));
    assertNull(extras.getCharSequence(Notification.EXTRA_TEXT));
    assertNull(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    assertNull(extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    assertNull(posted().tickerText);
  }

  @Test
  public void pushMessageIsShownAndOpensTheGame() {
    Map<String, String> data = new HashMap<>();
    data.put("alert", "A new movie");
    data.put("badge", "3");
    data.put("title", "News");
    data.put("launch", "library");
    data.put("mid", "7");
    push(data);

    Notification shown = posted();
    // Push messages are posted on this channel id.
    assertEquals("WonderlandLibraryAPP_ID", shown.getChannelId());
    assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("A new movie", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The badge string "3" becomes the notification's number 3.
    assertEquals(3, shown.number);
    // None of the big-text fields is in the data, so no style template is set.
    assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE));
    Intent tap = tapOf(shown);
    assertEquals(MyFcmListenerService.ACTIVITY_CLASS, tap.getComponent().getClassName());
    // The payload's launch and mid values go along as extras of the tap intent.
    assertEquals("library", tap.getStringExtra("launch"));
    assertEquals("7", tap.getStringExtra("mid"));
  }

  @Test
  public void pushWithoutTitleOrBadgeAndWithBigTextFields() {
    Map<String, String> data = new HashMap<>();
    data.put("alert", "A new movie");
    data.put("badge", "-1");
    push(data);
    // Without a title the app's default title is shown, and a badge of -1 leaves the number at 0.
    assertEquals("Wonderland Library", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(0, posted().number);
    // With no badge at all the message is still posted, as the text read back shows.
    data.remove("badge");
    push(data);
    assertEquals("A new movie", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Any one of these three fields on its own switches the notification to BigTextStyle; the
    // field name is the assertion's message, so a failure tells which field it was.
    for (String bigField : new String[] {"big-content-title", "big-text", "summary-text"}) {
      Map<String, String> styled = new HashMap<>(data);
      styled.put(bigField, "More");
      push(styled);
      assertEquals(bigField, Notification.BigTextStyle.class.getName(), posted().extras.getString(Notification.EXTRA_TEMPLATE));
    }
  }

  @Test
  public void theDeviceTokenReachesTheGame() {
    // The token reaches the game twice: once when the game asks for it and once when the token
    // service reports a refresh. FirebaseInstanceId keeps the token it first makes, so both
    // messages carry the same value.
    PushNotification.getDeviceTokenRequest("");
    Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
    String sent = "RegistDeviceTokenRequest:" + FirebaseInstanceId.getInstance().getToken();
    assertEquals(Arrays.asList(sent, sent), messagesTo("PushCallBack"));
  }
}
