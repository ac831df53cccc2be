/*
 * Launcher activity with no UI of its own: it makes sure the listed runtime permissions are held,
 * then starts the Game activity and finishes. onCreate picks the path by API level. onResume
 * either opens PermissionsActivity or launches the game, and onActivityResult continues after that
 * request.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mivato.richercasino.Game;

import java.util.Arrays;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.R;

public class EmptyActivity extends Activity {
    private static final int REQUEST_CODE = 0;
    private PermissionsChecker mPermissionsChecker;
    /**
     * On Android R and later, onCreate appends READ_PHONE_NUMBERS to the end of this list.
     */
    static String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, };

    private static final String TAG = EmptyActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        // A launch into a task that already has activities just closes, leaving the running game
        // in front.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        Cocos2dxActivityWrapper.addShortcutIfNeeded(this, R.string.app_name, com.raltatro.nineke.R.drawable.icon);
        // Below Android M, permissions are granted at install, so the game starts at once and the
        // checker is never created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startGameActivity();
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PERMISSIONS = Arrays.copyOf(PERMISSIONS, PERMISSIONS.length + 1);
                PERMISSIONS[PERMISSIONS.length - 1] = Manifest.permission.READ_PHONE_NUMBERS;
            }
            Log.d(TAG, PERMISSIONS[PERMISSIONS.length - 1] + ">>>>>>>>>>>> PERMISSIONS");
            mPermissionsChecker = new PermissionsChecker(EmptyActivity.this);
        }
    }

    private void startGameActivity() {
        Intent intent = new Intent();
        intent.setClass(this, Game.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the request was not denied, the REQUEST_CODE case has no break and falls through to
        // default, which launches the game; any other request code also launches it.
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                    finish();
                    break;
                }

            default:
                startGameActivity();
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the check once finish has been called, which covers the pre-M path where
        // mPermissionsChecker is still null.
        if (isFinishing()) return;
        // On return from PermissionsActivity, onActivityResult runs before this and finishes, so
        // the isFinishing check above stops a second launch.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
        } else {
            startGameActivity();
            finish();
        }
    }
}
