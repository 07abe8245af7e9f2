package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do as the game and as the device. */
final class GameHost {
  /**
   * setup() runs the activity through create, start and resume, so the game starts in the
   * foreground; tests that need the background call pause() themselves.
   */
  static ActivityController<WonderlandLibraryAppActivity> start(Intent intent) {
    return Robolectric.buildActivity(WonderlandLibraryAppActivity.class, intent).setup();
  }

  /** The messages that the game object "Manager" got through the given method, in order. */
  static List<String> messagesTo(String method) {
    List<String> messages = new ArrayList<>();
    // Matches the "object.method: message" line that the UnityPlayer stub logs under the tag
    // "Unity".
    String prefix = "Manager." + method + ": ";
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      if (item.msg.startsWith(prefix)) {
        messages.add(item.msg.substring(prefix.length()));
      }
    }
    return messages;
  }

  static NotificationManager notifications() {
    return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  static Notification posted() {
    // 0 is the notification id, not a list index: this is the notification posted under id 0 with
    // no tag, and a later post under id 0 replaces it.
    return shadowOf(notifications()).getNotification(0);
  }

  static ShadowDownloadManager.ShadowRequest download(long id) {
    DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    return shadowOf(shadowOf(dm).getRequest(id));
  }

  /** As the device: the download ends with the given status and its completion is broadcast. */
  static void finish(long id, int status) {
    // Status 0 leaves the request untouched; the tests pass 0 for ids that no request has.
    if (status != 0) {
      download(id).setStatus(status);
    }
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // The broadcast is delivered on the main looper; idling it runs the receivers before this
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Leaves the downloader as a new process has it: no receiver and a new instance. */
  static void stopDownloads() {
    MovieDownloader.instance().unregistReceiver();
    // Cleared so that the next instance() builds a fresh downloader instead of one kept from an
    // earlier test.
    ReflectionHelpers.setStaticField(MovieDownloader.class, "_instance", null);
  }

  private GameHost() {
  }
}
