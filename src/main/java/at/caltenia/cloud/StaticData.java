/*
 * Parses the static file's JSON into the server list and the application's about link; CloudData
 * builds a new one on each parse and drops it when the constructor throws.
 */
package at.caltenia.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static file: {"servers": [{"id", "name", "url"}], "application": {"aboutLink"}}.
 */
public class StaticData {

    private List<StaticServer> servers = new ArrayList<>();
    private StaticApplication application;

    public StaticData(JSONObject json) throws JSONException {
        // A missing "servers" array, or a server without id, name or url, throws and fails the
        // whole parse.
        JSONArray serverArray = json.getJSONArray("servers");
        for (int i = 0; i < serverArray.length(); i++) {
            JSONObject server = serverArray.getJSONObject(i);
            servers.add(new StaticServer(server.getString("id"), server.getString("name"), server.getString("url")));
        }

        JSONObject app = json.optJSONObject("application");
        // A missing "application" object or "aboutLink" gives a null link.
        application = new StaticApplication(app != null ? app.optString("aboutLink", null) : null);
    }

    public List<StaticServer> getServers() {
        return servers;
    }

    public StaticServer getServerForID(String id) {
        for (StaticServer server : servers) {
            // Returns the first server with that id; null when none matches, and a null id never
            // matches.
            if (server.getID().equals(id)) {
                return server;
            }
        }
        return null;
    }

    public StaticApplication getApplication() {
        return application;
    }
}
