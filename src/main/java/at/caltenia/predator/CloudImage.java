/*
 * Holds the URL of a remote image that is downloaded later for display.
 */
package at.caltenia.predator;

public class CloudImage {

    private String url;

    public CloudImage(String url)
    {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
