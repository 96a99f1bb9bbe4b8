/*
 * Covers uploading saved sightings and photos to the CloudServer, listing them in the archive, and
 * what failures or early exits leave on the device. Sightings are stored with saveSighting, each
 * screen is built with Robolectric and its login request is answered by answerLogin. The results
 * are read back from the server's recorded sightings and images, from CloudData's remaining
 * predators and from the photo files. Background tasks run inline unless holdTasks collects them,
 * and their results arrive only after the main looper idles.
 */
package at.caltenia.ptracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.predator.PredatorCloudData;

public class CloudSendArchiveTest extends CloudTestBase {

    @Test
    public void selectedSightingsAndPhotoReachTheCloudAndLeaveTheDevice() throws Exception {
        // The bytes are read first because a successful upload deletes the photo, as the last
        // check shows.
        File photo = writePhoto("IMG_1.jpg");
        byte[] photoBytes = Files.readAllBytes(photo.toPath());
        // Storage ids 100, 200 and 300; only the first sighting names the photo, and the third has
        // no overall count.
        saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"1\", \"overallCount\": \"2\", \"images\": [\"IMG_1.jpg\"]}");
        saveSighting("{\"timestamp\": \"200\", \"storageid\": \"200\", \"predator\": \"2\", \"overallCount\": \"1\"}");
        saveSighting("{\"timestamp\": \"300\", \"storageid\": \"300\", \"predator\": \"3\"}");

        PredatorActivity main = Robolectric.buildActivity(PredatorActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sendPredator, 0);
        // Lets the send list's loaded data reach the main thread before it is counted.
        idle();
        ListView list = main.findViewById(R.id.sightings_send_cloud_list);
        // the sighting without overall count is not offered
        assertEquals(2, list.getCount());
        // Selects both offered rows, positions 0 and 1, which are the sightings with storage ids
        // 100 and 200.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        main.findViewById(R.id.sightings_send_cloud_button).performClick();
        // The send button asks for confirmation; confirming starts the sending screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        PredatorCloudSendSightingsActivity sending = Robolectric.buildActivity(PredatorCloudSendSightingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Uploading starts only after the login screen returns.
        answerLogin(sending, "forster", "wald2026");

        // The server keeps sightings in arrival order, so predator "1" comes before "2"; the photo
        // is looked up by the sightingid the server assigned.
        List<JSONObject> sent = server.getSightings("forster");
        assertEquals(2, sent.size());
        assertEquals("1", sent.get(0).getString("predator"));
        assertArrayEquals(photoBytes, server.getImages(sent.get(0).getString("sightingid")).get(0));
        assertEquals("2", sent.get(1).getString("predator"));
        assertEquals(sending.getString(R.string.info_success_sighting_upload),
                ((TextView) sending.findViewById(R.id.upload_sighting_status_textview_1)).getText().toString());

        // Only uploaded sightings are removed: the one with storage id 300 stays, and the uploaded
        // photo file is gone.
        List<PredatorCloudData> left = new CloudData(app).getPredators();
        assertEquals(1, left.size());
        assertEquals(300L, (long) left.get(0).getStorageid());
        assertFalse(photo.exists());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheSightings() throws Exception {
        chooseServer("forster");
        saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"1\", \"overallCount\": \"2\"}");
        // The sending screen reads the storage ids to send from this extra; 100 matches the saved
        // sighting.
        Intent intent = new Intent(app, PredatorCloudSendSightingsActivity.class)
                .putExtra("storageids", new ArrayList<>(Arrays.asList(100)));
        PredatorCloudSendSightingsActivity sending = Robolectric.buildActivity(PredatorCloudSendSightingsActivity.class, intent).setup().get();
        // answerLogin requires the login screen to return RESULT_OK even with the wrong password,
        // so the failure shows up only in the sending screen's toast.
        answerLogin(sending, "forster", "falsch");

        assertEquals(sending.getString(R.string.error_sightings_send_cloud_no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getSightings("forster").isEmpty());
        assertEquals(1, new CloudData(app).getPredators().size());
    }

    @Test
    public void archiveListsTheUsersSightingsNewestFirstWithTheirCloudPhotos() throws Exception {
        chooseServer("forster");
        File photo = writePhoto("IMG_2.jpg");
        PredatorCloudData first = saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"1\", \"overallCount\": \"2\"}");
        PredatorCloudData second = saveSighting("{\"timestamp\": \"200\", \"storageid\": \"200\", \"predator\": \"2\", \"overallCount\": \"1\"}");
        // Uploads straight through CloudConnector: login, both sightings, then the photo attached
        // to the second via the sightingid from its response.
        CloudConnector connector = new CloudConnector(app);
        assertFalse(connector.login("forster", "wald2026").isError());
        assertFalse(connector.uploadSightingCloud(first, new ProgressBar(app)).isError());
        String id = new JSONObject(connector.uploadSightingCloud(second, new ProgressBar(app)).getData()).getString("sightingid");
        assertFalse(connector.uploadSightingImage(id, photo.getAbsolutePath(), photo.getName(), new ProgressBar(app)).isError());

