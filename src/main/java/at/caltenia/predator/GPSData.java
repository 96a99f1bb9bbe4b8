/*
 * Immutable position of a sighting, set once through the constructor.
 */
package at.caltenia.predator;

/**
 * Position of a sighting in degrees.
 */
public class GPSData {

    private double longitude;
    private double latitude;

    /**
     * Longitude comes first, then latitude.
     */
    public GPSData(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
