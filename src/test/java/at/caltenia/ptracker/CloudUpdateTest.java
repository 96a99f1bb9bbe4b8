/*
 * Checks how CloudConnector and CloudData get the static and predator files, fall back to the
 * default file when no server is chosen, and keep the last static file when a download is cut off.
 * It also covers fetching news and reading status codes and server messages from CloudResponse.
 * Each test starts a fresh CloudServer from CloudTestBase, and chooseServer produces the state of
 * a logged-in user where one is needed.
 */
package at.caltenia.ptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.cloud.CloudResponse;
import at.caltenia.predator.PredatorStaticCloudData;

public class CloudUpdateTest extends CloudTestBase {

    @Test
    public void mainScreenFetchesStaticAndPredatorFileOfChosenServer() {
        // Fetches the static file and stores server id "1" and the user name, so the main screen
        // has a server to load from.
        chooseServer("forster");
        Robolectric.buildActivity(PredatorActivity.class).setup();

        CloudConnector connector = new CloudConnector(app);
        // The base URL comes from the fetched static file and points at the running CloudServer.
        assertEquals(server.getBaseUrl(), connector.getBaseUrl());
        PredatorStaticCloudData data = connector.getCloudData().getPredatorStaticCloudData();
        // Gänsesäger and Schwimmend are only in the cloud's file, not in the app's default one
        assertEquals("Gänsesäger", data.getPredatorForDBID(4).getName());
        assertEquals("Schwimmend", data.getPredatorActivityForDBID(4).getName());
        assertEquals("Revier Ost", data.getDistrictForDBID(3).getName());
        assertEquals("Altarm", data.getWaterForDBID(4).getName());
    }

    @Test
    public void withoutServerTheDefaultFileServesAndWithoutAnyFileTheMenuRefuses() {
        // No server was chosen, so the predator data comes only from the app's default file, which
        // has id 1 but no id 4.
        PredatorActivity main = Robolectric.buildActivity(PredatorActivity.class).setup().get();
        PredatorStaticCloudData data = new CloudData(app).getPredatorStaticCloudData();
        assertEquals("Fischotter", data.getPredatorForDBID(1).getName());
        assertNull(data.getPredatorForDBID(4));

        // With the predator file deleted, the new-sighting entry shows an error dialog and starts
        // no activity.
        assertTrue(new File(new CloudData(app).getPredatorDataPath()).delete());
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_newPredator, 0);
        assertEquals(main.getString(R.string.error_no_cloud_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void downloadCutOffKeepsTheLastStaticFile() throws Exception {
        chooseServer("forster");
        String baseUrl = server.getBaseUrl();
        // Declares a chunked 200 reply, sends only the start of a JSON object and then throws, so
        // the client sees a cut connection.
        replaceCloud(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"servers\"".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        CloudConnector connector = new CloudConnector(app);
        connector.updateStaticFile();
        // The failed download leaves the earlier static file in place, and the base URL does not
        // change.
        assertEquals(baseUrl, connector.getBaseUrl());
    }

    @Test
    public void newsOfAChannelComeFromTheServer() throws Exception {
        chooseServer("forster");
        // The "praedatoren" channel returns two items, and the unknown "none" channel returns an
        // empty array instead of an error.
        CloudResponse news = new CloudConnector(app).fetchNewsForChannel("client-1", "praedatoren");
        assertFalse(news.isError());
        JSONArray items = new JSONArray(news.getData());
        assertEquals(2, items.length());
        assertEquals("Neue Meldesaison", items.getJSONObject(0).getString("title"));
        assertEquals(0, new JSONArray(new CloudConnector(app).fetchNewsForChannel("client-1", "none").getData()).length());
    }

    @Test
    public void responsesReadStatusAndServerMessage() {
        CloudConnector connector = new CloudConnector(app);
        // no server chosen yet: no HTTP response
        CloudResponse offline = connector.login("forster", "wald2026");
        // Without a chosen server no HTTP reply arrives, so the status is -1 and the error text is
        // set.
        assertEquals(-1, offline.getStatusCode());
        assertTrue(offline.isError());
        assertNotNull(offline.getError());

        chooseServer("forster");
        CloudResponse denied = connector.login("forster", "falsch");
        // A wrong password counts as denied authorization, not as a bad request.
        assertTrue(denied.isErrorAuthorizationDenied());
        assertFalse(denied.isErrorBadRequest());

        // A wrong old password in a password change gives a bad request that carries the server's
        // message.
        CloudResponse badRequest = connector.changePassword("forster", "falsch", "neu");
        assertTrue(badRequest.isErrorBadRequest());
        assertEquals("Das alte Passwort ist nicht korrekt.", badRequest.getError().trim());

        // After a real login, loginCheck also succeeds.
        assertFalse(connector.login("forster", "wald2026").isError());
        assertFalse(connector.loginCheck().isError());
    }
}
