/*
 * Runs real bundled assets through AppContainer. It maps two error-code pairs to their texts. It
 * then resolves a train coach to its scheme name, loads that scheme, and checks that the image it
 * names exists in the assets.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.booking2.ApiError;
import app.booking2.CoachClass;
import app.booking2.Coach;
import app.booking2.Station;
import app.booking2.Train;
import app.locale.Language;
import app.settings.AppSettings;
import app.settings.PreferencesEditor;
import app.settings.PreferencesSettings;
import app.seatmap.SeatMap;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.telbevio.R;

/** The bundled error texts and seat maps the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BundledDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bundledAssetsDescribeErrorsAndSeatMaps() throws Exception {
        // Code 1 with sub-code 0 must give the no-tickets text; the pair 77/5 is not matched and
        // falls back to the generic unknown-error text.
        assertEquals(context.getString(R.string.err_no_tickets_available),
                AppContainer.errorText(context, Collections.singleton(new ApiError("1", "0", null, "x"))).toString());
        assertEquals(context.getString(R.string.err_unknown),
                AppContainer.errorText(context, Collections.singleton(new ApiError("77", "5", null, "x"))).toString());

        // The saved language is fixed to English first, so the lookups below run with a known
        // language.
        PreferencesEditor editor = new PreferencesEditor((PreferencesSettings) AppSettings.getInstance().settings);
        editor.putLanguage(Language.ENGLISH);
        editor.save();
        Train train = new Train("091K", new Station(2200000), new Station(2218999));
        // A third-class coach on this train must resolve to the platzkart scheme.
        String scheme = AppContainer.resolveRule(context, null, train, new Coach(1, 5), CoachClass.THIRD, 1);
        assertEquals("platzkart", scheme);
        SeatMap map = AppContainer.loadScheme(context, null, scheme);
        // The loaded map must hold 54 seats and name its image by density folder and scheme.
        assertEquals(54, map.seatsById.size());
        assertEquals("mdpi/platzkart", map.image.fileName);
        // AssetManager.open throws when the file is missing, so this fails if the scheme names a
        // png that isn't bundled.
        assertNotNull(context.getAssets().open("cars/" + map.image.pngName));
    }
}
