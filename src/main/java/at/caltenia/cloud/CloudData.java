/*
 * Keeps the app's cloud state in memory and on disk: the static file with the servers and the
 * about link, the predator data file with predators, activities, districts and waters, the
 * sightings saved on the device, and the sightings of the last archive answer. Files are read as
 * UTF-8 through readFile. parseSightings parses sightings from both sources against the parsed
 * predator data, so that data must be parsed before any sightings are. Every change to the
 * device's sightings rewrites the whole sightings file through storePredators.
 */
package at.caltenia.cloud;

import android.content.Context;
import android.util.Log;

import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorStaticCloudData;
import at.caltenia.ptracker.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's files in the app's own files folder (the static file and the predator data file),
 * the sightings kept on the device and the sightings of the cloud archive.
 */
public class CloudData {

    private static final String TAG = "Cloud Data";
    private static final String STATIC_FILE = "static.json";
    private static final String PREDATOR_FILE = "predator_data.json";
    private static final String SIGHTINGS_FILE = "predators.json";

    private Context context;
    private StaticData staticData;
    private PredatorStaticCloudData predatorStaticCloudData;
    /**
     * Replaced by loadPredators in the constructor; savePredator and removePredator change this
     * list in place and then rewrite the file.
     */
    private List<PredatorCloudData> predators = new ArrayList<>();
    private ArrayList<PredatorCloudData> sightings;

    /**
     * Reads the predator data file and the sightings saved on the device at once.
     */
    public CloudData(Context _context) {
        context = _context;
        // Must run before loadPredators, because each saved sighting is parsed against
        // predatorStaticCloudData, which stays null until this call.
        parsePredatorStaticData();
        loadPredators();
    }

    public String getStaticUrl() {
        // The static file's address comes from a string resource, not from the static file itself.
        return context.getString(R.string.static_url);
    }

    public String getStaticDataPath() {
        return new File(context.getFilesDir(), STATIC_FILE).getAbsolutePath();
    }

    public String getPredatorDataPath() {
        return new File(context.getFilesDir(), PREDATOR_FILE).getAbsolutePath();
    }

    /***************************************************************************
     * Static data
     ***************************************************************************/
    /**
     * The field is set once, as the background update and the screen may both parse.
     */
    public void parseStaticData() {
        // Built in a local so that staticData gets a single assignment; a missing or malformed
        // file leaves it null and drops any earlier value.
        StaticData parsed = null;
        String json = readFile(getStaticDataPath());
        if (json != null) {
            try {
                parsed = new StaticData(new JSONObject(json));
            } catch (JSONException e) {
                Log.e(TAG, "Static file: " + e.toString());
            }
        }
        staticData = parsed;
    }

    public StaticData getStaticData() {
        return staticData;
    }

    /**
     * Reads the static file again. Without one the application has no about link.
     */
    public StaticApplication getStaticApplication() {
        parseStaticData();
        // With no parsed static file it returns a StaticApplication with a null link, so
        // hasAboutLink is false and the caller never gets null.
        return staticData != null ? staticData.getApplication() : new StaticApplication(null);
    }

    /***************************************************************************
     * Predator data file
     ***************************************************************************/
    public boolean checkPredatorFileExists() {
        return new File(getPredatorDataPath()).exists();
    }

    /**
     * Puts the data file shipped in the assets in place while none has been fetched.
     */
    public void checkDefaultPredatorDataFile() {
        // An existing file, whether fetched or copied earlier, is never overwritten here.
        if (checkPredatorFileExists()) {
            return;
        }
        try {
            // copy closes both streams, which finishes the new file; this method does not parse
            // it, so parsePredatorStaticData must run afterwards for the data to take effect.
            copy(context.getAssets().open(PREDATOR_FILE), new FileOutputStream(getPredatorDataPath()));
        } catch (IOException e) {
            Log.e(TAG, "Default predator file: " + e.toString());
        }
    }

    public void parsePredatorStaticData() {
        // Cleared first, so a missing or malformed file leaves null instead of the previous data.
        predatorStaticCloudData = null;
        String json = readFile(getPredatorDataPath());
        if (json != null) {
            try {
                predatorStaticCloudData = new PredatorStaticCloudData(new JSONObject(json));
            } catch (JSONException e) {
                Log.e(TAG, "Predator file: " + e.toString());
            }
        }
    }

    public PredatorStaticCloudData getPredatorStaticCloudData() {
        return predatorStaticCloudData;
    }

