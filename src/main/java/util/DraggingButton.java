/*
 * Tracks a touch in raw screen coordinates. Until the finger has moved at least the system touch
 * slop, events go to normal Button handling. After that, the view moves by each step, and the
 * press and long press are cancelled, so lifting the finger does not click.
 */
package util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

/**
 * A button that the user can drag about; a tap without a drag still clicks it.
 */
public class DraggingButton extends Button {
    private final int mTouchSlop;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public DraggingButton(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mLastX;
                float dy = event.getRawY() - mLastY;
                // Example with a slop of 16 px: dx=9, dy=12 is 15 px and still counts as a tap;
                // dx=12, dy=12, about 17 px, starts the drag.
                if (!mDragging && Math.hypot(dx, dy) < mTouchSlop) {
                    break;
                }
                if (!mDragging) {
                    mDragging = true;
                    setPressed(false);
                    cancelLongPress();
                }
                setX(getX() + dx);
                setY(getY() + dy);
                // Updated only while dragging, so before the drag starts the distance is measured
                // from the down point.
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
