/*
 * FrameLayout that hosts one web page over a background image, with a draggable back button and an
 * optional loading dialog, and tells a Lua function when the page closes. openWebview builds the
 * views and stores the Lua callback id. The WebViewClient shows or hides the dialog and routes
 * link clicks. removeWebView tears everything down and calls the Lua function once with an empty
 * string. A non-null m_webView marks a page as open, and the static helpers set up per-process
 * WebView data on Android P and later and delete the cache files.
 */
package util;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltatro.nineke.R;

import java.io.File;
import java.util.List;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GameWebView extends FrameLayout {

    private Context m_context;
    private static final String TAG = GameWebView.class.getSimpleName();
    private ImageView m_imageView;
    private WebView m_webView;
    private FrameLayout m_topLayout;
    /**
     * Lua function id to call when the page closes, or -1 when none is held; it is released either
     * when a new id replaces it or after it has been called on removal.
     */
    private int openWebViewcallbackMethodId = -1;
    private ProgressDialog m_progressBar;
    private DraggingButton m_backButton;


    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * for a null context or when nothing matches.
     */
    private static String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static void initPieWebView(Context context) {
        // From Android P, processes may not share one WebView data directory, so any process whose
        // name differs from the package name gets its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//android 9.0 适配
            String processName = getProcessName(context);
            if (!context.getPackageName().equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    public GameWebView(Context context) {
        super(context);
        m_context = context;
    }

    public void openWebview(String url, String message, int screenWidth, int screenHeight, int imageMode, int isShowClose, int callbackId) {
        Log.v(TAG, "openWebView::" + url + " callbackId=" + callbackId);
        // Only one page at a time: a call while a page is open is ignored, and its callbackId is
        // neither stored nor released.
        if (m_webView != null)
            return;

        if (-1 != openWebViewcallbackMethodId) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(openWebViewcallbackMethodId);
            openWebViewcallbackMethodId = -1;
        }
        openWebViewcallbackMethodId = callbackId;

        // A null or empty message means no dialog, so showLoading and hideLoading then do nothing.
        if (null != message && message.length() > 0) {
            m_progressBar = new ProgressDialog(m_context);
            m_progressBar.setMessage(message);

        }

        m_imageView = new ImageView(m_context);
        m_imageView.setImageResource(R.drawable.bkgnd);
        m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(m_imageView);

        m_webView = new WebView(m_context);
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(m_context.getDir("webview", Context.MODE_PRIVATE).getAbsolutePath());
        settings.setAllowFileAccess(true);

        m_webView.addJavascriptInterface(m_context, "JavaScriptInterface");
        m_webView.loadUrl(url);
        // Hidden until onPageFinished, so the background image shows during the first load.
        m_webView.setVisibility(View.INVISIBLE);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        m_webView.requestFocus();

        m_webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                m_webView.setVisibility(View.VISIBLE);


                if (view.getVisibility() == View.VISIBLE) {
                    view.requestFocus();
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Log.e(TAG, "onReceivedError " + description + " " + failingUrl);
                hideLoading();
                m_webView.loadUrl("");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading " + url);
                Uri uri = Uri.parse(url);
                if (url.contains("richergame://")) {
                    Log.e(TAG, "richergame app");
                    if (uri != null) {
                        Log.d(TAG, "get host= " + uri.getHost());
                        if (uri.getHost().equals(getContext().getPackageName())) {
                            Log.e(TAG, "self app");
                            removeWebView(url);
                        }
                    }
                } else if (uri.getHost() != null && uri.getHost().equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
                    view.loadUrl(url);  // the opened site's own pages load in current webview
                } else if (hasApplication(url)) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));  // other sites open in the browser
                }

                return true;
            }
        });

        // This button closes the whole page instead of stepping back; history is handled by
        // makeGoBack.
        m_backButton = new DraggingButton(m_context);
        m_backButton.setBackgroundResource(R.drawable.btn_back_hall);
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButtonParams.gravity = Gravity.CENTER;
        m_backButton.setLayoutParams(backButtonParams);
        m_backButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        removeWebView();
                    }
                });
        m_topLayout = new FrameLayout(m_context);
        m_topLayout.addView(m_webView);
        m_topLayout.addView(m_backButton);

        // imageMode 0 hides the background image. Any other value keeps it and makes the page
        // background transparent, so the image shows behind the page.
        if (0 == imageMode)
            m_imageView.setVisibility(View.INVISIBLE);
        else
            m_webView.setBackgroundColor(Color.TRANSPARENT);

        this.addView(m_topLayout);
    }

    /**
     * Returns false when no page is open or there is no history, so the caller can decide to close
     * instead.
     */
    public boolean makeGoBack() {
        if (m_webView != null && m_webView.canGoBack()) {
            m_webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * True when at least one activity answers a VIEW intent for the URL, so the caller only starts
     * activities for URLs that something can open.
     */
    private boolean hasApplication(String url) {
        PackageManager manager = m_context.getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse(url));
        List list = manager.queryIntentActivities(action,
                PackageManager.GET_RESOLVED_FILTER);
        return (list != null && list.size() > 0);
    }

    public void removeAllWebView() {
        // Runs the removal on the UI thread after 50 ms, so callers on other threads can use it.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                removeWebView();
            }
        }, 50);

    }

    private void removeWebView() {
        removeWebView(null);
    }

    /**
     * Each view field is checked and then nulled, so a repeated call does no more than remove
     * m_topLayout again, since that field stays set. The uri argument is only logged.
     */
    private void removeWebView(final String uri) {
        Log.v(TAG, "removeWebView: " + uri);
        if (m_imageView != null) {
            removeView(m_imageView);
            m_imageView.destroyDrawingCache();
            m_imageView = null;
        }
        removeView(m_topLayout);
        m_topLayout.destroyDrawingCache();
        if (m_webView != null) {
            m_topLayout.removeView(m_webView);
            m_webView.destroy();
            m_webView = null;
        }
        if (m_backButton != null) {
            m_topLayout.removeView(m_backButton);
            m_backButton.destroyDrawingCache();
            m_backButton = null;
        }

        if (m_progressBar != null) {
            m_progressBar.dismiss();
            m_progressBar = null;
        }


        // The field is cleared before posting, so a second removal cannot call or release the same
        // function. After 50 ms on the GL thread, the Lua function gets an empty string and is
        // then released.
        if (-1 != openWebViewcallbackMethodId) {
            final int callbackId = openWebViewcallbackMethodId;
            openWebViewcallbackMethodId = -1;
            Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {

                @Override
                public void run() {
                    Log.v(TAG, "removeWebView delay " + callbackId);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, "");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                }
            }, 50);

        }
    }

    /**
     * Deletes the two WebView database files, logging any failure, then the webview directory that
     * openWebview sets as its app cache path.
     */
    public static void clearWebViewCache(Context context) {

        //清理Webview缓存数据库
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }


        //WebView 缓存文件
        String appCacheDir = context.getDir("webview", Context.MODE_PRIVATE).getAbsolutePath();
        Log.d(TAG, ">>>>>>>>>>> clearWebViewCache" + appCacheDir);
        File webviewCacheDir = new File(appCacheDir);
        FileUtil.deleteFile(webviewCacheDir);
    }


    public boolean isWebViewExist() {
        return m_webView != null;
    }

    /**
     * Both loading methods check the dialog's state, so repeated page-start or page-finish
     * callbacks neither show it twice nor dismiss a hidden one.
     */
    public void showLoading() {
        if (m_progressBar != null && !m_progressBar.isShowing()) {
            m_progressBar.show();

        }
    }

    public void hideLoading() {
        if (m_progressBar != null && m_progressBar.isShowing()) {
            m_progressBar.dismiss();

        }
    }
}
