/*
 * Fetches the Play Store install referrer for the Lua side and returns it as a JSON string. apply
 * stores the Lua callback id, builds a client and connects on a background thread. The setup
 * listener turns the response code into JSON, passes it to callLua, which posts the Lua call to
 * the GL thread, and then ends the connection. The client and callback id are static and shared,
 * so a later apply replaces both, and any pending callLua or disConnect acts on the current
 * values.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerFunction {

    /**
     * Set on each apply and read by both the setup listener and disConnect.
     */
    static InstallReferrerClient referrerClient;
    /**
     * Taken from the activity on the first apply and reused after that.
     */
    static Context mContext;

    static void apply(final int luaFun) {
        // A new client is built on every call, as a lookup ends its client's connection and an
        // ended client cannot reconnect.
        if (mContext == null) {
            mContext = Cocos2dxActivity.getContext();
        }
        referrerClient = InstallReferrerClient.newBuilder(mContext).build();

        // Releases the previously held Lua function before storing the new one; -1 means no
        // function is held.
        if (callbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackMethodId);
            callbackMethodId = -1;
        }
        callbackMethodId = luaFun;

        // The connection is started off the calling thread, and its result arrives only through
        // the listener below.
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {

                        JSONObject json = new JSONObject();
                        // Only these three codes lead to a Lua call; any other code sends nothing
                        // back.
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established.
                                ReferrerDetails response = null;
                                // If getInstallReferrer throws RemoteException, no key is put, so
                                // Lua receives "{}" with no success field.
                                try {
                                    response = referrerClient.getInstallReferrer();
                                    String referrer = response.getInstallReferrer();
                                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                                    try {
                                        // The JSON then looks like
                                        // {"success":true,"referrer":"...","clickTm":N,"installTm":M},
                                        // with both times in seconds.
                                        json.put("success", true);
                                        json.put("referrer", referrer);
                                        json.put("clickTm", referrerClickTime);
                                        json.put("installTm", appInstallTime);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                // The result is sent before the connection is ended.
                                callLua(json.toString());
                                disConnect();
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app.
                                try {
                                    // Failures carry success false and the response code's name in
                                    // msg.
                                    json.put("success", false);
                                    json.put("msg", "FEATURE_NOT_SUPPORTED");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callLua(json.toString());
                                disConnect();
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection couldn't be established.
                                try {
                                    json.put("success", false);
                                    json.put("msg", "SERVICE_UNAVAILABLE");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callLua(json.toString());
                                disConnect();
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // Only logged; Lua gets no callback for a dropped connection.
                        Log.d("InstallReferrerFunction", "onInstallReferrerServiceDisconnected");
                    }
                });
            }
        });
    }

    /**
     * Runs on the GL thread after 10 ms and reads callbackMethodId when it runs, so the result
     * goes to whichever function apply stored last, or nowhere if the id is -1.
     */
    static void callLua(final String retStr) {
        Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
            @Override
            public void run() {
                if (callbackMethodId != -1) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackMethodId, retStr);
                }
            }
        }, 10L);
    }

    /**
     * Ends the connection of the client currently held in referrerClient.
     */
    static void disConnect() {
        referrerClient.endConnection();
    }

    /**
     * -1 marks that no Lua function is held.
     */
    private static int callbackMethodId = -1;
}
