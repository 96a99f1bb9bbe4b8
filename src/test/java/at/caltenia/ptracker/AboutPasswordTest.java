/*
 * Drives the drawer's about entry and the change-password screen with Robolectric against the
 * CloudServer started by CloudTestBase. about() fires the menu action; the first test follows the
 * intent it starts into WebViewInfoActivity, and the second rewrites the static data file before
 * firing it. send() fills the three password fields, clicks send, idles the main looper and
 * returns the newest dialog's text, which the password tests compare with string resources or with
 * the server's message.
 */
package at.caltenia.ptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.cloud.CloudPreferences;

public class AboutPasswordTest extends CloudTestBase {

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Fires the about entry as a drawer tap would, without opening the drawer.
     */
    private static void about(PredatorActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_predator_about, 0);
    }

    @Test
    public void aboutLinkOfTheStaticFileOpensInTheWebView() {
        PredatorActivity main = Robolectric.buildActivity(PredatorActivity.class).setup().get();
        about(main);

        // The about entry starts the web view screen with the page address as the "url" extra.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(server.getBaseUrl() + "static/about.html", page.getStringExtra("url"));
        WebViewInfoActivity info = Robolectric.buildActivity(WebViewInfoActivity.class, page).setup().get();
        WebView webView = info.findViewById(R.id.activity_web_view_info_web_view);
        assertEquals(server.getBaseUrl() + "static/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void staticFileWithoutAboutLinkShowsTheError() throws Exception {
        PredatorActivity main = Robolectric.buildActivity(PredatorActivity.class).setup().get();
        // The activity is already set up, so the static file it fetched is overwritten with one
        // holding an empty server list and no about link.
        FileOutputStream out = new FileOutputStream(new CloudData(app).getStaticDataPath());
        out.write("{\"servers\": []}".getBytes("UTF-8"));
        out.close();
        about(main);

        assertEquals(main.getString(R.string.error_no_about_link), latestDialogMessage());
    }

    /**
     * Background tasks run inline, but their results are posted to the main looper, so idle() is
     * needed before the dialog can be read.
     */
    private static String send(PredatorChangePasswordActivity activity, String old, String changed, String repeated) {
        ((TextView) activity.findViewById(R.id.activity_change_password_old_password)).setText(old);
        ((TextView) activity.findViewById(R.id.activity_change_password_new_password)).setText(changed);
        ((TextView) activity.findViewById(R.id.activity_change_password_new_password_repeat)).setText(repeated);
        activity.findViewById(R.id.activity_change_password_send_button).performClick();
        idle();
        return latestDialogMessage();
    }

    @Test
    public void fieldChecksComeBeforeTheCloud() {
        PredatorChangePasswordActivity activity = Robolectric.buildActivity(PredatorChangePasswordActivity.class).setup().get();

        // Each call breaks one rule while keeping the earlier ones, so the expected messages pin
        // the order of checks: empty old, empty new, empty repeat, mismatched repeat, old equal to
        // new, then no user name.
        assertEquals(activity.getString(R.string.password_change_error_input_old), send(activity, "", "neu", "neu"));
        assertEquals(activity.getString(R.string.password_change_error_input_new), send(activity, "alt", "", "neu"));
        assertEquals(activity.getString(R.string.password_change_error_input_repeat), send(activity, "alt", "neu", ""));
        assertEquals(activity.getString(R.string.password_change_error_input_match), send(activity, "alt", "neu", "neu2"));
        assertEquals(activity.getString(R.string.password_change_error_input_old_new_match), send(activity, "alt", "alt", "alt"));
        // chooseServer was not called, so no user name is stored and the check fails before any
        // request.
        assertEquals(activity.getString(R.string.password_change_error_no_username), send(activity, "alt", "neu", "neu"));
    }

    @Test
    public void passwordChangesInTheCloudAndAWrongOldOneShowsTheServersMessage() {
        chooseServer("forster");
        PredatorChangePasswordActivity activity = Robolectric.buildActivity(PredatorChangePasswordActivity.class).setup().get();

        // The wrong old password is rejected with the server's own text; trim() allows surrounding
        // whitespace.
        assertEquals("Das alte Passwort ist nicht korrekt.", send(activity, "falsch", "neu2027", "neu2027").trim());

        assertEquals(activity.getString(R.string.password_change_success), send(activity, "wald2026", "neu2027", "neu2027"));
        // A successful change clears the old-password field.
        assertEquals("", ((TextView) activity.findViewById(R.id.activity_change_password_old_password)).getText().toString());
        CloudConnector connector = new CloudConnector(app);
        // The stored user name is "forster", so the old password now gets 401 and the new one logs
        // in.
        assertEquals(401, connector.login(new CloudPreferences(app).getUserName(), "wald2026").getStatusCode());
        assertFalse(connector.login("forster", "neu2027").isError());
    }
}
