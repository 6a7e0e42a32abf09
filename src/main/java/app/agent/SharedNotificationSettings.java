/*
 * Holds the application context and the private agents_notifications preferences; the vibration
 * pattern has one entry of 200.
 */
package app.agent;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedNotificationSettings implements NotificationSettings {
    public static final long[] VIBRATE_PATTERN = {200};
    public final Context appContext;
    public final SharedPreferences prefs;

    /**
     * @param context Контекст. Будет вызван getApplicationContext()
     */
    public SharedNotificationSettings(Context context) {
        prefs = context.getSharedPreferences("agents_notifications", Context.MODE_PRIVATE);
        // Stores getApplicationContext(), not the passed context itself.
        appContext = context.getApplicationContext();
    }
}
