package at.caltenia.ptracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import at.caltenia.cloud.CloudData;
import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorStaticCloudData;

public class PredatorDataTest extends CloudTestBase {

    private ActivityController<PredatorActivity> mainScreen;
    private PredatorActivity main;

    private PredatorDataActivity openNewSighting() {
        mainScreen = Robolectric.buildActivity(PredatorActivity.class).setup();
        main = mainScreen.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_newPredator, 0);
        return Robolectric.buildActivity(PredatorDataActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void click(PredatorDataActivity form, int menuPosition) {
        ((ListView) form.findViewById(R.id.predator_data_menu)).performItemClick(null, menuPosition, menuPosition);
        idle();
    }

    private static ListView choose(PredatorDataActivity form, int type, int position) {
        click(form, type);
        ListView list = ((ListFragment) form.getSupportFragmentManager().findFragmentById(R.id.predator_data_frame)).getListView();
        list.performItemClick(null, position, position);
        return list;
    }

    /**
     * Types into a field the way a user does: it has the focus while the text is typed.
     */
    private static void type(PredatorDataActivity form, int menuPosition, int fieldId, String text) {
        click(form, menuPosition);
        EditText field = form.findViewById(fieldId);
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    private static List<Object> summary(PredatorDataActivity form, String header) {
        return form.getSightingExpandableListData().getChildren().get(header);
    }

    @Test
    public void newSightingFilledInTheFragmentsIsSavedAndListed() {
        PredatorDataActivity form = openNewSighting();
        // the inactive Silberreiher is not offered
        assertEquals(3, choose(form, PredatorDataActivity.TYPE_PREDATOR, 1).getCount());
        choose(form, PredatorDataActivity.TYPE_WATER, 2);
        type(form, PredatorDataActivity.MENU_COUNT, R.id.predator_count_overall_count_input, "3");
        type(form, PredatorDataActivity.TYPE_WATER_DISTANCE, R.id.fragment_predator_number_input_field, "12");
        // still in focus when saved
        type(form, PredatorDataActivity.TYPE_COMMENT, R.id.predator_textview_text_input, "Am Ufer");
        click(form, PredatorDataActivity.MENU_SAVE);
        assertTrue(form.isFinishing());

        PredatorCloudData saved = new CloudData(app).getPredators().get(0);
        assertEquals("Graureiher", saved.getPredator().getName());
        assertEquals("See", saved.getWater().getName());
        assertEquals(3, (int) saved.getOverallCount());
        assertEquals(12, (int) saved.getWaterDistance());
        assertEquals("Am Ufer", saved.getComment());

        // back on the main screen
        mainScreen.pause().stop().restart().start().resume();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_listPredator, 0);
        idle();
        ListView list = main.findViewById(R.id.fragment_predator_list_view);
        assertEquals(saved.getNameForListView(), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void clearedCountAndOversizedDistanceAreSavedAsZeroAndEmpty() {
        PredatorDataActivity form = openNewSighting();
        type(form, PredatorDataActivity.MENU_COUNT, R.id.predator_count_overall_count_input, "");
        form.findViewById(R.id.predator_count_male_count_input).requestFocus();
        type(form, PredatorDataActivity.TYPE_WATER_DISTANCE, R.id.fragment_predator_number_input_field, "99999999999");
        click(form, PredatorDataActivity.MENU_SAVE);

        PredatorCloudData saved = new CloudData(app).getPredators().get(0);
        assertEquals(0, (int) saved.getOverallCount());
        assertNull(saved.getWaterDistance());
    }

    @Test
    public void tappedRowOpensThatRecordAndSavesTheChange() throws Exception {
        PredatorCloudData older = saveSighting("{\"timestamp\": \"100\", \"storageid\": \"100\", \"predator\": \"3\"}");
        saveSighting("{\"timestamp\": \"200\", \"storageid\": \"200\"}");

        main = Robolectric.buildActivity(PredatorActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_listPredator, 0);
        idle();
        ListView list = main.findViewById(R.id.fragment_predator_list_view);
        // newest first: the older record is the second row
        assertEquals(older.getNameForListView(), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);

        PredatorDataActivity form = Robolectric.buildActivity(PredatorDataActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Kormoran", summary(form, "Prädator").get(0));
        click(form, PredatorDataActivity.TYPE_PREDATOR);
        ListView offered = ((ListFragment) form.getSupportFragmentManager().findFragmentById(R.id.predator_data_frame)).getListView();
        assertEquals(2, offered.getCheckedItemPosition());
        type(form, PredatorDataActivity.TYPE_WATER_DISTANCE, R.id.fragment_predator_number_input_field, "40");
        click(form, PredatorDataActivity.MENU_SAVE);

        List<PredatorCloudData> saved = new CloudData(app).getPredators();
        assertEquals(2, saved.size());
        assertEquals(older.getStorageid(), saved.get(0).getStorageid());
        assertEquals(40, (int) saved.get(0).getWaterDistance());
    }

    @Test
    public void cameraPhotoShowsInImagesAndSummaryAndIsDeletedWithItsFile() throws Exception {
        PredatorDataActivity form = openNewSighting();
        click(form, PredatorDataActivity.MENU_PHOTO);
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = writePhoto(target.getLastPathSegment());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);

        click(form, PredatorDataActivity.MENU_ABSTRACT);
        ExpandableListView summaryView = form.findViewById(R.id.predator_abstract_list);
        ExpandableListAdapter adapter = summaryView.getExpandableListAdapter();
        int images = adapter.getGroupCount() - 1;
        assertEquals("Bilder", adapter.getGroup(images));
        assertEquals("Anzahl: 1", adapter.getChild(images, 0));
        ViewPager pager = adapter.getChildView(images, 1, true, null, summaryView).findViewById(R.id.predator_abstract_item_images_view_pager);
        assertEquals(1, pager.getAdapter().getCount());

        click(form, PredatorDataActivity.MENU_IMAGES);
        ListView imageList = form.findViewById(R.id.fragment_predator_image_list_view);
        assertEquals(1, imageList.getAdapter().getCount());
        form.findViewById(R.id.fragment_predator_image_list_button).performClick();
        assertEquals(form.getString(R.string.info_delete_images_no_selection), ShadowToast.getTextOfLatestToast());

        imageList.performItemClick(null, 0, 0);
        form.findViewById(R.id.fragment_predator_image_list_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(photo.exists());
        assertNull(form.getPredatorImages());
        assertEquals(0, imageList.getAdapter().getCount());
    }

    @Test
    public void gpsPositionOfTheDeviceIsTakenAndDropped() {
        PredatorDataActivity form = openNewSighting();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(form, PredatorDataActivity.MENU_GPS);
        assertEquals(form.getString(R.string.error_no_gps_position), ShadowToast.getTextOfLatestToast());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(16.37);
        location.setLatitude(48.21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        click(form, PredatorDataActivity.MENU_GPS);
        assertEquals("Längengrad: 16.37", summary(form, "GPS Daten").get(0));
        assertEquals("Breitengrad: 48.21", summary(form, "GPS Daten").get(1));

        click(form, PredatorDataActivity.MENU_GPS_RESET);
        assertEquals(form.getString(R.string.info_no_data), summary(form, "GPS Daten").get(0));
    }

    @Test
    public void staticDataFindsEveryEntryByIdAndOffersTheActiveOnes() throws Exception {
        String entries = "[{\"id\": 1, \"name\": \"A\", \"status\": \"A\"}, {\"id\": 2, \"name\": \"B\", \"status\": \"I\"}]";
        PredatorStaticCloudData data = new PredatorStaticCloudData(new JSONObject("{\"predators\": " + entries
                + ", \"activities\": " + entries + ", \"districts\": " + entries + ", \"waters\": " + entries + "}"));

        assertEquals("B", data.getPredatorForDBID(2).getName());
        assertEquals("B", data.getPredatorActivityForDBID(2).getName());
        assertEquals("B", data.getDistrictForDBID(2).getName());
        assertEquals("B", data.getWaterForDBID(2).getName());
        assertNull(data.getPredatorForDBID(3));
        assertArrayEquals(new String[]{"A"}, PredatorStaticCloudData.getNames(data.getActivePredators()));
        assertArrayEquals(new String[]{"A"}, PredatorStaticCloudData.getNames(data.getActivePredatorActivities()));
        assertArrayEquals(new String[]{"A"}, PredatorStaticCloudData.getNames(data.getActiveDistricts()));
        assertArrayEquals(new String[]{"A"}, PredatorStaticCloudData.getNames(data.getActiveWaters()));
    }
}
