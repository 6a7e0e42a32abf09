/*
 * Talks to the agents server over HTTP query URIs and turns its JSON replies into Agent objects.
 * updateAgent and fetchList log a tag in the shared LOG, build a URI under
 * AgentInstallation.BASE_URI carrying the installation id and hash, and hand it to UriFetcher
 * through sendSingleRequest or sendListRequest. Those methods wrap the caller's callback in
 * SingleAgentCallback or AgentListCallback, which parse the string body with a Gson from
 * createGson and copy LOG and the raw body into ACRA custom data, so error reports show recent
 * requests. A null caller callback becomes EmptyCallback, so the request still runs but its result
 * is dropped.
 */
package app.agent;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;

import app.network.UriFetcher;
import app.report.LogBuffer;
import app.settings.PreferencesSettings;
import app.time.DateParseException;
import app.time.DateUtils;
import app.ui.text.date.ParcelableDate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import ua.com.telbevio.agent.AgentImpl;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.app.TelbevioApplication;

public class AgentApi implements AgentRepository {

    /**
     * The captured generic type lets Gson pick AgentListJsonAdapter for List<Agent> instead of its
     * default collection handling.
     */
    public static final Type AGENT_LIST_TYPE = new TypeToken<List<Agent>>() {
    }.getType();
    public static final LogBuffer LOG = new LogBuffer(20);
    /**
     * Maps an agent to its id, so a list can be logged as its ids through Collections2.transform.
     */
    public static final Function<Agent, String> ID_KEY_EXTRACTOR = new Function<Agent, String>() {
        @Override
        public String apply(Agent agent) {
            return agent.getId();
        }
    };
    public final UriFetcher client;

    public AgentApi(UriFetcher client) {
        this.client = client;
    }

    /**
     * Builds a new Gson on every call. Both Boolean and boolean are registered because Gson looks
     * adapters up by exact type. Agent maps to AgentImpl, the list type reads an agents array, and
     * dates use yyyy-MM-dd HH:mm:ss.
     */
    public static Gson createGson() {
        GsonBuilder gson = new GsonBuilder();

        gson.registerTypeAdapter(ParcelableDate.class, new DateTimeJsonAdapter());
        gson.registerTypeAdapter(Agent.class, new AgentJsonAdapter());
        gson.registerTypeAdapter(AGENT_LIST_TYPE, new AgentListJsonAdapter());
        gson.registerTypeAdapter(Boolean.class, new BooleanJsonAdapter());
        gson.registerTypeAdapter(boolean.class, new BooleanJsonAdapter());

        return gson.create();
    }

    @Override
    public void updateAgent(String id, AgentQuery agentQuery, FutureCallback<Agent> callback) {
        String query = "update " + id + " with " + agentQuery;
        // The tag, e.g. update #42 for id 42, prefixes the success or failure entries that the
        // callback adds to LOG.
        String tag = "update #" + id;

        LOG.logMessage(tag, "");
        // Here the server is always asked to run the updated agent at once, by passing true for
        // is_run_immediately.
        sendSingleRequest(buildUpdateUri(id, agentQuery, true), callback, tag);
    }

    @Override
    public void fetchList(FutureCallback<List<Agent>> callback) {
        LOG.logMessage("list", "");

        sendListRequest(buildUrl("list")
                        .appendQueryParameter("phone_id", AgentInstallation.getInstallationId())
                        .appendQueryParameter("hash", AgentInstallation.getHash())
                        .build(),
                callback, "list");
    }

    /**
     * Adds the action plus .php as a path segment under the base URI, e.g. list gives
     * .../list.php, and returns the builder so callers can append query parameters.
     */
    public final Uri.Builder buildUrl(String action) {
        Uri.Builder builder = AgentInstallation.BASE_URI.buildUpon();
        builder.appendPath(action + ".php");
        return builder;
    }


