/*
 * Callers start it through startActivityForResult, which puts the permission names into the
 * intent. onCreate answers at once when every permission is held or none were given; otherwise it
 * asks the system. onRequestPermissionsResult turns the grant results into the result code and
 * finishes.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the permissions it is started with, and answers PERMISSIONS_GRANTED (0) when all
 * are granted, PERMISSIONS_DENIED (1) when one is denied.
 */
public class PermissionsActivity extends Activity {
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;
    /**
     * Matches only the request made in onCreate; results with any other code are ignored, and the
     * activity stays open.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "util.permission.extra_permission";

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || !new PermissionsChecker(this).lacksPermissions(permissions)) {
            answer(PERMISSIONS_GRANTED);
            return;
        }
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // The first denied permission decides the answer; the rest are not looked at.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                answer(PERMISSIONS_DENIED);
                return;
            }
        }
        // An empty result array, which the system returns when the request was interrupted, counts
        // as denied.
        answer(grantResults.length > 0 ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
    }

    private void answer(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
