package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import app.agent.AgentDao;
import app.booking2.ApiError;
import app.booking2.CoachClass;
import app.booking2.Coach;
import app.booking2.Station;
import app.booking2.Train;
import app.locale.Language;
import app.passenger.PassengerDatabase;
import app.settings.AppSettings;
import app.settings.PreferencesEditor;
import app.settings.PreferencesSettings;
import h.a.a.seatmap.SeatMap;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentImpl;
import ua.com.telbevio.app.TelbevioApplication;

/** The bundled resources, assets and database the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BundledDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        String[] layouts = new java.io.File("src/main/res/layout").list();
        assertTrue(layouts.length > 40);
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
        }
    }

    @Test
    public void bundledAssetsDescribeErrorsAndSeatMaps() throws Exception {
        assertEquals(context.getString(R.string.err_no_tickets_available),
                AppContainer.errorText(context, Collections.singleton(new ApiError("1", "0", null, "x"))).toString());
        assertEquals(context.getString(R.string.err_unknown),
                AppContainer.errorText(context, Collections.singleton(new ApiError("77", "5", null, "x"))).toString());

        PreferencesEditor editor = new PreferencesEditor((PreferencesSettings) AppSettings.getInstance().settings);
        editor.putLanguage(Language.ENGLISH);
        editor.save();
        Train train = new Train("091K", new Station(2200000), new Station(2218999));
        String scheme = AppContainer.resolveRule(context, null, train, new Coach(1, 5), CoachClass.THIRD, 1);
        assertEquals("platzkart", scheme);
        SeatMap map = AppContainer.loadScheme(context, null, scheme);
        assertEquals(54, map.seatsById.size());
        assertEquals("mdpi/platzkart", map.image.fileName);
        assertNotNull(context.getAssets().open("cars/" + map.image.pngName));
    }

    @Test
    public void databaseKeepsPassengersAndAgents() throws Exception {
        android.database.sqlite.SQLiteDatabase passengers = PassengerDatabase.getInstance(context).getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("first_name", "Ivan");
        values.put("last_name", "Kovalenko");
        passengers.insert("passengers", null, values);
        android.database.Cursor cursor = passengers.query("passengers", null, "last_name = ?", new String[] {"Kovalenko"}, null, null, null);
        assertEquals(1, cursor.getCount());

        AgentImpl agent = new AgentImpl();
        agent.id = "42";
        AgentDao agents = new AgentDao(TelbevioApplication.databaseHelper);
        agents.getDao().create(agent);
        assertEquals("42", agents.getAll().get(0).getId());
    }
}