    public final void sendListRequest(Uri uri, FutureCallback<List<Agent>> callback, String tag) {
        String query = "list request - " + uri;

        client.load(uri, (callback == null) ? new EmptyCallback() : new AgentListCallback(callback, tag));
    }

    /**
     * Each query field becomes one parameter. Dates use yyyy-MM-dd HH:mm, and flags go through
     * booleanToString as 1 or 0. Null trains, exclude_trains and email are sent as empty values,
     * so those parameters are always present. phone_os is fixed at 1, and lang comes from the
     * language code in the app's PreferencesSettings.
     */
    public final Uri buildUpdateUri(String id, AgentQuery agentQuery, boolean isRunImmediately) {
        Uri.Builder uri = buildUrl("update")
                .appendQueryParameter("from", agentQuery.from)
                .appendQueryParameter("from_name", agentQuery.fromName)
                .appendQueryParameter("to", agentQuery.to)
                .appendQueryParameter("to_name", agentQuery.toName)
                .appendQueryParameter("date", DateUtils.formatOrEmpty(agentQuery.date, "yyyy-MM-dd HH:mm"))
                .appendQueryParameter("date_by", DateUtils.formatOrEmpty(agentQuery.dateBy, "yyyy-MM-dd HH:mm"))
                .appendQueryParameter("class_first", booleanToString(agentQuery.class1))
                .appendQueryParameter("class_second", booleanToString(agentQuery.class2))
                .appendQueryParameter("class_third", booleanToString(agentQuery.class3))
                .appendQueryParameter("class_reserved", booleanToString(agentQuery.classReserved))
                .appendQueryParameter("class_non_reserved", booleanToString(agentQuery.classNonReserved))
                .appendQueryParameter("count", String.valueOf(agentQuery.count))
                .appendQueryParameter("train", agentQuery.trains != null ? agentQuery.trains : "")
                .appendQueryParameter("exclude_trains",
                        agentQuery.excludeTrains != null ? agentQuery.excludeTrains : "")
                .appendQueryParameter("is_include_hyundai", booleanToString(agentQuery.includeHyundai))
                .appendQueryParameter("is_run_immediately", booleanToString(isRunImmediately))
                .appendQueryParameter("device_token", agentQuery.deviceToken)
                .appendQueryParameter("email", agentQuery.email != null ? agentQuery.email : "")
                .appendQueryParameter("phone_os", "1")
                .appendQueryParameter("phone_id", AgentInstallation.getInstallationId())
                .appendQueryParameter("lang", ((PreferencesSettings) TelbevioApplication.getConfig()).language.languageCode)
                .appendQueryParameter("hash", AgentInstallation.getHash());

        // With a null id, the same parameters are sent without an id parameter.
        if (id != null) {
            uri.appendQueryParameter("id", id);
        }

        return uri.build();
    }


    public final void sendSingleRequest(Uri uri, FutureCallback<Agent> callback, String tag) {
        String query = "single request - " + uri;

        client.load(uri, (callback == null) ? new EmptyCallback() : new SingleAgentCallback(callback, tag));
    }

    /**
     * Encodes true as 1 and false as 0, the same numeric form that BooleanJsonAdapter reads and
     * writes.
     */
    public final String booleanToString(boolean b) {
        return (b ? "1" : "0");
    }

    /**
     * Reads and writes dates as yyyy-MM-dd HH:mm:ss strings. An all-zero date, or a string that
     * fails to parse, yields null instead of failing the whole response, and a null date
     * serializes to null.
     */
    static class DateTimeJsonAdapter implements JsonSerializer, JsonDeserializer
    {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String str = json.getAsString();

            if (str.equals("0000-00-00 00:00:00")) {
                return null;
            } else {
                try {
                    Date date = DateUtils.parse(str, "yyyy-MM-dd HH:mm:ss");
                    return ParcelableDate.fromDate(date);
                } catch (DateParseException e) {
                    return null;
                }
            }
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            ParcelableDate date = (ParcelableDate) src;
            return (date == null) ? null : new JsonPrimitive(DateUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Agent is an interface, so its values are read as AgentImpl. Asking the context for
     * AgentImpl.class rather than Agent.class keeps this adapter from calling itself.
     */
    static class AgentJsonAdapter implements JsonDeserializer
    {
        @Override
        public AgentImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return context.deserialize(json, AgentImpl.class);
        }
    }

