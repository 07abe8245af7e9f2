/*
 * Checks the static entry points of WonderlandLibraryAppActivity that the game calls. These are
 * the launch string built from the start intent's extras, and the message sent when a tapped
 * notification's intent reaches the running activity. They also include the local notification
 * posted when every download ends while the game is paused, and the movie picker and viewer chain.
 * Each test starts its own activity through GameHost.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.messagesTo;
import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WonderlandLibraryAppActivityTest {
  /**
   * Drops the receiver and the downloader singleton, so the next test gets a new downloader and no
   * old receiver sees its broadcasts.
   */
  @After
  public void stopGame() {
    GameHost.stopDownloads();
  }

  @Test
  public void launchOptionsComeFromTheStartIntent() {
    start(new Intent().putExtra("launch", "shop").putExtra("mid", "42"));
    // Each start rebuilds the string, writing the launch and mid extras as "launch=...,mid=...".
    assertEquals("launch=shop,mid=42", WonderlandLibraryAppActivity.getNotificationLaunchString());
    start(new Intent().putExtra("mid", "42"));
    // A missing launch extra is written as null, and an intent with neither extra gives an empty
    // string.
    assertEquals("launch=null,mid=42", WonderlandLibraryAppActivity.getNotificationLaunchString());
    start(new Intent());
    assertEquals("", WonderlandLibraryAppActivity.getNotificationLaunchString());
  }

  @Test
  public void aNotificationTappedWhileRunningReachesTheGame() {
    ActivityController<WonderlandLibraryAppActivity> game = start(new Intent());
    game.newIntent(new Intent().putExtra("launch", "shop").putExtra("mid", "42"));
    // The intent without extras sends nothing, so only one RecieveNotification message arrives,
    // and it ends with a comma.
    game.newIntent(new Intent());
    assertEquals(Arrays.asList("RecieveNotification:launch=shop,mid=42,"), messagesTo("PushCallBack"));
  }

  @Test
  public void allDownloadsDoneInTheBackgroundAreNotified() {
    ActivityController<WonderlandLibraryAppActivity> game = start(new Intent());
    String folder = game.get().getFilesDir() + "/movies/";
    WonderlandLibraryAppActivity.setDownloaderText("Movies ready", "Every movie is here");
    WonderlandLibraryAppActivity.registerMovieDownloaderCallback();
    MovieDownloader downloader = MovieDownloader.instance();
    downloader.registReceiver();

    GameHost.finish(downloader.request("http://localhost/1.mp4", folder + "1.mp4", "", "", true), DownloadManager.STATUS_SUCCESSFUL);
    // The download finished while the game was in the foreground, so no notification is posted.
    assertEquals(0, shadowOf(GameHost.notifications()).size());

    // After the pause, the same event posts a notification with the texts set above.
    game.pause();
    GameHost.finish(downloader.request("http://localhost/2.mp4", folder + "2.mp4", "", "", true), DownloadManager.STATUS_SUCCESSFUL);
    Notification shown = GameHost.posted();
    assertEquals("Movies ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Every movie is here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Clearing the posted notifications first means the count below covers only what the third
    // completion does once the callback is removed.
    GameHost.notifications().cancelAll();
    WonderlandLibraryAppActivity.unregisterMovieDownloaderCallback();
    GameHost.finish(downloader.request("http://localhost/3.mp4", folder + "3.mp4", "", "", true), DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(0, shadowOf(GameHost.notifications()).size());
  }

  @Test
  public void theViewerPlaysThePickedMovie() {
    Activity game = start(new Intent()).get();
    ShadowActivity screen = shadowOf(game);
    WonderlandLibraryAppActivity.startMovieViewerActivity();
    Intent pick = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    assertEquals("video/mp4", pick.getType());
    Uri movie = Uri.parse("content://media/external/video/media/12");
    // A canceled pick starts no viewer, even though the result carries a URI.
    screen.receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(movie));
    assertNull(screen.getNextStartedActivity());

    WonderlandLibraryAppActivity.startMovieViewerActivity();
    pick = screen.getNextStartedActivity();
    screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(movie));
    // An OK result starts ACTION_VIEW on the picked URI with the video/mp4 type.
    Intent viewer = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals(movie, viewer.getData());
    assertEquals("video/mp4", viewer.getType());
  }
}
