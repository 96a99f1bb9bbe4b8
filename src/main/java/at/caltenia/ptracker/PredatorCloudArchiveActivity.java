/*
 * Shows the user's archived predator sightings from the cloud. Shortly after creation it opens
 * CloudLoginActivity for a result. On OK the returned credentials start a background fetch: it
 * checks the session, logs in if authorization was denied, and loads the archive into the shared
 * connector's CloudData, after which the archive fragment receives the sightings. A cancelled
 * login gives the fragment null. The fragment reports the tapped sighting through
 * setSelectedIndex, and getSightingExpandableListData reads that entry.
 */
package at.caltenia.ptracker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudResponse;
import at.caltenia.predator.PredatorCloudData;
import at.caltenia.tools.ExpandableListData;

public class PredatorCloudArchiveActivity extends AppCompatActivity {

    /**
     * Identifies the login result in onActivityResult.
     */
    private static final int LOGIN_REQUEST = 1000;

    /**
     * Static, so it is shared by all instances: a screen recreated on rotation keeps the loaded
     * sightings, like selectedIndex the chosen one. onDestroy clears it when the screen is left,
     * and loadPredatorSightings creates it again. A running fetch keeps its own reference.
     */
    private static CloudConnector cloudConnector;

    /**
     * Indexes the sightings list in stored order, not displayed order; the fragment converts the
     * tapped position before storing it.
     */
    private static int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predator_cloud_archive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Login verzögert anzeigen
        Handler handler = new Handler();
        // Each onCreate, including a recreation, schedules a new login prompt after 1500 ms on the
        // main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoginActivity();
            }
        }, 1500);
    }

    public void showLoginActivity() {
        Intent intent = new Intent(this, CloudLoginActivity.class );
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    public void loadPredatorSightings(String username, String password) {

        if(cloudConnector==null) {
            cloudConnector = new CloudConnector(this);
        }

        FetchPredatorSightings fetchPredatorSightings = new FetchPredatorSightings(this, username, password);
        fetchPredatorSightings.execute();
    }

    public class FetchPredatorSightings extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String username;
        private String password;
        private CloudConnector cloudConnector;

        public FetchPredatorSightings(Context context, String username, String password) {
            this.context = context;
            this.username = username;
            this.password = password;
            // Captures the static connector when the task is built.
            this.cloudConnector = PredatorCloudArchiveActivity.cloudConnector;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If this returns false, nothing is fetched, but onPostExecute still hands the
            // fragment whatever sightings CloudData already holds.
            Boolean preFetch = preFetchPredatorSightings(cloudConnector, username, password);
            if(preFetch) {
                fetchPredatorSightings(cloudConnector);
            }
            else {
                Log.e("ERROR FETCH", "LOGIN ERROR");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the fragment can be updated here.
            updatePredatorArchive();
        }
    }

    /**
     * Returns true if the existing session is valid, or if a login with the given credentials
     * succeeds after authorization was denied. Any other error returns false.
     */
    public Boolean preFetchPredatorSightings(CloudConnector cloudConnector, String username, String password) {
        cloudConnector.getCloudData().parsePredatorStaticData();

        // Login
        CloudResponse loginCheckResponse = cloudConnector.loginCheck();
        if(!loginCheckResponse.isError()) {
            return true;
        }
        else {
            if(loginCheckResponse.isErrorAuthorizationDenied()) {
                loginCheckResponse = cloudConnector.login(username, password);
                if(!loginCheckResponse.isError()) {
                    return true;
                }
                else {
                    Log.e("SIGHTING", loginCheckResponse.getError());
                }
            }
            else {
                Log.e("SIGHTING", loginCheckResponse.getError());
            }
        }

        return false;
    }

    public void fetchPredatorSightings(CloudConnector cloudConnector) {
        // On an error, CloudData's sightings are left unchanged.
        CloudResponse archiveResponse = cloudConnector.getPredatorSightingArchive();
        if(!archiveResponse.isError()) {
            cloudConnector.getCloudData().loadSightings(archiveResponse.getData());
        }
        else {
            Log.e("SIGHTING", archiveResponse.getError());
        }
    }

    public void updatePredatorArchive() {
        PredatorCloudArchiveActivityFragment archiveFragment =
                (PredatorCloudArchiveActivityFragment) getSupportFragmentManager().findFragmentById(R.id.predator_cloud_archive_fragment);
        if(archiveFragment!=null) {
            if(archiveFragment.isVisible()) {
                archiveFragment.updateSightings(cloudConnector.getCloudData().getSightings());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            // Sichtungen laden
            loadPredatorSightings(extras.getString("username"), extras.getString("password"));
        }
        else if(requestCode == LOGIN_REQUEST) {
            // Fehler beim Laden der Sichtungen
            PredatorCloudArchiveActivityFragment archiveFragment =
                    (PredatorCloudArchiveActivityFragment) getSupportFragmentManager().findFragmentById(R.id.predator_cloud_archive_fragment);
            if(archiveFragment!=null) {
                if(archiveFragment.isVisible()) {
                    // Null makes the fragment stop its spinner and leaves the list empty.
                    archiveFragment.updateSightings(null);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The static connector is cleared only when the screen is really closing, not on a
        // rotation recreation.
        if (isFinishing()) {
            cloudConnector = null;
        }
        super.onDestroy();
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    public ExpandableListData getSightingExpandableListData() {
        // Relies on setSelectedIndex having been called with an index within the current sightings
        // list.
        return cloudConnector.getCloudData().getSightings().get(selectedIndex).parseExpandableListData();
    }
}