    /**
     * Only the integer 1 reads as true; 0 or any other number reads as false. Writing emits 1 or
     * 0.
     */
    static class BooleanJsonAdapter implements JsonSerializer, JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return json.getAsInt() == 1;
        }

        @Override
        public JsonElement serialize(Object o, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(((Boolean) o) ? 1 : 0);
        }
    }

    /**
     * Expects an object with an agents array; e.g. {agents: [a, b]} gives a two-item list, with
     * each item going through AgentJsonAdapter. Without that member, array is null and size()
     * throws, which the list callback reports through onFailure.
     */
    static class AgentListJsonAdapter implements JsonDeserializer {
        @SuppressWarnings("unchecked")
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            JsonArray array = object.getAsJsonArray("agents");

            List<Agent> agents = Lists.newArrayListWithCapacity(array.size());
            for (JsonElement agent : array) {
                agents.add(context.<Agent>deserialize(agent, Agent.class));
            }

            return agents;
        }
    }


    /**
     * Used when the caller passes no callback; both outcomes are ignored.
     */
    static class EmptyCallback implements FutureCallback {

        @Override
        public void onSuccess(Object body) {
        }

        @Override
        public void onFailure(Throwable t) {

        }
    }

    static class AgentListCallback implements FutureCallback {
        public final FutureCallback<List<Agent>> callback;
        public final String tag;

        public AgentListCallback(FutureCallback<List<Agent>> callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void onSuccess(Object body) {
            // The raw body is stored before parsing and removed only after parsing succeeds, so a
            // parse failure leaves it in ACRA's custom data. Because callback.onSuccess sits
            // inside the try, an exception thrown by the caller's own handler also reaches
            // callback.onFailure.
            try {
                ACRA.getErrorReporter().putCustomData("debug.lastAgentResponse", (String) body);
                List<Agent> agents = createGson().fromJson((String) body, AGENT_LIST_TYPE);
                ACRA.getErrorReporter().removeCustomData("debug.lastAgentResponse");
                LOG.logMessage(tag + " sucess", Collections2.transform(agents, ID_KEY_EXTRACTOR).toString());
                ACRA.getErrorReporter().putCustomData("debug.agentsLog", LOG.toString());

                callback.onSuccess(agents);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Records the failure in LOG and refreshes the ACRA copy before passing the same
            // throwable on.
            LOG.logMessage(tag + " failure", t.toString());
            ACRA.getErrorReporter().putCustomData("debug.agentsLog", LOG.toString());
            callback.onFailure(t);
        }
    }

    static class SingleAgentCallback implements FutureCallback {
        public final FutureCallback<Agent> callback;
        public final String tag;

        public SingleAgentCallback(FutureCallback<Agent> c, String tag) {
            this.callback = c;
            this.tag = tag;
        }

        @Override
        public void onSuccess(Object body) {
            // Follows the same steps as AgentListCallback, but for one Agent. If Gson yields null,
            // getId throws and the caller gets onFailure instead.
            try {
                ACRA.getErrorReporter().putCustomData("debug.lastAgentResponse", (String) body);
                Agent agent = createGson().fromJson((String) body, Agent.class);
                ACRA.getErrorReporter().removeCustomData("debug.lastAgentResponse");
                LOG.logMessage(tag + " sucess", agent.getId());
                ACRA.getErrorReporter().putCustomData("debug.agentsLog", LOG.toString());

                callback.onSuccess(agent);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            LOG.logMessage(tag + " failure", t.toString());
            ACRA.getErrorReporter().putCustomData("debug.agentsLog", LOG.toString());
            callback.onFailure(t);
        }
    }

}
