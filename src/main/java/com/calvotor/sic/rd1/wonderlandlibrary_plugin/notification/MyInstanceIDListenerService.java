/*
 * When the Firebase instance-ID token changes, fetches the new token, logs it, and sends
 * "RegistDeviceTokenRequest:" plus the token to the PushCallBack method of the Unity object named
 * Manager.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.unity3d.player.UnityPlayer;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "Pnote";


    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        UnityPlayer.UnitySendMessage("Manager","PushCallBack", "RegistDeviceTokenRequest:" + refreshedToken);

    }
}
