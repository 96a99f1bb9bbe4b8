/*
 * Builds the login form from the static file's servers and the stored user name. On the button it
 * stores the name and the chosen server id, then returns the credentials. The password goes only
 * into the result extras and is not kept in the preferences.
 */
package at.caltenia.ptracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import at.caltenia.cloud.CloudData;
import at.caltenia.cloud.CloudPreferences;
import at.caltenia.cloud.StaticData;
import at.caltenia.cloud.StaticServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for user name, password and the server of the static file. It stores the user name and the
 * server id and returns the credentials in the "username" and "password" extras; the caller logs
 * in. Back returns RESULT_CANCELED.
 */
public class CloudLoginActivity extends AppCompatActivity {

    private CloudPreferences preferences;
    private Spinner serverSpinner;
    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login);

        preferences = new CloudPreferences(this);

        // Constructing CloudData also reads the predator data and sightings files, although only
        // the static data is used here.
        CloudData cloudData = new CloudData(this);
        cloudData.parseStaticData();
        StaticData staticData = cloudData.getStaticData();
        // Without a parsed static file the spinner gets an empty list, and login then stops with
        // the no-server message.
        List<StaticServer> servers = staticData != null ? staticData.getServers() : new ArrayList<StaticServer>();

        serverSpinner = findViewById(R.id.cloud_login_server);
        serverSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, servers));

        usernameInput = findViewById(R.id.cloud_login_username);
        // Fills in the last stored name.
        usernameInput.setText(preferences.getUserName());
        passwordInput = findViewById(R.id.cloud_login_password);

        findViewById(R.id.cloud_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Null when the spinner has no entries.
        StaticServer server = (StaticServer) serverSpinner.getSelectedItem();
        if (server == null) {
            Toast.makeText(this, getString(R.string.error_login_no_server), Toast.LENGTH_LONG).show();
            return;
        }

        String username = usernameInput.getText().toString();
        // Stored before the result is returned, so the name and the server are kept even if the
        // later login fails.
        preferences.setUserName(username);
        preferences.setServerID(server.getID());

        Intent data = new Intent();
        data.putExtra("username", username);
        data.putExtra("password", passwordInput.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
