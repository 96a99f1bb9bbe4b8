/*
 * Keeps the user name and server id of the last login both in memory and in the private "cloud"
 * preferences; the setters update both, and loadData reads the stored values again.
 */
package at.caltenia.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user name and the server id of the last cloud login, kept in SharedPreferences.
 */
public class CloudPreferences {

    private static final String PREFERENCES = "cloud";
    private static final String USERNAME = "username";
    private static final String SERVER_ID = "serverid";

    private SharedPreferences preferences;
    private String userName;
    private String serverID;

    public CloudPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        loadData();
    }

    public void loadData() {
        // Both are null until a login has stored them.
        userName = preferences.getString(USERNAME, null);
        serverID = preferences.getString(SERVER_ID, null);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        // apply writes in the background; the field is set first, so the getters see the new value
        // at once.
        preferences.edit().putString(USERNAME, userName).apply();
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
        preferences.edit().putString(SERVER_ID, serverID).apply();
    }
}
