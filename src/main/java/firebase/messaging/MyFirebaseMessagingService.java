/*
 * Sets up the one notification channel that notifications are posted under, labelled with the
 * app's name; below API 26, which has no channels, it does nothing.
 */
package firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.raltatro.nineke.R;

public class MyFirebaseMessagingService {
    public static final String CHANNEL_ID = "default_channel";

    /**
     * Creates the app's notification channel, which push notifications need from API 26.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Creating a channel whose ID already exists only updates it, so running this on every
        // start does no harm.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
