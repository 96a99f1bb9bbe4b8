/*
 * Drives the editing of one sighting record through a fixed menu whose positions pick an action, a
 * frame that shows one input fragment at a time, and setters that the fragments call to write into
 * the record. The record is the object held in CloudData's device list, or a new one. Edits stay
 * in memory until the save entry calls savePredator, which rewrites the sightings file and closes
 * the screen. Selectable fields offer only active entries of the predator data, looked up again on
 * each use so that positions line up with the names shown.
 */
package at.caltenia.ptracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import at.caltenia.cloud.CloudData;
import at.caltenia.predator.District;
import at.caltenia.predator.Predator;
import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorImage;
import at.caltenia.predator.PredatorStaticCloudData;
import at.caltenia.predator.Water;
import at.caltenia.tools.ExpandableListData;

import java.io.File;
import java.util.List;

/**
 * Form over one sighting: the saved one that "index" picks in the device's list, else a new one.
 * The menu shows each field's input fragment below it, which reports back through the setters,
 * and takes the GPS position, photos, the summary and the save.
 */
public class PredatorDataActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    // "type" argument of the input fragments, also their position in the menu
    public static final int TYPE_PREDATOR = 0;
    /**
     * Positions 0 to 6 also serve as field types, so they must stay in step with the order of
     * R.array.predator_data_menu.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_DISTRICT = 2;
    public static final int TYPE_WATER = 3;
    public static final int TYPE_WATER_DISTANCE = 4;
    public static final int TYPE_LOCATION_DESCRIPTION = 5;
    public static final int TYPE_COMMENT = 6;

    // further positions of R.array.predator_data_menu
    static final int MENU_COUNT = 7;
    static final int MENU_GPS = 8;
    static final int MENU_GPS_RESET = 9;
    static final int MENU_PHOTO = 10;
    static final int MENU_IMAGES = 11;
    static final int MENU_ABSTRACT = 12;
    static final int MENU_SAVE = 13;

    /**
     * Request codes that tell the camera result and the location permission result apart.
     */
    private static final int CAMERA_REQUEST = 1002;
    private static final int LOCATION_REQUEST = 1003;

    private CloudData cloudData;
    private PredatorStaticCloudData staticData;
    private PredatorCloudData predatorCloudData;
    /**
     * The photo the camera was last started for, kept so that onActivityResult can add it once the
     * camera reports success.
     */
    private PredatorImage newImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predator_data);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cloudData = new CloudData(this);
        // Null when the predator data file is missing or malformed; the selectable menu entries
        // need it.
        staticData = cloudData.getPredatorStaticCloudData();

        // Without an "index" extra the form edits a new record; the index counts in getPredators,
        // which is in saving order, not in the reversed order of the list view.
        int index = getIntent().getIntExtra("index", -1);
        // The saved record is the same object as in cloudData's list, so edits change it in memory
        // at once; only MENU_SAVE writes them to the file.
        predatorCloudData = index >= 0 ? cloudData.getPredators().get(index) : new PredatorCloudData(this);

        ListView menu = findViewById(R.id.predator_data_menu);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.predator_data_menu)));
        menu.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The input fragments report a field when it loses focus, so a field still being typed
        // into reports now, before another fragment or the save.
        View focused = getWindow().getDecorView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }

        Bundle args = new Bundle();
        // For positions 0 to 6 this is the field type that the fragment reports back with.
        args.putInt("type", position);

        switch (position) {
            case TYPE_PREDATOR:
                // The fragment receives the index of the current value in the active list, as
                // built by showSelectable.
                showSelectable(args, predatorCloudData.getPredator());
                break;
            case TYPE_ACTIVITY:
                showSelectable(args, predatorCloudData.getPredatorActivity());
                break;
            case TYPE_DISTRICT:
                showSelectable(args, predatorCloudData.getDistrict());
                break;
            case TYPE_WATER:
                showSelectable(args, predatorCloudData.getWater());
                break;
            case TYPE_WATER_DISTANCE:
                // An unset distance puts no "number" argument, which the fragment can tell apart
                // from 0.
                if (predatorCloudData.isWaterDistanceSet()) {
                    args.putString("number", predatorCloudData.getWaterDistance().toString());
                }
                showFragment(new PredatorNumberInputFragment(), args);
                break;
            case TYPE_LOCATION_DESCRIPTION:
                // May be null when the field is unset.
                args.putString("text", predatorCloudData.getLocationDescription());
                showFragment(new PredatorTextInputFragment(), args);
                break;
            case TYPE_COMMENT:
                args.putString("text", predatorCloudData.getComment());
                showFragment(new PredatorTextInputFragment(), args);
                break;
            case MENU_COUNT:
                // Unset counts are passed as 0, because a Bundle int cannot hold null.
                args.putInt("overall", valueOrZero(predatorCloudData.getOverallCount()));
                args.putInt("children", valueOrZero(predatorCloudData.getCountChildren()));
                args.putInt("female", valueOrZero(predatorCloudData.getCountFemale()));
                args.putInt("male", valueOrZero(predatorCloudData.getCountMale()));
                showFragment(new PredatorCountInputFragment(), args);
                break;
            case MENU_GPS:
                // May first ask for the location permission and then finish in
                // onRequestPermissionsResult.
                setGpsData();
                break;
            case MENU_GPS_RESET:
                predatorCloudData.resetGPSData();
                Toast.makeText(this, getString(R.string.info_gps_position_reset), Toast.LENGTH_LONG).show();
                break;
            case MENU_PHOTO:
                takePhoto();
                break;
            case MENU_IMAGES:
                showFragment(new PredatorImageListFragment(), args);
                break;
            case MENU_ABSTRACT:
                showFragment(new PredatorAbstractFragment(), args);
                break;
            case MENU_SAVE:
                // Saving replaces the stored record with the same storage id, or appends a new
                // one, and rewrites the whole file before the screen closes.
                cloudData.savePredator(predatorCloudData);
                Toast.makeText(this, getString(R.string.info_predator_saved), Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace keeps only one input fragment in the frame at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.predator_data_frame, fragment).commit();
    }

    /**
     * The selected entry's index in the offered list, -1 when none is set.
     */
    private void showSelectable(Bundle args, Object selected) {
        // indexOf uses the entries' equals on a newly built active list, so a value that is no
        // longer active also gives -1; example: active predators [A, B, C] and a record holding B
        // give index 1.
        args.putInt("index", getSelectables(args.getInt("type")).indexOf(selected));
        showFragment(new PredatorSelectableListFragment(), args);
    }

    private static int valueOrZero(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Every type other than 0 to 2 falls through to the waters, so both TYPE_WATER and any unknown
     * type give the waters list.
     */
    private List<?> getSelectables(int type) {
        switch (type) {
            case TYPE_PREDATOR:
                return staticData.getActivePredators();
            case TYPE_ACTIVITY:
                return staticData.getActivePredatorActivities();
            case TYPE_DISTRICT:
                return staticData.getActiveDistricts();
            default:
                return staticData.getActiveWaters();
        }
    }

    /***************************************************************************
     * Reports of the input fragments
     ***************************************************************************/
    public String[] getSelectableStrings(int type) {
        // The names come in the same order as the list that setSelectable indexes, so a chosen
        // position maps back to its entry.
        return PredatorStaticCloudData.getNames(getSelectables(type));
    }

    public void setSelectable(int type, int position) {
        // The list is built again here, so position must come from getSelectableStrings for the
        // same type while the data is unchanged.
        Object selected = getSelectables(type).get(position);
        switch (type) {
            case TYPE_PREDATOR:
                predatorCloudData.setPredator((Predator) selected);
                break;
            case TYPE_ACTIVITY:
                predatorCloudData.setPredatorActivity((at.caltenia.predator.PredatorActivity) selected);
                break;
            case TYPE_DISTRICT:
                predatorCloudData.setDistrict((District) selected);
                break;
            default:
                predatorCloudData.setWater((Water) selected);
        }
    }

    /**
     * The water distance is the only number field; -1 means empty.
     */
    public void setInteger(int type, int number) {
        // type is ignored, and negative numbers clear the distance; example: -1 stores null, 0
        // stores 0 and 25 stores 25.
        predatorCloudData.setWaterDistance(number >= 0 ? number : null);
    }

    /**
     * An empty text clears the field.
     */
    public void setText(int type, String text) {
        // text must not be null; every type other than TYPE_COMMENT writes the location
        // description.
        String value = text.length() > 0 ? text : null;
        if (type == TYPE_COMMENT) {
            predatorCloudData.setComment(value);
        } else {
            predatorCloudData.setLocationDescription(value);
        }
    }

    public void setCount(int overall, int children, int female, int male) {
        // All four counts are stored as given; the sum of the parts is not checked against the
        // overall count.
        predatorCloudData.setOverallCount(overall);
        predatorCloudData.setCountChildren(children);
        predatorCloudData.setCountFemale(female);
        predatorCloudData.setCountMale(male);
    }

    public List<PredatorImage> getPredatorImages() {
        return predatorCloudData.getPredatorImages();
    }

    public void deletePredatorImages(List<PredatorImage> images) {
        for (PredatorImage image : images) {
            predatorCloudData.removePredatorImage(image);
        }
    }

    public ExpandableListData getSightingExpandableListData() {
        // Built on each call from the record's current values, which may be unsaved.
        return predatorCloudData.parseExpandableListData();
    }

    /***************************************************************************
     * Device: GPS and camera
     ***************************************************************************/
    private void setGpsData() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission it asks for it and returns; onRequestPermissionsResult calls
            // this method again once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            return;
        }

        // Uses the last GPS fix the system has and requests no new one, so without an earlier fix
        // this is null and only an error is shown.
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            // Longitude is passed before latitude.
            predatorCloudData.setGpsData(location.getLongitude(), location.getLatitude());
            Toast.makeText(this, getString(R.string.info_gps_position), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.error_no_gps_position), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission was requested, so the first result decides; a denial does nothing.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setGpsData();
        }
    }

    /**
     * The camera writes into the new image's file; the image joins the record on RESULT_OK.
     */
    private void takePhoto() {
        // Kept in newImage because the result arrives later, in onActivityResult.
        newImage = predatorCloudData.createNewImage();
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this, "at.caltenia.ptracker.fileprovider", new File(newImage.getAbsolutePath()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // A cancelled or failed capture adds nothing to the record.
            predatorCloudData.addPredatorImage(newImage);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
