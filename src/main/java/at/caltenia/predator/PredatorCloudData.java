/*
 * Collects one predator sighting: lookup records, counts, water distance, GPS position, free texts
 * and images, each optional and null until set. A new instance is stamped with the current time in
 * seconds, which also serves as its storage id. parseExpandableListData turns the record into
 * labelled groups for the summary list adapter. parseToJSON writes it as a JSON object whose
 * values are mostly strings. parseFromJSON reads such an object back, resolves lookup ids through
 * a PredatorStaticCloudData and marks the record as no longer new.
 */
package at.caltenia.predator;

import android.content.Context;
import android.util.Log;

import at.caltenia.ptracker.R;
import at.caltenia.tools.ExpandableListData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredatorCloudData {

    /**
     * Creation time in whole seconds since the epoch; parseTimestampToDate scales it back to
     * milliseconds for formatting.
     */
    private Long timestamp;
    /**
     * Starts equal to timestamp and is changed only by parseFromJSON.
     */
    private Long storageid;
    private Predator predator;
    private PredatorActivity predatorActivity;
    private District district;
    private Water water;
    private Integer waterDistance;
    private Integer overallCount;
    private Integer countChildren;
    private Integer countFemale;
    private Integer countMale;
    private String comment;
    private GPSData gpsData;
    /**
     * Null rather than empty when there are no local images. addPredatorImage creates the list,
     * and removePredatorImage and clearPredatorImages reset it to null.
     */
    private ArrayList<PredatorImage> predatorImageList;
    /**
     * Images known only by URL, filled from the cloud_images key; parseToJSON never writes them.
     */
    private ArrayList<CloudImage> predatorCloudImageList;
    private String locationDescription;
    /**
     * True for records built here; set false once parseFromJSON accepts an object.
     */
    private Boolean newPredator;

    /**
     * Needed for string resources and to construct PredatorImage instances.
     */
    private Context context;

    public PredatorCloudData(Context _context)
    {
        context = _context;
        // Fresh records start as new; only parseFromJSON clears this flag.
        newPredator = true;

        // Integer division drops the milliseconds, e.g. 1234567 ms gives 1234 s.
        timestamp = System.currentTimeMillis() / 1000;
        storageid = timestamp;
    }

    public Long getStorageid() {
        return storageid;
    }

    /**
     * Sending is allowed only when both a predator and an overall count are present; no other
     * field is checked.
     */
    public Boolean allowedPredatorSend()
    {
        return isPredatorSet() && isOverallCountSet();
    }

    /**
     * The image is bound to this record's context but not stored; it joins the record only through
     * addPredatorImage.
     */
    public PredatorImage createNewImage()
    {
        return new PredatorImage(context);
    }

    public boolean isNew()
    {
        return newPredator;
    }

    /***************************************************************************
     * Predator
     ***************************************************************************/
    public Boolean isPredatorSet() {
        return predator != null;
    }

    public void setPredator(Predator _predator) {
        predator = _predator;
    }

    public Predator getPredator() {
        return predator;
    }

    /***************************************************************************
     * Predator Activity
     ***************************************************************************/
    public Boolean isPredatorActivitySet() {
        return predatorActivity != null;
    }

    public void setPredatorActivity(PredatorActivity _predatorActivity) {
        predatorActivity = _predatorActivity;
    }

    public PredatorActivity getPredatorActivity() {
        return predatorActivity;
    }

    /***************************************************************************
     * District
     ***************************************************************************/
    public Boolean isDistrictSet() {
        return district != null;
    }

    public void setDistrict(District _district) {
        district = _district;
    }

    public District getDistrict() {
        return district;
    }

    /***************************************************************************
     * Water
     ***************************************************************************/
    public Boolean isWaterSet() {
        return water != null;
    }

    public void setWater(Water _water) {
        water = _water;
    }

    public Water getWater() {
        return water;
    }

    /***************************************************************************
     * Water Distance
     ***************************************************************************/
    public Boolean isWaterDistanceSet(){
        return waterDistance != null;
    }

    public void setWaterDistance(Integer _waterDistance){
        waterDistance = _waterDistance;
    }

    public Integer getWaterDistance()
    {
        return waterDistance;
    }

    /***************************************************************************
     * comment
     ***************************************************************************/
    public boolean isCommentSet(){
        return comment != null;
    }

    public String getComment(){
        return comment;
    }

    public void setComment(String _comment){
        comment = _comment;
    }

    /***************************************************************************
     * Location Description
     ***************************************************************************/
    public boolean isLocationDescriptionSet(){
        return locationDescription != null;
    }

    public String getLocationDescription(){
        return locationDescription;
    }

    public void setLocationDescription(String _locationDescription)
    {
        locationDescription = _locationDescription;
    }

    /***************************************************************************
     * Overall Count
     ***************************************************************************/
    public boolean isOverallCountSet()
    {
        return overallCount != null;
    }

    public Integer getOverallCount()
    {
        return overallCount;
    }

    public void setOverallCount(Integer _overallCount)
    {
        overallCount = _overallCount;
    }

    /***************************************************************************
     * Count Children
     ***************************************************************************/
    public Integer getCountChildren()
    {
        return countChildren;
    }

    public void setCountChildren(Integer _countChildren)
    {
        countChildren = _countChildren;
    }

    /***************************************************************************
     * Count Female
     ***************************************************************************/
    public Integer getCountFemale()
    {
        return countFemale;
    }

    public void setCountFemale(Integer _countFemale)
    {
        countFemale = _countFemale;
    }

    /***************************************************************************
     * Count Male
     ***************************************************************************/
    public Integer getCountMale()
    {
        return countMale;
    }

    public void setCountMale(Integer _countMale)
    {
        countMale = _countMale;
    }

    /***************************************************************************
     * GPS Data
     ***************************************************************************/
    public boolean isGPSDataSet()
    {
        return gpsData != null;
    }

    /**
     * Longitude comes first, both in this signature and in the GPSData constructor call.
     */
    public void setGpsData(double longitude, double latitude)
    {
        gpsData = new GPSData(longitude, latitude);
    }

    public void resetGPSData()
    {
        gpsData = null;
    }

    /**
     * Returns 0.0 when no position is set, so a real zero coordinate can only be told apart
     * through isGPSDataSet.
     */
    public double getLongitude() {
        if(gpsData != null)
        {
            return gpsData.getLongitude();
        }
        else
        {
            return 0.0;
        }
    }

    public double getLatitude() {
        if(gpsData != null)
        {
            return  gpsData.getLatitude();
        }
        else
        {
            return 0.0;
        }
    }

    /***************************************************************************
     * Images
     ***************************************************************************/
    public void clearPredatorImages()
    {
        // Deletes each image's file, logging failures without stopping, then drops the list so no
        // images count as set.
        if(predatorImageList != null) {
            for(int i=0; i<predatorImageList.size(); i++)
                if(!predatorImageList.get(i).delete())
                {
                    Log.e("Delete Predator Image", "Error deleting File");
                }

            predatorImageList = null;
        }
    }

    public void addPredatorCloudImage(CloudImage image)
    {
        // The list is created lazily on the first add, so getPredatorCloudImages returns null
        // until then.
        if(predatorCloudImageList == null)
        {
            predatorCloudImageList = new ArrayList<>();
        }

        predatorCloudImageList.add(image);
    }

    public ArrayList<CloudImage> getPredatorCloudImages()
    {
        return predatorCloudImageList;
    }

    public void addPredatorImage(PredatorImage image)
    {
        // Created lazily on the first add; a later remove of the last image sets it back to null.
        if(predatorImageList == null)
        {
            predatorImageList = new ArrayList<PredatorImage>();
        }

        predatorImageList.add(image);
    }

    public void removePredatorImage(PredatorImage image)
    {
        // The list must already exist, since it is used without a null check. The file is deleted
        // before the entry is removed.
        if(!image.delete())
        {
            Log.e("Delete Predator Image", "Error deleting file");
        }

        predatorImageList.remove(image);

        // An emptied list is set to null so the summary and JSON code treat it exactly like having
        // no images.
        if(predatorImageList.size() < 1)
        {
            predatorImageList = null;
        }
    }

    public ArrayList<PredatorImage> getPredatorImages()
    {
        return predatorImageList;
    }

    public Boolean isPredatorImagesSet() {
        // Treats both a null list and an empty list as no images.
        if(predatorImageList == null)
        {
            return false;
        }
        else{
            return predatorImageList.size() > 0;
        }
    }

    /***************************************************************************
     * Expandable List Data
     ***************************************************************************/
    public ExpandableListData parseExpandableListData()
    {
        // Groups are added in a fixed order. Date/time, predator, count and GPS groups always
        // appear, using a no-data child where needed. District, water, distance, location,
        // activity, comment and image groups appear only when set. Each addHeader call returns the
        // index that the following addChildAtIndex calls attach to.
        ExpandableListData expandableListData = new ExpandableListData();

        int rootIndex;

        // Date - Time
        rootIndex = expandableListData.addHeader("Datum/Uhrzeit");

        // Date and time come from the same timestamp, formatted in the German locale and the
        // Europe/Vienna zone, so the output does not depend on the device zone.
        Date createDate = parseTimestampToDate(timestamp);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

        expandableListData.addChildAtIndex(rootIndex, "Datum: " + dateFormat.format(createDate));
        expandableListData.addChildAtIndex(rootIndex, "Uhrzeit: " + timeFormat.format(createDate));

        // Predator
        rootIndex = expandableListData.addHeader("Prädator");

        if(predator != null)
        {
            expandableListData.addChildAtIndex(rootIndex, predator.getName());
        }
        else
        {
            // A missing predator gets the localized no-data string rather than an empty group.
            expandableListData.addChildAtIndex(rootIndex, context.getString(R.string.info_no_data));
        }

        // District
        if(isDistrictSet()) {
            rootIndex = expandableListData.addHeader("Revier");
            expandableListData.addChildAtIndex(rootIndex, district.getName());
        }

        // Overall count
        rootIndex = expandableListData.addHeader("Anzahl");

        if(overallCount != null) {
            expandableListData.addChildAtIndex(rootIndex, "Anzahl Gesamt: " + overallCount);
        }
        else
        {
            expandableListData.addChildAtIndex(rootIndex, context.getString(R.string.info_no_data));
        }

        // Sub-counts are shown only together with an overall count; without one they are left out
        // even if set.
        if(overallCount != null && countChildren != null) {
            expandableListData.addChildAtIndex(rootIndex, "davon Jungtiere: " + countChildren);
        }

        if(overallCount != null && countFemale != null) {
            expandableListData.addChildAtIndex(rootIndex, "davon weibliche Erwachsene: " + countFemale);
        }

        if(overallCount != null && countMale != null) {
            expandableListData.addChildAtIndex(rootIndex, "davon männliche Erwachsene: " + countMale);
        }

        // GPS data
        rootIndex = expandableListData.addHeader("GPS Daten");

        if(gpsData != null) {
            expandableListData.addChildAtIndex(rootIndex, "Längengrad: " + gpsData.getLongitude());
            expandableListData.addChildAtIndex(rootIndex, "Breitengrad: " + gpsData.getLatitude());
        }
        else
        {
            expandableListData.addChildAtIndex(rootIndex, context.getString(R.string.info_no_data));
        }

        // Water
        if(water != null)
        {
            rootIndex = expandableListData.addHeader("Gewässerart");
            expandableListData.addChildAtIndex(rootIndex, water.getName());
        }

        // Water Distance
        if(isWaterDistanceSet()) {
            rootIndex = expandableListData.addHeader("Gewässer Abstand");
            // Appends a metre unit, e.g. a distance of 25 is shown as "25 m".
            expandableListData.addChildAtIndex(rootIndex, this.getWaterDistance().toString() + " m");
        }

        // Location Description
        if(locationDescription != null) {
            rootIndex = expandableListData.addHeader("Standort/Gewässer");
            // Wrapping in AbstractText makes the adapter use the text layout instead of the
            // one-line string layout.
            expandableListData.addChildAtIndex(rootIndex, new AbstractText(locationDescription));
        }

        // Predator activity
        if(predatorActivity != null) {
            rootIndex = expandableListData.addHeader("Aktivität");
            expandableListData.addChildAtIndex(rootIndex, predatorActivity.getName());
        }

        // Comment
        if(comment != null) {
            rootIndex = expandableListData.addHeader("Freier Kommentar");
            expandableListData.addChildAtIndex(rootIndex, new AbstractText(comment));
        }

        // Images
        if(predatorImageList != null) {
            // Local images take precedence; cloud images are shown only when no local list exists.
            // The count line comes first, then the list itself, which the adapter turns into an
            // image pager.
            rootIndex = expandableListData.addHeader("Bilder");
            expandableListData.addChildAtIndex(rootIndex, "Anzahl: " + predatorImageList.size());
            expandableListData.addChildAtIndex(rootIndex, predatorImageList);
        }
        else if(predatorCloudImageList != null) {
            rootIndex = expandableListData.addHeader("Bilder");
            expandableListData.addChildAtIndex(rootIndex, "Anzahl: " + predatorCloudImageList.size());
            expandableListData.addChildAtIndex(rootIndex, predatorCloudImageList);
        }

        return expandableListData;
    }

    public String getNameForListView()
    {
        // Builds a one-line label of the form "name - dd.MM.yyyy um HH:mm" with the same zone and
        // formats as the summary. Records without a predator use a fixed unknown label instead of
        // the name.
        Date createDate = parseTimestampToDate(timestamp);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

        if(isPredatorSet())
        {
            return predator.getName() + " - " + dateFormat.format(createDate) + " um " + timeFormat.format(createDate);
        }
        else
        {
            return "Unbekannt" + " - " + dateFormat.format(createDate) + " um " + timeFormat.format(createDate);
        }
    }

    private Date parseTimestampToDate(long timestamp)
    {
        // The parameter is a long, so the multiplication stays in long arithmetic; for example,
        // 1500 s becomes 1500000 ms.
        return new Date(timestamp*1000);
    }

    /***************************************************************************
     * Serialize/Deserialize
     ***************************************************************************/
    public JSONObject parseToJSON()
    {
        // Writes numbers as strings and lookup records as their database ids, which parseFromJSON
        // maps back. Only set fields are written. A JSONException makes the method return null
        // instead of a partial object.
        JSONObject jsonObject = new JSONObject();

        try {
            // Both keys are always written, because parseFromJSON reads both.
            jsonObject.put("timestamp", timestamp.toString());
            jsonObject.put("storageid", storageid.toString());

            if (overallCount != null)
                jsonObject.put("overallCount", overallCount.toString());

            if (countChildren != null)
                jsonObject.put("countChildren", countChildren.toString());

            if (countFemale != null)
                jsonObject.put("countFemale", countFemale.toString());

            if (countMale != null)
                jsonObject.put("countMale", countMale.toString());

            if (waterDistance != null)
                jsonObject.put("waterDistance", waterDistance.toString());

            if (isGPSDataSet())
            {
                JSONObject gpsJSONObject = new JSONObject();
                // Coordinates go into a nested gps object as decimal text from String.valueOf.
                gpsJSONObject.put("longitude", String.valueOf(gpsData.getLongitude()));
                gpsJSONObject.put("latitude", String.valueOf(gpsData.getLatitude()));
                jsonObject.put("gps", gpsJSONObject);
            }

            if (isPredatorSet())
                jsonObject.put("predator", predator.getDBIDString());

            if (isPredatorActivitySet())
                jsonObject.put("predatorActivity", predatorActivity.getDBIDString());

            if (isDistrictSet())
                jsonObject.put("district", district.getDBIDString());

            if (isWaterSet())
                jsonObject.put("water", water.getDBIDString());

            if (isLocationDescriptionSet())
                jsonObject.put("locationDescription", locationDescription);

            if (isCommentSet())
                jsonObject.put("comment", comment);

            // Uses isPredatorImagesSet, so an empty list writes no images key; local images are
            // stored as their filenames.
            if (isPredatorImagesSet()) {
                JSONArray jsonImageArray = new JSONArray();
                for (int i = 0; i < predatorImageList.size(); i++) {
                    jsonImageArray.put(predatorImageList.get(i).getFilename());
                }

                jsonObject.put("images", jsonImageArray);
            }

        } catch (JSONException e ) {
            Log.e("Parse Predator to JSON", e.toString());
            return null;
        }

        return jsonObject;
    }

    /**
     * Fills this record from the form parseToJSON writes, and also accepts flat longitude/latitude
     * keys and a cloud_images array. Absent keys leave fields unchanged. Returns false when
     * neither id key exists or a JSONException occurs, and true otherwise.
     */
    public Boolean parseFromJSON(PredatorStaticCloudData predatorStaticCloudData, JSONObject jsonObject)
    {
        try {

            // Rejects up front only when both keys are missing. If just one is missing, the
            // getString call below throws, and the catch returns false.
            if(!jsonObject.has("timestamp") && !jsonObject.has("storageid"))
            {
                return false;
            }

            // From here on isNew reports false.
            newPredator = false;

            // Both values arrive as strings, as parseToJSON writes them, and are parsed back to
            // Long.
            timestamp = Long.parseLong(jsonObject.getString("timestamp"));
            storageid = Long.parseLong(jsonObject.getString("storageid"));

            if (jsonObject.has("overallCount"))
                setOverallCount(Integer.parseInt(jsonObject.getString("overallCount")));

            if (jsonObject.has("countChildren"))
                setCountChildren(Integer.parseInt(jsonObject.getString("countChildren")));

            if (jsonObject.has("countFemale"))
                setCountFemale(Integer.parseInt(jsonObject.getString("countFemale")));

            if (jsonObject.has("countMale"))
                setCountMale(Integer.parseInt(jsonObject.getString("countMale")));

            if (jsonObject.has("waterDistance"))
                setWaterDistance((int) Float.parseFloat(jsonObject.getString("waterDistance")));

            // Flat top-level coordinates take priority over the nested gps object.
            if (jsonObject.has("longitude") && jsonObject.has("latitude"))
                setGpsData(Double.parseDouble(jsonObject.getString("longitude")), Double.parseDouble(jsonObject.getString("latitude")));
            else if(jsonObject.has("gps"))
            {
                JSONObject gpsJSONObject = jsonObject.getJSONObject("gps");
                setGpsData(Double.parseDouble(gpsJSONObject.getString("longitude")), Double.parseDouble(gpsJSONObject.getString("latitude")));
            }

            if (jsonObject.has("predator"))
                setPredator(predatorStaticCloudData.getPredatorForDBID(Integer.parseInt(jsonObject.getString("predator"))));

            if (jsonObject.has("predatorActivity"))
                setPredatorActivity(predatorStaticCloudData.getPredatorActivityForDBID(Integer.parseInt(jsonObject.getString("predatorActivity"))));

            if (jsonObject.has("district"))
                setDistrict(predatorStaticCloudData.getDistrictForDBID(Integer.parseInt(jsonObject.getString("district"))));

            if (jsonObject.has("water"))
                setWater(predatorStaticCloudData.getWaterForDBID(Integer.parseInt(jsonObject.getString("water"))));

            if (jsonObject.has("locationDescription"))
                setLocationDescription(jsonObject.getString("locationDescription"));

            if (jsonObject.has("comment"))
                setComment(jsonObject.getString("comment"));

            if (jsonObject.has("images")) {
                JSONArray jsonImageArray = jsonObject.getJSONArray("images");

                for (int i = 0; i < jsonImageArray.length(); i++) {
                    // Each filename is wrapped in a PredatorImage and kept only if checkOK accepts
                    // it; rejected entries are skipped without logging.
                    PredatorImage image = new PredatorImage(context, jsonImageArray.getString(i));
                    if (image.checkOK()) {
                        this.addPredatorImage(image);
                    }
                }
            }
            else if(jsonObject.has("cloud_images"))
            {
                // Read only when no images key exists, matching the precedence used in the
                // summary.
                JSONArray jsonImageArray = jsonObject.getJSONArray("cloud_images");

                for(int i=0; i<jsonImageArray.length(); i++)
                {
                    // Cloud images are added in array order without any check.
                    this.addPredatorCloudImage(new CloudImage(jsonImageArray.getString(i)));
                }
            }

        } catch (JSONException e ) {
            Log.e("Parsing Predator", e.toString());
            return false;
        }

        return true;
    }


}
