/*
 * An IntentService that handles two actions on its worker thread. The first fetches the agent list
 * and pushes a new device token to every agent still searching. The second deletes agents on the
 * server and in the local database. Failures are retried through AlarmManager: a token update
 * after 60 seconds, and a failed delete after 10 seconds for that single id. Network access goes
 * through a blocking UrlFetcher, and the callbacks are inner classes that share the service's
 * AgentApi and AgentDao.
 */
package ua.com.telbevio.agent;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;

import app.agent.Agent;
import app.agent.AgentApi;
import app.agent.AgentDao;
import app.agent.AgentInstallation;
import app.agent.AgentStatusHolder;
import app.network.HttpClientWrapper;
import app.network.UriFetcher;
import app.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.telbevio.app.TelbevioApplication;

public class AgentsBackgroundService extends IntentService {

    /**
     * Loads synchronously and calls the callback on the calling thread before returning. An
     * IOException goes to onFailure, and the connection is closed on every path.
     */
    private static class UrlFetcher implements UriFetcher {
        public void load(final Uri uri, final FutureCallback<String> callback) {
            final HttpClientWrapper httpClient = new HttpClientWrapper(15000);
            try {
                final InputStream in = httpClient.openStream(uri);
                // The whole body is read; the bytes are decoded with the platform default charset.
                final byte[] buffer = IoUtils.readBytes(in);
                final String bytes = new String(buffer);
                callback.onSuccess(bytes);
            } catch (final IOException e) {
                callback.onFailure(e);
            } finally {
                httpClient.disconnect();
            }
        }
    }

    /**
     * Update search device token agent
     */
    class DeviceTokenCallback implements FutureCallback<List<Agent>> {

        public final String deviceToken;

        public DeviceTokenCallback(final String deviceToken) {
            this.deviceToken = deviceToken;
        }

        /**
         * The cast assumes every agent's status is an AgentStatusImpl. Only agents in the
         * SEARCHING state are considered, and each one whose token differs is updated remotely and
         * then saved locally.
         */
        public void onSuccess(final List<Agent> agents) {
            for (final Agent agent : agents) {
                final AgentImpl.AgentStatusImpl status = (AgentImpl.AgentStatusImpl) agent.getStatus();
                if (status.getState() != AgentStatusHolder.AgentStatus.SEARCHING) continue;
                final AgentQuery query = agent.getQuery();
                final String currentToken = query.getDeviceToken();
                // This is a null-safe comparison. A null new token matching a null current token
                // changes nothing, while a null new token with a current token of "abc" clears it.
                if (deviceToken == null ? currentToken != null : !deviceToken.equals(currentToken)) {
                    query.setDeviceToken(deviceToken);
                    agentRequester.updateAgent(agent.getId(), query, null);
                    agentDao.update(agent);
                }
            }
        }

        public void onFailure(final Throwable e) {
            // The whole list fetch is retried later with the same token, so agents that were
            // already updated are skipped on the next pass.
            AgentsBackgroundService.rescheduleUpdate(AgentsBackgroundService.this, deviceToken);
        }
    }

    class DeleteCallback implements FutureCallback<List<Agent>> {

        public final String agentId;

        public DeleteCallback(String agentId) {
            this.agentId = agentId;
        }

        /**
         * Nothing to do here, because onHandleIntent has already removed the local row.
         */
        @Override
        public void onSuccess(List<Agent> obj) {
        }

        @Override
        public void onFailure(Throwable e) {
            // Reschedules only this agent as a one-element list, so its alarm request code is the
            // hash of that list.
            AgentsBackgroundService.rescheduleDeleteAgents(AgentsBackgroundService.this, Lists.newArrayList(agentId));
        }

    }

    public static final String ACTION_UPDATE_DEVICE_TOKEN = "ua.com.telbevio.agent.AGENT_UPDATE_DEVICE_TOKEN";

    public static final String PARAM_DEVICE_TOKEN = "DeviceToken";

    private static final String ACTION_DELETE_AGENTS = "ua.com.telbevio.agent.ACTION_AGENT_BATCH_DELETE";

    private static final String PARAM_AGENT_IDS = "AgentIds";

    private static void rescheduleDeleteAgents(final Context context, final ArrayList<String> agentIds) {
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(ACTION_DELETE_AGENTS);
        intent.setClass(context, AgentsBackgroundService.class);
        intent.putExtra(PARAM_AGENT_IDS, agentIds);
        // The request code comes from the ids, so each failed delete keeps its own retry; only a
        // retry of the same ids replaces a pending one.
        final PendingIntent pending = PendingIntent.getService(context, agentIds.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The retry fires 10 seconds after now on the elapsed-realtime clock.
        final long when = SystemClock.elapsedRealtime() + 10000;
        // ELAPSED_REALTIME does not wake the device, so the retry may run later than scheduled if
        // the device is asleep.
        alarm.set(AlarmManager.ELAPSED_REALTIME, when, pending);
    }

    private static void rescheduleUpdate(final Context context, final String deviceToken) {
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(ACTION_UPDATE_DEVICE_TOKEN);
        intent.setClass(context, AgentsBackgroundService.class);
        intent.putExtra(PARAM_DEVICE_TOKEN, deviceToken);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT means a newer retry replaces the
        // extras of a pending one, so only the latest token is retried.
        final PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final long when = SystemClock.elapsedRealtime() + 60 * 1000;
        alarm.set(AlarmManager.ELAPSED_REALTIME, when, pending);
    }

    public final AgentApi agentRequester;

    public final AgentDao agentDao;

    public AgentsBackgroundService() {
        super("AgentsBgSvc");
        this.agentRequester = new AgentApi(new UrlFetcher());
        // TelbevioApplication.databaseHelper must already be set when the system creates this
        // service.
        this.agentDao = new AgentDao(TelbevioApplication.databaseHelper);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        if (action.equals(ACTION_UPDATE_DEVICE_TOKEN)) {
            final String deviceToken = intent.getStringExtra(PARAM_DEVICE_TOKEN);
            agentRequester.fetchList(new DeviceTokenCallback(deviceToken));
        } else if (action.equals(ACTION_DELETE_AGENTS)) {
            // The intent must carry the id list, because a missing extra gives null here.
            for (final String id : intent.getStringArrayListExtra(PARAM_AGENT_IDS)) {
                final DeleteCallback callback = new DeleteCallback(id);
                final String requestKey = "delete #" + id;
                // The same request key is passed to sendListRequest, which lets the log entries
                // for one delete be matched up.
                AgentApi.LOG.logMessage(requestKey, "");
                // The delete URL carries the agent id together with the installation id and hash
                // from AgentInstallation.
                agentRequester.sendListRequest(agentRequester.buildUrl("delete").appendQueryParameter("id", id)
                        .appendQueryParameter("phone_id", AgentInstallation.getInstallationId())
                        .appendQueryParameter("hash", AgentInstallation.getHash()).build(), callback, requestKey);
                // The local row is removed whatever the outcome of the remote request. A retry
                // through DeleteCallback runs this loop again, including this delete.
                agentDao.getDao().deleteById(id);
            }
        }
    }
}
