package at.caltenia.cloud;

/**
 * One cloud server of the static file. Its URL is the base of every cloud path and ends in a
 * slash.
 */
public class StaticServer {

    private String id;
    private String name;
    private String url;

    public StaticServer(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getID() {
        return id;
    }

    public String getURL() {
        return url;
    }

    /**
     * The name, as a server list shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
