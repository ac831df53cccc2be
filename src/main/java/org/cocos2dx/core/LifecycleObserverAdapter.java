/*
 * An ILifecycleObserver that ignores every result; subclasses override onActivityResult to react.
 */
package org.cocos2dx.core;

import android.app.Activity;
import android.content.Intent;

public class LifecycleObserverAdapter implements ILifecycleObserver {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
