/*
 * Parses the four lookup lists of the predator data file and serves them in two ways: by database
 * id, for reading saved records back, and as newly filtered active lists with matching name
 * arrays, for the form's choices. An index into a getNames array is meant for the same getActive
 * list, which keeps the file's order on every call.
 */
package at.caltenia.predator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The predators, activities, districts and waters of the predator data file. Records refer to
 * them by database id; the form offers only the active ones.
 */
public class PredatorStaticCloudData {

    /**
     * Each list keeps the file's order, which sets the order of the active lists and of their
     * names.
     */
    private List<Predator> predators = new ArrayList<>();
    private List<PredatorActivity> predatorActivities = new ArrayList<>();
    private List<District> districts = new ArrayList<>();
    private List<Water> waters = new ArrayList<>();

    /**
     * Each list holds entries of the form {"id": 1, "name": "...", "status": "A"}.
     */
    public PredatorStaticCloudData(JSONObject json) throws JSONException
    {
        // Each of the four arrays is required, and so are id, name and status in every entry; any
        // missing one throws and the whole data is rejected.
        JSONArray array = json.getJSONArray("predators");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            predators.add(new Predator(entry.getInt("id"), entry.getString("name"), entry.getString("status")));
        }

        array = json.getJSONArray("activities");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            predatorActivities.add(new PredatorActivity(entry.getInt("id"), entry.getString("name"), entry.getString("status")));
        }

        array = json.getJSONArray("districts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            districts.add(new District(entry.getInt("id"), entry.getString("name"), entry.getString("status")));
        }

        array = json.getJSONArray("waters");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            waters.add(new Water(entry.getInt("id"), entry.getString("name"), entry.getString("status")));
        }
    }

    /**
     * Null when no entry has that id, inactive ones included.
     */
    public Predator getPredatorForDBID(Integer dbid) {
        return findForDBID(predators, dbid);
    }

    public PredatorActivity getPredatorActivityForDBID(Integer dbid) {
        return findForDBID(predatorActivities, dbid);
    }

    public District getDistrictForDBID(Integer dbid) {
        return findForDBID(districts, dbid);
    }

    public Water getWaterForDBID(Integer dbid) {
        return findForDBID(waters, dbid);
    }

    public List<Predator> getActivePredators() {
        return filterActive(predators);
    }

    public List<PredatorActivity> getActivePredatorActivities() {
        return filterActive(predatorActivities);
    }

    public List<District> getActiveDistricts() {
        return filterActive(districts);
    }

    public List<Water> getActiveWaters() {
        return filterActive(waters);
    }

    /**
     * The names of a list returned by one of the getActive methods, in its order.
     */
    public static String[] getNames(List<?> entries) {
        // Each element is cast to PData, so the list must hold only PData subclasses.
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((PData) entries.get(i)).getName();
        }
        return names;
    }

    private static <T extends PData> T findForDBID(List<T> entries, Integer dbid) {
        for (T entry : entries) {
            // Returns the first entry whose dbid equals the argument; a null argument never
            // matches, so the result is then null.
            if (entry.dbid.equals(dbid)) {
                return entry;
            }
        }
        return null;
    }

    private static <T extends PData> List<T> filterActive(List<T> entries) {
        // Builds a new list on each call, in source order, so changing it leaves the stored lists
        // alone.
        List<T> active = new ArrayList<>();
        for (T entry : entries) {
            if (entry.isActive()) {
                active.add(entry);
            }
        }
        return active;
    }
}
