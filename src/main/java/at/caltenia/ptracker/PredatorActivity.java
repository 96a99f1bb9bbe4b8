/*
 * Runs the predator section's drawer screen. On creation it shows an info fragment in
 * predatorFrame and starts a background task that refreshes the cloud files through a
 * CloudConnector. Each resume parses static data again, reloads predators and refreshes whichever
 * tagged list fragment is visible. A menu pick either swaps a tagged fragment into predatorFrame
 * or starts another activity, and every pick is refused with an alert while the predator file is
 * missing. The hosted list fragments call back into getPredatorList, getSendAblePredatorList and
 * startSendSelectedSightings, so they depend on this activity being their host.
 */
package at.caltenia.ptracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.predator.PredatorCloudData;

import java.util.ArrayList;
import java.util.List;

public class PredatorActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final int LOGIN_REQUEST = 1000;

    /**
     * Created in onCreate, or again in onResume if it is null. It is shared by the background
     * task, the resume refresh and the menu handler.
     */
    private CloudConnector cloudConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predator);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer. syncState then makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Info Fragment anzeigen
        InfoTextFragment infoText = new InfoTextFragment();
        // The header and text reach the fragment as arguments under the keys InfoHeader and
        // InfoText.
        Bundle fragBundle = new Bundle();
        fragBundle.putString("InfoHeader", getString(R.string.predator_menu_info_header));
        fragBundle.putString("InfoText", getString(R.string.predator_menu_info_text));
        infoText.setArguments(fragBundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // No tag is given here, so onResume's tag lookups never match the info fragment.
        transaction.replace(R.id.predatorFrame, infoText);
        transaction.commit();

        // The connector must exist before the task starts, because doInBackground reads this
        // field.
        cloudConnector = new CloudConnector(this);

        // Static file and predator data file in the background
        new UpdateCloudFiles().execute();
    }

    /**
     * The static file comes first: the predator data file is fetched from the server it names.
     */
    private class UpdateCloudFiles extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The task has no onPostExecute, so nothing on screen changes when it finishes. New
            // data shows up at the next onResume or menu action.
            cloudConnector.updateStaticFile();
            cloudConnector.updatePredatorFile();
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Update neu laden
    @Override
    public void onResume() {
        super.onResume();
        if(cloudConnector==null) {
            cloudConnector = new CloudConnector(this);
        }
        // This runs on every resume, so data changed while another activity was in front is picked
        // up here.
        cloudConnector.getCloudData().parsePredatorStaticData();
        CloudData cloudData = cloudConnector.getCloudData();
        cloudData.loadPredators();

        // Liste neu laden (wenn sie vorher angezeigt wurde)
        PredatorListFragment listFragment = (PredatorListFragment) getSupportFragmentManager().findFragmentByTag("PREDATOR_LIST_FRAGMENT");
        // The send list is only looked up when no list fragment is found by its tag. isVisible
        // skips a fragment that exists but is not shown.
        if (listFragment != null) {
            if(listFragment.isVisible()) {
                listFragment.updateListWithData(cloudData.getPredators());
            }
        }
        else {
            // Cloud Send List neu laden
            PredatorCloudSendListFragment sendListFragment = (PredatorCloudSendListFragment) getSupportFragmentManager().findFragmentByTag("PREDATOR_CLOUD_SEND_LIST_FRAGMENT");
            if (sendListFragment != null) {
                if(sendListFragment.isVisible()) {
                    sendListFragment.setSightings();
                }
            }
        }
    }

    // Menu
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Check ob die Application vorhanden ist
        if(!cloudConnector.getCloudData().checkPredatorFileExists()) {
            // The OK button does nothing beyond dismissing the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_message))
                    .setMessage(getString(R.string.error_no_cloud_data))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Returning false leaves the item unselected and skips the drawer close at the end.
            return false;
        }

        // Starting an activity falls through to the drawer close below.
        if (id == R.id.nav_newPredator) {
            // Neuer Eintrag
            Intent intent = new Intent(this, PredatorDataActivity.class );
            startActivity(intent);



        } else if (id == R.id.nav_listPredator) {
            // Liste
            PredatorListFragment listFragment = new PredatorListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // This tag must match the string onResume looks up, or the list is not refreshed on
            // resume.
            transaction.replace(R.id.predatorFrame, listFragment, "PREDATOR_LIST_FRAGMENT");
            transaction.commit();

        } else if (id == R.id.nav_archivePredator) {
            // Archiv Sichtungen
            Intent intent = new Intent(this, PredatorCloudArchiveActivity.class );
            startActivity(intent);

        } else if (id == R.id.nav_sendPredator) {
            // Sichtungen an Cloud senden
            PredatorCloudSendListFragment sendListFragment = new PredatorCloudSendListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // This tag must match the send list lookup in onResume.
            transaction.replace(R.id.predatorFrame, sendListFragment, "PREDATOR_CLOUD_SEND_LIST_FRAGMENT");
            transaction.commit();

        } else if (id == R.id.nav_predator_about) {
            // In der Cloud hinterlegte About Seite anzeigen
            if(cloudConnector.getCloudData().getStaticApplication().hasAboutLink()) {
                Intent intent = new Intent(this, WebViewInfoActivity.class);
                intent.putExtra("url", cloudConnector.getCloudData().getStaticApplication().getAboutLink());
                startActivity(intent);
                // The early return skips the drawer close, so the drawer is still open when the
                // user comes back.
                return true;
            }
            else {
                // Fehlermeldung
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_message))
                        .setMessage(getString(R.string.error_no_about_link))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            }

        } else if (id == R.id.nav_predator_password_change) {
            // Die Cloud Passwort ändern
            Intent intent = new Intent(this, PredatorChangePasswordActivity.class );
            startActivity(intent);
            return true;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called by the hosted list fragment to get the loaded predators.
     */
    public List<PredatorCloudData> getPredatorList() {
        return cloudConnector.getCloudData().getPredators();
    }

    /**
     * Called by PredatorCloudSendListFragment to build its selectable list.
     */
    public List<PredatorCloudData> getSendAblePredatorList() {
        return cloudConnector.getCloudData().getSendablePredators();
    }

    /**
     * The list holds storage ids and is passed under the extra key storageids.
     */
    public void startSendSelectedSightings(ArrayList<Integer> sightingIds) {
        Intent intent = new Intent(this, PredatorCloudSendSightingsActivity.class );
        intent.putExtra("storageids", sightingIds);
        startActivity(intent);
    }
}
