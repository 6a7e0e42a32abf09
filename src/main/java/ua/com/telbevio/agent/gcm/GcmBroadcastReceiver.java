/*
 * Handles a push in a fixed order keyed by the agent id. It records the receive time under that
 * id, posts an auto-cancelling notification whose tap opens the agent's details, then sends the
 * local broadcast last. A push without an id is dropped before any of these steps.
 */
package ua.com.telbevio.agent.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import app.agent.SharedNotificationSettings;
import app.ui.text.StringUtils;
import app.util.AppContainer;

import ua.com.telbevio.R;

/**
 * Receives an agent's push ("agent_id" names the agent that found tickets): it posts the
 * notification that opens the agent's details, keeps the agent among the notified ones and tells
 * the running screens through the local AGENT_PUSH broadcast.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String agentId = intent.getStringExtra("agent_id");
        // With no agent id there is no stored time, no notification and no broadcast.
        if (agentId == null) {
            return;
        }
        SharedNotificationSettings settings = new SharedNotificationSettings(context);
        // commit writes synchronously, so the timestamp is already stored when the local broadcast
        // below reaches its listeners.
        settings.prefs.edit().putLong(agentId, System.currentTimeMillis()).commit();

        // The request code and the notification id come from the same agent id. Each agent
        // therefore gets its own PendingIntent, with FLAG_UPDATE_CURRENT refreshing only its
        // extras. A repeat push for the same agent replaces its notification instead of adding
        // another.
        PendingIntent details = PendingIntent.getActivity(context, StringUtils.toNotificationId(agentId),
                AppContainer.agentDetailsIntent(context, agentId), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.img_tab_agent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.txt_agent_push_text))
                .setVibrate(SharedNotificationSettings.VIBRATE_PATTERN)
                .setAutoCancel(true)
                .setContentIntent(details);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify("Bilet-Agent", StringUtils.toNotificationId(agentId), notification.build());

        // The local broadcast stays inside this process and carries the id under the AgentId
        // extra.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("ua.com.telbevio.agent.AGENT_PUSH").putExtra("AgentId", agentId));
    }
}
