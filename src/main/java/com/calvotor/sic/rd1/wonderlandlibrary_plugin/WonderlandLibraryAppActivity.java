/*
 * Extends the Unity player activity with hooks that Unity calls statically through the instance
 * stored in onCreate, so those methods need onCreate to have run first. It passes the launch and
 * mid intent extras to Unity: as a string read at startup, or as a PushCallBack message for later
 * intents. It tracks foreground state and owns the downloader callback that posts a local
 * notification when all downloads finish in the background. It also opens a video picker and plays
 * the chosen file.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import android.content.Intent;
import android.os.Bundle;

import com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification.LocalNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class WonderlandLibraryAppActivity extends UnityPlayerActivity{
  static final int MovieViewerRequestCode = 100;//ムービービューアー開くときのコード
  static WonderlandLibraryAppActivity _instance;
  String _launchOption = "";
  
  MovieDownloaderCallBack _downloadCallback;
  /**
   * Set in onResume and onPause and read by alldownload, so no notification is sent while the
   * activity is visible.
   */
  static boolean _inForeground = true;
  static class MovieDownloaderCallBack implements MovieDownloader.Callback
  {
    String _notificationTitle = "Title"; String _notificationText = "Text";
    @Override
    public void success() {
    }

    @Override
    public void failed() {
      
    }

    public void setDownloaderText(String title, String text) {
        _notificationTitle = title;
        _notificationText = text;
    }

    @Override
    public void alldownload() {
      //アプリがアクティブの時は通知を送らない
      if( _inForeground == true )
        return;

      LocalNotification.instance().sendFromActivity(_notificationTitle, _notificationText, "", "", "");
    }

    @Override
    public void cancel() {
      //キャンセルは何もしない
      
    }
  }//class MovieDownloaderCallBack 
  
  public static void setDownloaderText(String title, String text) { _instance._downloadCallback.setDownloaderText(title, text); }

  @Override 
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _instance = this;
    
    //Intentに渡されたlaunchとmidを起動オプションとして保持する
    Intent intent = getIntent();
    String launch = intent.getStringExtra("launch");
    String mid    = intent.getStringExtra("mid");
    if( launch != null || mid != null ){
      // Missing extras print as null: launch=a with no mid gives launch=a,mid=null.
      _launchOption = "launch=" + launch  + ",mid=" + mid;
    }
    else{
      _launchOption = "";    
    }
    
    _downloadCallback = new MovieDownloaderCallBack();
  }

  @Override 
  protected void onNewIntent(Intent intent){
    String launch = intent.getStringExtra("launch");
    String mid    = intent.getStringExtra("mid");
    if( launch != null || mid != null ){
      // Unlike at startup, a later intent is sent to Unity at once, and the message ends with a
      // trailing comma.
      UnityPlayer.UnitySendMessage( "Manager", "PushCallBack", "RecieveNotification:launch=" + launch  + ",mid=" + mid + "," );
    }
  }
  
  @Override
  protected void onResume() {
      super.onResume();
      _inForeground = true; 
  }

  @Override
  protected void onPause(){
      super.onPause();
      _inForeground = false;
  }
  
  
  public static String getNotificationLaunchString() {
    return _instance._launchOption;
  }
  
  public static void registerMovieDownloaderCallback() {
    // The downloader holds this callback only weakly, so the _downloadCallback field is what keeps
    // it reachable.
    MovieDownloader.instance().registerCallback(_instance._downloadCallback);
  }
  
  //ダウンローダのコールバック登録の解除
  public static void unregisterMovieDownloaderCallback() {
    MovieDownloader.instance().unregisterCallback();
  }
  
  static public void startMovieViewerActivity(){
    _instance.startMovieViewerActivityStart();
  }
  
  protected void startMovieViewerActivityStart(){
    runOnUiThread(new Runnable() 
    {
        public void run() { 
          Intent intent = new Intent(Intent.ACTION_PICK);
          intent.setType("video/mp4");
          startActivityForResult(intent, MovieViewerRequestCode);
        }
    });
  }
  
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data){
    // Only an OK result for request code 100 opens the picked video with ACTION_VIEW. Any
    // exception, such as no data or no app to view it, is ignored.
    if (resultCode == RESULT_OK && requestCode == MovieViewerRequestCode ) {
      try
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 動作対象となるファイルを指定する
        intent.setDataAndType(data.getData(),"video/mp4");
        startActivity(intent);
      }
      catch( Exception e)
      {
        ;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
}
