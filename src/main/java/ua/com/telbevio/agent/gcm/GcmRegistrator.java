package ua.com.telbevio.agent.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ua.com.telbevio.agent.AgentsBackgroundService;

/**
 * Keeps this device's push registration id; when it changes, the agents get the new device token.
 */
public class GcmRegistrator {
    public static final String SENDER_ID = "telbevio-agents";

    public final Context context;
    public final SharedPreferences prefs;

    public GcmRegistrator(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    /** The stored registration id, empty when there is none. */
    public String getRegistrationId() {
        return prefs.getString("registration_id", "");
    }

    /** Gets or refreshes the registration id in the background. */
    public void register() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    if (!id.equals(getRegistrationId())) {
                        prefs.edit().putString("registration_id", id).commit();
                        Intent update = new Intent(context, AgentsBackgroundService.class)
                                .setAction(AgentsBackgroundService.ACTION_UPDATE_DEVICE_TOKEN)
                                .putExtra(AgentsBackgroundService.PARAM_DEVICE_TOKEN, id);
                        context.startService(update);
                    }
                } catch (Exception e) {
                    // Registration is tried again on the next start.
                }
            }
        });
    }
}
