/*
 * Fetches the Firebase Cloud Messaging token and delivers push events to one registered Lua
 * function as JSON. The Lua side registers its function id with setRegisteredCallback. Until then
 * callRegisteredCallback has nowhere to send, so it keeps only the latest message JSON in
 * content_, for reading through getPushContent, and drops other events. Once a callback is set,
 * events are posted to the GL thread after the activity is resumed.
 */
package util;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseBridge {
    private final static String TAG = FirebaseBridge.class.getSimpleName();

    public static String GOT_PUSH_TOKEN = "GOT_PUSH_TOKEN";
    public static String RECEIVED_MSG_JSON = "g_msg_queue_push_json";
    private static HashMap<String, String> hashMap = new HashMap<>();
    /**
     * -1 means no Lua function is held; isAppActive uses exactly this test.
     */
    private static int registeredCallbackId = -1;
    private static String content_ = "";


    public static void getPushToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed request is only logged and an empty token is ignored, so in
                        // both cases the Lua side gets no token event.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String refreshedToken = task.getResult();
                        if (!TextUtils.isEmpty(refreshedToken)) {
                            Log.d(TAG, ">>>>>>>>>>>>>>>  refreshedToken " + refreshedToken);
                            FirebaseBridge.callRegisteredCallback(FirebaseBridge.GOT_PUSH_TOKEN, true, refreshedToken);
                        }
                    }
                });
    }

    public static boolean isAppActive() {

        return registeredCallbackId != -1;
    }

    public static void setRegisteredCallback(int callbackId) {
        // The previous Lua function reference is released before the new id replaces it; passing
        // -1 just clears the callback.
        if (-1 != registeredCallbackId) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(registeredCallbackId);
            registeredCallbackId = -1;
        }
        registeredCallbackId = callbackId;
    }

    public static void register() {
        getPushToken();
    }


    public static void setPushContent(String str) {
        content_ = str;
        Log.d(TAG, ">>>>>>>> setPushContent 2 " + str);
    }

    public static String getPushContent() {
        return content_;
    }

    public static void callRegisteredCallback(final String eventType, final boolean success, final String detail) {
        if (!isAppActive()) {
            Log.d(TAG, ">>>>>>>> !isAppActive ");
            // Only message JSON is buffered, and each new one overwrites the last; a token event
            // arriving here is lost.
            if (eventType.equals(FirebaseBridge.RECEIVED_MSG_JSON)) {
                setPushContent(detail);
            }
            return;
        }
        // Waits for the activity to be resumed, then hops to the GL thread to call Lua. The
        // payload looks like {"type":"GOT_PUSH_TOKEN","success":true,"detail":"<token>"}.
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    public void run() {
                        JSONObject jObject = new JSONObject();

                        try {
                            jObject.put("type", eventType);
                            jObject.put("success", success);
                            jObject.put("detail", detail);
                            // registeredCallbackId is read when this runnable runs, not when the
                            // event was posted, so a callback replaced in between receives the
                            // event.
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(registeredCallbackId, jObject.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
        });
    }
}
