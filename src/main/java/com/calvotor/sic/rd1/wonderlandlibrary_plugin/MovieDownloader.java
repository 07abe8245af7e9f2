/*
 * Wraps the Android DownloadManager for a Unity game. request queues an MP4 download to a given
 * file path and returns its id or a negative error code; cancel and the query methods look
 * downloads up by that id; queryAllDownloadState lists every download as comma-separated lines.
 * Completion is handled by the nested DownloadReceiver once registReceiver has registered it. The
 * receiver reads the finished download's status and sends a Success, Error, Canceled or
 * AllDownloaded message to Unity's Manager object and to the weakly held Callback. All system
 * access goes through UnityPlayer.currentActivity, and callers use the single object from
 * instance().
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

public class MovieDownloader
{
  /**
   * Created by the first call to instance().
   */
  static private MovieDownloader _instance;
  /**
   * Read by DownloadReceiver on each completion; it is null after unregisterCallback and its
   * referent may already be collected, so the receiver checks both before calling.
   */
  WeakReference<Callback>      _callback;
  /**
   * One receiver object is reused, so unregistReceiver removes the same object that registReceiver
   * added.
   */
  private DownloadReceiver       _downloadReceiver = new DownloadReceiver();
  /**
   * Only changed inside the UI-thread runnables below, so a repeated register or unregister call
   * does nothing.
   */
  private boolean                _registsReceiver = false;
  
  //ダウンロード失敗用コード
  static final long    CANTREQUESTMANGER_ID = -999;
  /**
   * Returned by request when requestDownloadTask throws a SecurityException.
   */
  static final long SECUIRITY_ERROR_ID      = -1000;
  
  static public MovieDownloader instance()
  {
    if( _instance == null )
      _instance = new MovieDownloader();
    return _instance;
  }
  
  /**
   * Registration is posted to the UI thread and may not have happened when this returns; until it
   * runs, completion broadcasts are not seen and no Unity messages are sent.
   */
  public void registReceiver()
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        if( _registsReceiver == false )
        {
          Activity activity = UnityPlayer.currentActivity;
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
          activity.registerReceiver(_downloadReceiver, intentFilter);
          _registsReceiver = true;
        }
      }
    });
  }
  
  public void unregistReceiver()
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        if( _registsReceiver )
        {
          UnityPlayer.currentActivity.unregisterReceiver(_downloadReceiver);
          _registsReceiver = false;
        }
      }
    });
  }
  
  /**
   * Returns the enqueued id on success, SECUIRITY_ERROR_ID for a SecurityException,
   * CANTREQUESTMANGER_ID when enqueue throws anything else, and -1 when setup before enqueue
   * throws.
   */
  public long request(final String url_, final String filepath_, final String title_, final String description_, final boolean wifiOnly_) {
    long result = -1;
    try
    {
      result = requestDownloadTask(url_ , filepath_ , title_ , description_ , wifiOnly_);
    }
    catch( SecurityException e_)
    {
      return SECUIRITY_ERROR_ID;
    }
    catch( Exception e_)
    {
      return result;
    }
    return result;
  }

  static private long requestDownloadTask(final String url_, final String filepath_,final String title_, final String description_, final boolean wifiOnly_)
  {
    DownloadManager dm = (DownloadManager)UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    Uri uri = Uri.parse(url_);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    
    File file = new File(filepath_);
    // Creates missing parent folders before queueing; a path with no parent makes getParentFile
    // return null and this line throw, which request turns into -1.
    file.getParentFile().mkdirs();
    request.setDestinationUri(Uri.parse("file:" + filepath_));
    // allowScanningByMediaScanner is called only up to Android 9 (API 28).
    if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.P) {
      request.allowScanningByMediaScanner(); 
    }
    request.setMimeType("video/mp4");

    if(title_ != null && title_.length() > 0)
    {
      request.setTitle(title_);
    }
    else
    {
      // A null or empty title falls back to the fixed text Download, while an empty description is
      // simply not set.
      request.setTitle("Download");      
    }
    if (description_!= null && description_.length() > 0) {
      request.setDescription(description_);
    }
    // Mobile data is allowed only when wifiOnly_ is false.
    if( wifiOnly_ )
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
    else
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI );
    // A refused destination inside enqueue is reported as SECUIRITY_ERROR_ID, any other failure
    // as CANTREQUESTMANGER_ID rather than -1.
    long requestID = 0;
    try {
      requestID = dm.enqueue(request);
    }catch ( SecurityException e_)
    {
      throw e_;
    }catch ( Exception e_)
    {
      return CANTREQUESTMANGER_ID;
    }
    return requestID;
  }
  
  public void  cancel( long requestID )
  {
    DownloadManager dm = (DownloadManager)UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    dm.remove( requestID );
  }
  
  /**
   * Returns 0 when the query fails or finds no row: with no row, moveToFirst fails, getLong
   * throws, and the catch closes the cursor and returns 0.
   */
  public long queryDownloadedSize(long requestID)
  {
    long result = 0;
    Cursor cr = null;
    try
    {
      DownloadManager dm = (DownloadManager)UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Query query =new DownloadManager.Query();
      query.setFilterById(requestID);
      cr = dm.query(query);
      if( cr == null)
        return 0;
      int sizeIndex = cr.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
      cr.moveToFirst();
      result = cr.getLong(sizeIndex);
      cr.close();      
    }
    catch( Exception e_)
    {
      if( cr != null)
      {
        cr.close();
      }
      result = 0;
    }
    return result;
  }
  
  /**
   * Each row becomes id,status,uri,localUri,total,current followed by a comma and a newline. For
   * example, id 5 with 300 of 1000 bytes gives 5,<status>,<uri>,<localUri>,1000,300, and an empty
   * string means no cursor or no rows.
   */
  public String queryAllDownloadState()
  {
    DownloadManager dm = (DownloadManager)UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Query query =new DownloadManager.Query();
    // All five status flags are ORed, so downloads in every listed state are returned.
    query.setFilterByStatus(DownloadManager.STATUS_PAUSED |DownloadManager.STATUS_PENDING | 
        DownloadManager.STATUS_RUNNING |DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED );
    Cursor cr = dm.query(query);
    if( cr == null)
      return "";
    
    final int idIndex = cr.getColumnIndex(DownloadManager.COLUMN_ID);
    final int stateIndex = cr.getColumnIndex(DownloadManager.COLUMN_STATUS);
    final int uriIndex = cr.getColumnIndex(DownloadManager.COLUMN_URI);
    final int localUriIndex = cr.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
    final int totalSizeIndex =  cr.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES );
    final int downloadedSizeIndex = cr.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

    StringBuffer strBuff = new StringBuffer();
    while( cr.moveToNext())
    {
      final long requestID = cr.getLong(idIndex);
      final int state = cr.getInt(stateIndex);
      final String uri = cr.getString(uriIndex);
      final String localUri = cr.getString(localUriIndex);
      final long total = cr.getLong(totalSizeIndex);
      final long current = cr.getLong(downloadedSizeIndex);
      strBuff.append(requestID);strBuff.append(",");strBuff.append(state);strBuff.append(",");strBuff.append(uri); strBuff.append(",");
      strBuff.append(localUri);strBuff.append(",");strBuff.append(total);strBuff.append(",");strBuff.append(current);
      strBuff.append(",");strBuff.append("\n");
    }
    cr.close();
    return strBuff.toString();
  }
  
  public class DownloadReceiver  extends BroadcastReceiver {
    /**
     * A broadcast carrying the same id as the one just handled is dropped; an id seen earlier,
     * with another id in between, is handled again.
     */
    long _prevCompleteID=-1;
    @Override
    public void onReceive(Context context, Intent intent) {
      String url ="";
      long completeID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      int status = -1;
      // reason stays 1000 unless the status is STATUS_FAILED, so the ErrorNo field is only
      // meaningful for failures.
      int reason = 1000;
      Cursor c = null;
      try
      {
        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query =new DownloadManager.Query();
        query.setFilterById(completeID);
        c = dm != null?dm.query(query):null;
        if( c != null && c.getCount() >= 1)
        {
          int status_column = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
          int uri_column = c.getColumnIndex(DownloadManager.COLUMN_URI);
          int reason_column = c.getColumnIndex(DownloadManager.COLUMN_REASON);
          c.moveToFirst();
          // status stays -1 when the id is not found, and that case is reported as Canceled below.
          status = c.getInt(status_column);
          url = c.getString(uri_column);
          if(status == DownloadManager.STATUS_FAILED )
            reason = c.getInt(reason_column);
        }
        if( c!= null)
          c.close();
      }
      catch(Exception e)
      {
        if( c!= null)
          c.close();
      }
      
      // The action is checked only after the lookup, so a broadcast with any other action still
      // costs one query but sends nothing.
      if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        if( _prevCompleteID == completeID)
          return;
        _prevCompleteID = completeID;

        MovieDownloader.Callback callback = _callback != null ? _callback.get() : null; 
        if( status == DownloadManager.STATUS_SUCCESSFUL )
        {
          
          // True only when the query for RUNNING downloads succeeds with no rows; pending or
          // paused downloads do not count, and a failed query leaves it false.
          boolean alldone = false;
          try
          {
            DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query =new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            c = dm != null?dm.query(query):null;
            alldone = c != null?c.getCount() <= 0: false;
            if( c!= null)
              c.close();
          }
          catch(Exception e)
          {
            if( c!= null)
              c.close();
          }
          if(callback != null)
            callback.success();
          // This goes to Unity even when no callback is registered.
          UnityPlayer.UnitySendMessage("Manager", "DownloadCallBack", "Type=Success,RequestID=" + String.valueOf(completeID) );
          if( alldone)
          {
            if(callback != null)
              callback.alldownload();
            UnityPlayer.UnitySendMessage("Manager", "DownloadCallBack", "Type=AllDownloaded");
          }
        }
        else if (status == DownloadManager.STATUS_FAILED)
        {
          String message = "Type=Error,SubType=Unknown,RequestID=" + String.valueOf(completeID);
          // For example, a failed download with id 7 gives
          // Type=Error,SubType=Unknown,RequestID=7,URL=<uri>,ErrorNo=<reason>,ErrorDescription=CodeOnly.
          message += ",URL=" + url + ",ErrorNo=" + String.valueOf(reason) +",ErrorDescription=CodeOnly"; 
          if(callback != null)
            callback.failed();
          UnityPlayer.UnitySendMessage("Manager", "DownloadCallBack", message);
        }
        else {
          // Pending, running and paused statuses also reach this branch and are reported as
          // Canceled.
          if(callback != null)
            callback.cancel();
          UnityPlayer.UnitySendMessage("Manager", "DownloadCallBack", "Type=Canceled,RequestID=" + String.valueOf(completeID));
        }
      }
    }
  }
  
  public interface Callback
  {
    void success();
    void failed();
    void alldownload();
    void cancel();
  }
  
  public void registerCallback( Callback callback_)
  {
    // Only a weak reference is kept, so the caller must hold its own strong reference for
    // callbacks to arrive; a second call replaces the first.
    _callback = new WeakReference<MovieDownloader.Callback>(callback_);
  }
  
  public void unregisterCallback()
  {
    _callback = null;
  }
}
