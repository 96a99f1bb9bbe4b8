package at.caltenia.ptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.cloud.CloudPreferences;
import at.caltenia.predator.PredatorCloudData;
import cloudserver.CloudServer;

/**
 * Runs the cloud stand-in of stubs/ on the address of the app's static_url setting, and runs the
 * app's background tasks in line, their results once the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

    protected Application app;
    protected CloudServer server;
    private int port;
    private HttpServer otherCloud;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        port = Uri.parse(app.getString(R.string.static_url)).getPort();
        server = new CloudServer(port);
        server.start();
    }

    @After
    public void stopCloud() {
        server.stop();
        if (otherCloud != null) {
            otherCloud.stop(0);
        }
    }

    /**
     * Another server on the stand-in's address, answering every request with the handler.
     */
    protected void replaceCloud(HttpHandler handler) throws IOException {
        server.stop();
        otherCloud = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        otherCloud.createContext("/", handler);
        otherCloud.start();
    }

    /**
     * Holds the background tasks started from now on, for the test to run them later.
     */
    protected static List<Runnable> holdTasks() {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        return tasks;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The state after a login: static file fetched, user name and server id stored.
     */
    protected void chooseServer(String username) {
        new CloudConnector(app).updateStaticFile();
        CloudPreferences preferences = new CloudPreferences(app);
        preferences.setServerID("1");
        preferences.setUserName(username);
    }

    /**
     * A small picture where the camera would have put it.
     */
    protected File writePhoto(String filename) throws IOException {
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return photo;
    }

    /**
     * A sighting saved on the device as the app reads it back, from parseToJSON's form.
     */
    protected PredatorCloudData saveSighting(String json) throws JSONException {
        new CloudData(app).checkDefaultPredatorDataFile();
        CloudData cloudData = new CloudData(app);
        PredatorCloudData sighting = new PredatorCloudData(app);
        assertTrue(sighting.parseFromJSON(cloudData.getPredatorStaticCloudData(), new JSONObject(json)));
        cloudData.savePredator(sighting);
        return sighting;
    }

    /**
     * Answers the CloudLoginActivity that the activity started, filled in as a user does.
     */
    protected void answerLogin(Activity activity, String username, String password) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.cloud_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.cloud_login_password)).setText(password);
        login.findViewById(R.id.cloud_login_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        idle();
    }
}
