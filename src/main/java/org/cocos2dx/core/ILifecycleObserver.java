package org.cocos2dx.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity's results; registered with Cocos2dxActivityWrapper.addObserver.
 */
public interface ILifecycleObserver {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
