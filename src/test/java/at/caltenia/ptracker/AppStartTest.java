/*
 * Follows start-up from the splash screen: the splash starts PredatorActivity, which is then built
 * from that same intent and must show the info header and offer the new-sighting drawer entry.
 */
package at.caltenia.ptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends CloudTestBase {

    @Test
    public void splashOpensMainScreenWithDrawerAndInfo() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PredatorActivity.class.getName(), next.getComponent().getClassName());

        PredatorActivity main = Robolectric.buildActivity(PredatorActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.predator_menu_info_header),
                ((TextView) main.findViewById(R.id.info_text_header)).getText().toString());
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertNotNull(drawer.getMenu().findItem(R.id.nav_newPredator));
    }
}
