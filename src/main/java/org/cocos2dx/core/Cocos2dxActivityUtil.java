/*
 * Static helpers that post Runnables to three places: the main looper, one background
 * HandlerThread started on first use, and the GL thread of the current Cocos2dxActivity. Delayed
 * GL work waits on the main looper and only then moves to the GL thread. runOnResumed hands off to
 * the current Cocos2dxActivityWrapper and drops the task when no wrapper has been created yet.
 */
package org.cocos2dx.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Posts work to the UI thread, a background thread or the engine's GL thread, where Lua runs.
 */
public class Cocos2dxActivityUtil {
    /**
     * All background posts share this handler, so those tasks run one at a time on one thread; it
     * is rebuilt when that thread has died.
     */
    private static Handler sBGHandler;

    private static Handler uiHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two first callers cannot start two threads.
     */
    private static synchronized Handler bgHandler() {
        if (sBGHandler == null || !sBGHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("BGThread");
            thread.start();
            sBGHandler = new Handler(thread.getLooper());
        }
        return sBGHandler;
    }

    public static void runOnUIThread(Runnable runnable) {
        uiHandler().post(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        uiHandler().postDelayed(runnable, delayMillis);
    }

    public static void runOnBGThread(Runnable runnable) {
        bgHandler().post(runnable);
    }

    public static void runOnBGThreadDelay(Runnable runnable, long delayMillis) {
        bgHandler().postDelayed(runnable, delayMillis);
    }

    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(runnable);
    }

    public static void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        uiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    /**
     * Runs at once when the activity is resumed, else when it next resumes.
     */
    public static void runOnResumed(Runnable runnable) {
        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
        if (context != null) {
            context.runOnResumed(runnable);
        }
    }
}
