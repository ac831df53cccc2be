/*
 * Extends the engine activity with three pieces of state. The first is a static reference to the
 * most recently created instance. The second is a list of observers that receive every
 * onActivityResult. The third is a queue of tasks held until the activity is resumed. onCreate
 * sets the static reference and then lets subclasses register plugins. onResume sets the resumed
 * flag and drains the queue, and onPause clears the flag. A separate static helper asks for a
 * home-screen shortcut at most once per install.
 */
package org.cocos2dx.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The project's layer over the engine's activity: plugins, activity-result observers and the
 * resumed state that Cocos2dxActivityUtil.runOnResumed waits for.
 */
public class Cocos2dxActivityWrapper extends Cocos2dxActivity {
    private static final String TAG = Cocos2dxActivityWrapper.class.getSimpleName();
    /**
     * Null until the first onCreate; it is never cleared, so it can point at an activity that is
     * paused.
     */
    private static Cocos2dxActivityWrapper sContext;
    private final PluginManager mPluginManager = new PluginManager();
    private final List<ILifecycleObserver> mObservers = new ArrayList<>();
    private final List<Runnable> mResumedTasks = new ArrayList<>();
    private boolean mIsResumed = false;

    public static Cocos2dxActivityWrapper getContext() {
        return sContext;
    }

    /**
     * Asks once per install for a home-screen shortcut to the launcher activity.
     */
    public static void addShortcutIfNeeded(Context context, int labelRes, int iconRes) {
        SharedPreferences sp = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        // The stored flag is checked first so the request is made only once; pinned shortcuts
        // through ShortcutManager need API 26.
        if (sp.getBoolean("SHORTCUT_ADDED", false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (shortcutManager == null || launchIntent == null || !shortcutManager.isRequestPinShortcutSupported()) {
            return;
        }
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "game")
                .setShortLabel(context.getString(labelRes))
                .setIcon(Icon.createWithResource(context, iconRes))
                .setIntent(launchIntent)
                .build();
        shortcutManager.requestPinShortcut(shortcut, null);
        // The flag is written only after a request is sent, so a device that lacks pin support is
        // checked again on each call.
        sp.edit().putBoolean("SHORTCUT_ADDED", true).apply();
        Log.d(TAG, ">>>>>>>> addShortcut");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onSetupPlugins so that plugins built there can already reach getContext().
        sContext = this;
        onSetupPlugins(mPluginManager);
    }

    protected void onSetupPlugins(PluginManager pm) {
    }

    public void addObserver(ILifecycleObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterates over a copy, so an observer may add observers while it is being notified.
        for (ILifecycleObserver observer : new ArrayList<>(mObservers)) {
            observer.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<Runnable> tasks;
        // The flag is set and the queue emptied under one lock, so a task queued by runOnResumed
        // on another thread is either drained here or run at once, and never lost.
        synchronized (mResumedTasks) {
            mIsResumed = true;
            tasks = new ArrayList<>(mResumedTasks);
            mResumedTasks.clear();
        }
        // Tasks run outside the lock, so a task may itself call runOnResumed; it then runs at
        // once.
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        synchronized (mResumedTasks) {
            mIsResumed = false;
        }
        super.onPause();
    }

    /**
     * Runs the task at once when the activity is resumed, else when it next resumes.
     */
    void runOnResumed(Runnable task) {
        synchronized (mResumedTasks) {
            // When resumed, the task runs on the caller's thread; otherwise it runs later on the
            // thread that calls onResume.
            if (!mIsResumed) {
                mResumedTasks.add(task);
                return;
            }
        }
        task.run();
    }
}
