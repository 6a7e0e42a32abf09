package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;


import app.agent.Agent;
import app.agent.AgentApi;
import app.booking2.Station;
import app.locale.Language;
import app.network.HttpUriFetcher;
import app.ui.text.date.ParcelableDate;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;
import ua.com.telbevio.agent.AgentQuery;

/** An agent made through the app's AgentApi is run on the server at once. */
@RunWith(RobolectricTestRunner.class)
public class AgentsJobTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        ReplacementServer.start();
    }

    @Test
    public void createdAgentIsRunAtOnce() throws Exception {
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        AgentQuery query = new AgentQuery();
        query.setDepartureStation(new Station(2200000));
        query.setArrivalStation(new Station(2218999));
        query.setDate(new ParcelableDate(System.currentTimeMillis() + 3 * 86400000L));
        query.setCount(2);
        final AtomicReference<Agent> created = new AtomicReference<>();
        new AgentApi(new HttpUriFetcher()).updateAgent(null, query, new FutureCallback<Agent>() {
            @Override
            public void onSuccess(Agent agent) {
                created.set(agent);
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        AccountJobTest.await(created::get);
        assertEquals(app.agent.AgentStatusHolder.AgentStatus.FOUND, created.get().getStatus().getState());
    }
}