        ActivityController<PredatorCloudArchiveActivity> screen = Robolectric.buildActivity(PredatorCloudArchiveActivity.class).setup();
        PredatorCloudArchiveActivity archive = screen.get();
        // Moves the main looper clock on by 1.5 s, since a plain idle() runs only work that is due
        // now, and the archive's login request is expected after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answerLogin(archive, "forster", "wald2026");

        ListView list = archive.findViewById(R.id.archive_list_view);
        // Newest first: the sighting with timestamp 100 is the last of the two rows.
        assertEquals(2, list.getCount());
        assertEquals(first.getNameForListView(), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Taps the newest sighting, the one that carries the cloud photo.
        list.performItemClick(null, 0, 0);
        idle();

        // the summary of the tapped sighting, also once the screen is recreated on rotation
        ExpandableListView summary = screen.recreate().get().findViewById(R.id.predator_abstract_list);
        // The summary is read from the new instance that recreate() builds, so the tapped sighting
        // must survive the rebuild.
        ExpandableListAdapter adapter = summary.getExpandableListAdapter();
        assertEquals("Graureiher", adapter.getChild(1, 0));
        // The photo group is last, so its index is the group count minus one.
        int images = adapter.getGroupCount() - 1;
        assertEquals("Bilder", adapter.getGroup(images));
        // Child 1 of the photo group holds the pager; its first page is built by hand as a swipe
        // would.
        ViewPager pager = adapter.getChildView(images, 1, true, null, summary).findViewById(R.id.predator_abstract_item_images_view_pager);
        View page = (View) pager.getAdapter().instantiateItem(pager, 0);
        // The picture is loaded in the background, and its bitmap is set only once the main looper
        // idles.
        idle();
        ImageView image = page.findViewById(R.id.predator_abstract_item_image_imageview);
        // Width 8 is the 8 by 8 picture writePhoto made, so the shown image is the uploaded one.
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void leavingTheArchiveOrTheSendingWhileTheyLoadEndsTheirTasksQuietly() throws Exception {
        chooseServer("forster");
        saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"1\", \"overallCount\": \"2\"}");
        // From here on, background tasks are collected instead of run, so both screens can be
        // closed while their work is still pending.
        List<Runnable> tasks = holdTasks();
        ActivityController<PredatorCloudArchiveActivity> archive = Robolectric.buildActivity(PredatorCloudArchiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        answerLogin(archive.get(), "forster", "wald2026");
        Intent intent = new Intent(app, PredatorCloudSendSightingsActivity.class)
                .putExtra("storageids", new ArrayList<>(Arrays.asList(100)));
        ActivityController<PredatorCloudSendSightingsActivity> sending = Robolectric.buildActivity(PredatorCloudSendSightingsActivity.class, intent).setup();
        answerLogin(sending.get(), "forster", "wald2026");

        archive.get().finish();
        archive.pause().stop().destroy();
        sending.get().finish();
        sending.pause().stop().destroy();
        // One held task from the archive and one from the sending screen, both started after their
        // logins.
        assertEquals(2, tasks.size());
        for (Runnable task : tasks) {
            // The tasks run only after both activities are destroyed; nothing must reach the
            // server and the sighting must stay.
            task.run();
        }
        idle();
        assertTrue(server.getSightings("forster").isEmpty());
        assertEquals(1, new CloudData(app).getPredators().size());
    }

    @Test
    public void answerWithoutSightingIdKeepsTheSightingAndItsPhoto() throws Exception {
        chooseServer("forster");
        File photo = writePhoto("IMG_3.jpg");
        saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"1\", \"overallCount\": \"2\", \"images\": [\"IMG_3.jpg\"]}");
        // Stops the CloudServer and answers every request, including the login, with status 200
        // and the two-byte body "{}", which has no sightingid.
        replaceCloud(exchange -> {
            // The request body is read fully before answering.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        Intent intent = new Intent(app, PredatorCloudSendSightingsActivity.class)
                .putExtra("storageids", new ArrayList<>(Arrays.asList(100)));
        PredatorCloudSendSightingsActivity sending = Robolectric.buildActivity(PredatorCloudSendSightingsActivity.class, intent).setup().get();
        answerLogin(sending, "forster", "wald2026");

        // Without a sightingid the upload counts as failed, so neither the sighting nor its photo
        // is removed.
        assertEquals("Fehler beim Upload", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new CloudData(app).getPredators().size());
        assertTrue(photo.exists());
    }

    @Test
    public void cancelledLoginEndsTheArchiveProgressWithoutList() {
        PredatorCloudArchiveActivity archive = Robolectric.buildActivity(PredatorCloudArchiveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowActivity.IntentForResult request = shadowOf(archive).getNextStartedActivityForResult();
        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class, request.intent).setup().get();
        // Backing out of the login screen returns RESULT_CANCELED, which is then handed to the
        // archive.
        login.onBackPressed();
        shadowOf(archive).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // After a cancelled login the archive hides its progress bar and never sets a list
        // adapter.
        assertEquals(View.GONE, archive.findViewById(R.id.archive_progress).getVisibility());
        assertNull(((ListView) archive.findViewById(R.id.archive_list_view)).getAdapter());
    }
}