    /***************************************************************************
     * Sightings on the device, in saving order
     ***************************************************************************/
    public void loadPredators() {
        // A missing sightings file gives an empty list, because parseSightings returns one for
        // null input.
        predators = parseSightings(readFile(new File(context.getFilesDir(), SIGHTINGS_FILE).getAbsolutePath()));
    }

    public List<PredatorCloudData> getPredators() {
        return predators;
    }

    /**
     * The sightings that allowedPredatorSend.
     */
    public List<PredatorCloudData> getSendablePredators() {
        List<PredatorCloudData> sendable = new ArrayList<>();
        // Keeps saving order; the result is a new list, so removing from it does not touch the
        // saved sightings.
        for (PredatorCloudData predator : predators) {
            if (predator.allowedPredatorSend()) {
                sendable.add(predator);
            }
        }
        return sendable;
    }

    public ArrayList<PredatorCloudData> getPredatorsInList(List<Integer> storageIds) {
        ArrayList<PredatorCloudData> found = new ArrayList<>();
        for (PredatorCloudData predator : predators) {
            // The result follows saving order, not the order of storageIds, and a repeated id adds
            // its sighting only once; example: saved ids 4, 9, 2 and storageIds [2, 4] give
            // sighting 4, then sighting 2.
            if (storageIds.contains(predator.getStorageid().intValue())) {
                found.add(predator);
            }
        }
        return found;
    }

    /**
     * Replaces the saved sighting with the same storage id, or adds a new one at the end.
     */
    public void savePredator(PredatorCloudData predator) {
        // Example: with saved storage ids 3 and 5, saving a sighting with id 5 replaces index 1
        // and keeps its place, while one with id 7 is appended at index 2.
        int index = indexOfPredator(predator);
        if (index >= 0) {
            predators.set(index, predator);
        } else {
            predators.add(predator);
        }
        storePredators();
    }

    /**
     * The sighting's photos are deleted with it.
     */
    public void removePredator(PredatorCloudData predator) {
        int index = indexOfPredator(predator);
        if (index >= 0) {
            predators.remove(index);
        }
        // The photos are cleared even when no saved sighting has this storage id, as for a new
        // record that was never saved.
        predator.clearPredatorImages();
        storePredators();
    }

    private int indexOfPredator(PredatorCloudData predator) {
        for (int i = 0; i < predators.size(); i++) {
            // Returns the first match by equals on the storage ids; -1 tells the callers to append
            // or to skip the removal.
            if (predators.get(i).getStorageid().equals(predator.getStorageid())) {
                return i;
            }
        }
        return -1;
    }

    private void storePredators() {
        // The file is always rewritten whole from the in-memory list and in its order, so reading
        // it back keeps saving order.
        JSONArray array = new JSONArray();
        for (PredatorCloudData predator : predators) {
            array.put(predator.parseToJSON());
        }
        try {
            OutputStream os = new FileOutputStream(new File(context.getFilesDir(), SIGHTINGS_FILE));
            os.write(array.toString().getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {
            Log.e(TAG, "Store sightings: " + e.toString());
        }
    }

    /***************************************************************************
     * Sightings of the cloud archive
     ***************************************************************************/
    public void loadSightings(String data) {
        // Replaces any earlier archive list; null or malformed data gives an empty or partial
        // list, never null.
        sightings = parseSightings(data);
    }

    /**
     * Null until an archive answer has been loaded.
     */
    public ArrayList<PredatorCloudData> getSightings() {
        return sightings;
    }

    private ArrayList<PredatorCloudData> parseSightings(String json) {
        ArrayList<PredatorCloudData> list = new ArrayList<>();
        if (json != null) {
            try {
                // Entries are added one at a time, so a JSONException part way through still
                // returns the entries parsed before it; entries whose parseFromJSON returns false
                // are dropped.
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    PredatorCloudData predator = new PredatorCloudData(context);
                    if (predator.parseFromJSON(predatorStaticCloudData, array.getJSONObject(i))) {
                        list.add(predator);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Sightings: " + e.toString());
            }
        }
        return list;
    }

    /**
     * Null when the file is missing or can't be read.
     */
    private String readFile(String path) {
        File file = new File(path);
        // A missing file returns null without logging, unlike a read error.
        if (!file.exists()) {
            return null;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            copy(new FileInputStream(file), os);
            return os.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Read " + path + ": " + e.toString());
            return null;
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream, and writes
        // only bytesRead bytes of each chunk.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        // Both streams are closed here, so callers pass fresh streams and do not use them
        // afterwards.
        is.close();
        os.close();
    }
}
