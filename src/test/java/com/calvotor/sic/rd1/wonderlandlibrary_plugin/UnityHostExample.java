/*
 * Runs the plug-in end to end as one scripted session and prints each result instead of asserting
 * it. The game activity starts with a notification's extras, and the game asks for the device
 * token. It queues two movie downloads and reads their progress. The device then finishes one
 * download while the game is paused. A push message arrives and its tap is delivered. Finally a
 * movie is picked and handed to a viewer. Because ShadowLog writes to System.out, every message
 * sent to the game appears in the output as well.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.MyFcmListenerService;
import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.PushNotification;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part and the device's around the plug-in, printing what comes back.
 * Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void run() {
    // Set first, so that the log lines of every later step, including the messages to the game,
    // are printed.
    ShadowLog.stream = System.out;
    Intent launch = new Intent().putExtra("launch", "shop").putExtra("mid", "42");
    ActivityController<WonderlandLibraryAppActivity> controller = GameHost.start(launch);
    WonderlandLibraryAppActivity activity = controller.get();
    // Prints "launch=shop,mid=42", built from the start intent's extras.
    System.out.println("launch string: " + WonderlandLibraryAppActivity.getNotificationLaunchString());
    PushNotification.getDeviceTokenRequest("");

    WonderlandLibraryAppActivity.setDownloaderText("Movies ready", "Every movie is downloaded");
    // The callback and its texts are registered before any download ends, so the all-downloaded
    // notification has a title and a text.
    WonderlandLibraryAppActivity.registerMovieDownloaderCallback();
    MovieDownloader downloader = MovieDownloader.instance();
    downloader.registReceiver();
    String folder = activity.getFilesDir() + "/movies/";
    long first = downloader.request("http://localhost/movies/1.mp4", folder + "1.mp4", "Movie 1", "first", true);
    long second = downloader.request("http://localhost/movies/2.mp4", folder + "2.mp4", "Movie 2", "", false);
    System.out.println("download ids: " + first + ", " + second);

    long[] ids = {first, second};
    for (int i = 0; i < ids.length; i++) {
      ShadowDownloadManager.ShadowRequest request = GameHost.download(ids[i]);
      request.setStatus(DownloadManager.STATUS_RUNNING);
      request.setTotalSize(1000);
      // Bytes so far come to 250 for the first download and 500 for the second, each out of 1000.
      request.setBytesSoFar(250 * (i + 1));
    }
    System.out.println("downloaded size of " + first + ": " + downloader.queryDownloadedSize(first));
    System.out.print("all download states:\n" + downloader.queryAllDownloadState());
    // Cancelling the second download leaves the first as the only one, so its completion is also
    // the last.
    downloader.cancel(second);

    // Pausing puts the game in the background, where the all-downloaded callback posts a local
    // notification; in the foreground it posts none.
    controller.pause();
    GameHost.finish(first, DownloadManager.STATUS_SUCCESSFUL);
    printNotification("local notification");

    Map<String, String> data = new HashMap<>();
    data.put("alert", "A new movie is in the library");
    data.put("badge", "1");
    data.put("title", "Wonderland news");
    data.put("launch", "library");
    data.put("mid", "7");
    Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
    printNotification("push notification");
    // Delivering the tap's intent to the running activity reports it to the game over
    // PushCallBack.
    controller.newIntent(new Intent().putExtra("launch", "library").putExtra("mid", "7")).resume();

    WonderlandLibraryAppActivity.startMovieViewerActivity();
    // The picker is started for a result, so it is read from the for-result queue.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    System.out.println("picker: " + pick);
    // An OK result carrying a content URI makes the activity start the viewer on that URI.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/12")));
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    System.out.println("viewer: " + viewer + " of " + viewer.getData());
    downloader.unregistReceiver();
  }

  private static void printNotification(String what) {
    Notification posted = GameHost.posted();
    System.out.println(what + ": " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
        + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
  }
}
