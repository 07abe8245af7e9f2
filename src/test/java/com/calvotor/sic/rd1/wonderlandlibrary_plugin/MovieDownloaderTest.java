/*
 * Checks MovieDownloader against Robolectric's DownloadManager. Each test starts the game
 * activity, takes the downloader singleton and registers its completion receiver. It then plays
 * the device through GameHost by setting a request's status and sizes or by broadcasting its
 * completion. Results are read back from the queued request, from the downloader's query methods,
 * or from the DownloadCallBack messages that reach the game object. The @After step drops the
 * receiver and the singleton, so each test begins with a new downloader.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.download;
import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.finish;
import static com.calvotor.sic.rd1.wonderlandlibrary_plugin.GameHost.messagesTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MovieDownloaderTest {
  private MovieDownloader downloader;
  private String folder;

  @Before
  public void startGame() {
    // The movies folder sits under the activity's files directory; the first test checks that it
    // exists as a directory after a request.
    folder = GameHost.start(new Intent()).get().getFilesDir() + "/movies/";
    downloader = MovieDownloader.instance();
    downloader.registReceiver();
  }

  @After
  public void stopGame() {
    GameHost.stopDownloads();
  }

  /**
   * Shorthand for a Wi-Fi-only request titled "Movie" with an empty description, saved under the
   * given name in the movies folder.
   */
  private long request(String name) {
    return downloader.request("http://localhost/" + name, folder + name, "Movie", "", true);
  }

  @Test
  public void requestEnqueuesTheMovieIntoItsFolder() {
    long id = downloader.request("http://localhost/1.mp4", folder + "1.mp4", "Movie 1", "first", true);
    ShadowDownloadManager.ShadowRequest request = download(id);
    assertEquals(Uri.parse("http://localhost/1.mp4"), request.getUri());
    assertEquals(Uri.parse("file:" + folder + "1.mp4"), request.getDestination());
    assertEquals("Movie 1", request.getTitle().toString());
    assertEquals("first", request.getDescription().toString());
    assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
    assertTrue(new File(folder).isDirectory());

    // An empty title falls back to "Download", and false as the last argument allows mobile
    // networks as well as Wi-Fi.
    request = download(downloader.request("http://localhost/2.mp4", folder + "2.mp4", "", "", false));
    assertEquals("Download", request.getTitle().toString());
    assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI,
        request.getAllowedNetworkTypes());

    // A destination given as a bare file name, with no folder, is refused with -1 instead of an
    // id.
    assertEquals(-1, downloader.request("http://localhost/3.mp4", "3.mp4", "Movie 3", "", true));
  }

  @Test
  public void progressReportsWhatDownloadManagerHolds() {
    long id = request("1.mp4");
    // A fresh request's status is 0, so the test sets it to running and fills in the sizes the way
    // the device would during a download.
    download(id).setStatus(DownloadManager.STATUS_RUNNING);
    download(id).setTotalSize(1000);
    download(id).setBytesSoFar(400);

    assertEquals(400, downloader.queryDownloadedSize(id));
    // Each download gives one line: id, status (2 is STATUS_RUNNING), source URL, file URI of the
    // destination, total bytes and bytes so far, each followed by a comma, then a newline.
    assertEquals(id + ",2,http://localhost/1.mp4,file:" + folder + "1.mp4,1000,400,\n",
        downloader.queryAllDownloadState());
    // An id that no download has reports 0 bytes.
    assertEquals(0, downloader.queryDownloadedSize(id + 1));
  }

  @Test
  public void cancelRemovesTheDownload() {
    long id = request("1.mp4");
    download(id).setStatus(DownloadManager.STATUS_RUNNING);
    downloader.cancel(id);
    assertEquals("", downloader.queryAllDownloadState());
  }

  @Test
  public void completionIsReportedOnceAndAllDownloadedWhenNoneRuns() {
    long first = request("1.mp4");
    long second = request("2.mp4");
    // Keeping the second download running means that the first completion must not yet be followed
    // by AllDownloaded.
    download(second).setStatus(DownloadManager.STATUS_RUNNING);

    finish(first, DownloadManager.STATUS_SUCCESSFUL);
    // A second broadcast for the same id adds no message, so each download's completion is
    // reported once.
    finish(first, DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(Arrays.asList("Type=Success,RequestID=" + first), messagesTo("DownloadCallBack"));

    finish(second, DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(Arrays.asList("Type=Success,RequestID=" + first, "Type=Success,RequestID=" + second,
        "Type=AllDownloaded"), messagesTo("DownloadCallBack"));
  }

  @Test
  public void failuresAndUnknownDownloadsAreReportedUntilUnregistered() {
    long failed = request("1.mp4");
    finish(failed, DownloadManager.STATUS_FAILED);
    // Status 0 leaves the status unset; for an id that no request has, the broadcast is reported
    // as Canceled.
    finish(failed + 1, 0);
    // Once the receiver is unregistered, the broadcast for failed + 2 adds nothing, so the list
    // below ends with the Canceled message.
    downloader.unregistReceiver();
    finish(failed + 2, 0);

    assertEquals(Arrays.asList(
        "Type=Error,SubType=Unknown,RequestID=" + failed + ",URL=http://localhost/1.mp4,ErrorNo=0,ErrorDescription=CodeOnly",
        "Type=Canceled,RequestID=" + (failed + 1)), messagesTo("DownloadCallBack"));
  }
}
