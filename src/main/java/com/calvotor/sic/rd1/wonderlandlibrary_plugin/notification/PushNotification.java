/*
 * Reads the device's Firebase instance-ID token and passes it to Unity by messaging the Manager
 * object's PushCallBack method.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

public class PushNotification
{
    public static void getDeviceTokenRequest(String tokenParam)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        // If getToken returns null, concatenation sends the literal text null after the prefix.
        UnityPlayer.UnitySendMessage("Manager", "PushCallBack", "RegistDeviceTokenRequest:" + token);
    }
}
