/*
 * Uploads the sightings whose storage ids arrive in the intent extra "storageids" to the cloud,
 * after the user logs in through CloudLoginActivity. onCreate opens the login screen, and a
 * successful result starts SubmitPredatorSightings, which logs in on a background thread and then
 * runs startUpload to send each sighting and then its images in order. The volatile abort flag is
 * shared between the main thread and that loop: the back dialog, onDestroy and every error path
 * set it, and the loop checks it before each sighting and each image. Local sightings are removed
 * only after a run that ends without the flag set.
 */
package at.caltenia.ptracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudData;
import at.caltenia.cloud.CloudResponse;
import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorImage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PredatorCloudSendSightingsActivity extends AppCompatActivity {

    /**
     * Request code that ties the login screen's result back to onActivityResult.
     */
    private static final int LOGIN_REQUEST = 1001;
    private CloudConnector cloudConnector;
    private ProgressBar uploadProgressBar;
    private TextView statusLabel1;
    private TextView statusLabel2;

    /**
     * Storage ids read from the launching intent in onCreate; startUpload passes them to
     * getPredatorsInList on the worker thread.
     */
    private static ArrayList<Integer> selectedIds;
    /**
     * Set by uploadFinished. Together with abortSending, it lets the back button leave without the
     * confirm dialog.
     */
    private Boolean finishedSending;
    /**
     * Written on both the main thread and the upload thread. Volatile makes a write on one thread
     * visible to the loop on the other, and that is what stops the upload between items.
     */
    private volatile Boolean abortSending;
    /**
     * Null until the login screen returns RESULT_OK, so every cancel call checks it first.
     */
    private SubmitPredatorSightings submitSightingsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predator_cloud_send_sightings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        statusLabel1 = findViewById(R.id.upload_sighting_status_textview_1);
        statusLabel1.setText("");
        statusLabel2 = findViewById(R.id.upload_sighting_status_textview_2);
        statusLabel2.setText("");

        uploadProgressBar = findViewById(R.id.upload_sighting_progress_bar);
        uploadProgressBar.setMax(100);

        // Both flags start false, so a back press during the run asks before leaving.
        finishedSending = false;
        abortSending = false;

        // One connector per screen. The upload task reuses it, and onDestroy closes it.
        cloudConnector = new CloudConnector(this);

        //retrieve selected storage ids
        selectedIds = getIntent().getIntegerArrayListExtra("storageids");

        //start by showing the login activity
        showLoginActivity();
    }

    @Override
    public void onDestroy() {
        // A running upload stops like a confirmed abort, so the local sightings are kept. The task
        // keeps its own reference to the connector.
        if (submitSightingsTask != null) {
            setAbortSending(true);
            submitSightingsTask.cancel(true);
        }
        submitSightingsTask = null;
        cloudConnector.abortConnection();
        cloudConnector = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Once the upload has finished or been aborted there is nothing left to stop, so back
        // leaves at once.
        if (finishedSending || abortSending) {
            super.onBackPressed();
            return;
        }

        new AlertDialog.Builder(PredatorCloudSendSightingsActivity.this)
                .setTitle(getString(R.string.info_message))
                .setMessage(getString(R.string.info_send_sightings_abort))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        abortSending();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Sets the flag first, because cancel(true) only interrupts the worker thread while the loop
     * itself watches the flag. It then calls onBackPressed again, which now takes the early return
     * and leaves the screen.
     */
    private void abortSending() {
        setAbortSending(true);

        if (submitSightingsTask != null) {
            submitSightingsTask.cancel(true);
        }

        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK login carries the extras with username and password. The task is built
        // with them and started at once.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            //retrieve username and password

            Bundle extras = data.getExtras();
            String username = extras.getString("username");
            String password = extras.getString("password");

            submitSightingsTask = new SubmitPredatorSightings(this, username, password);
            submitSightingsTask.execute();
        } else if (requestCode == LOGIN_REQUEST) {
            // Any other result from the login screen, such as the user backing out, ends the run
            // with the no-connection message.
            abortUploadWithError(getString(R.string.error_sightings_send_cloud_no_connection));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs login and upload off the main thread. Every view change is posted back through a
     * Handler on the main looper.
     */
    public class SubmitPredatorSightings extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String username, password;
        private CloudConnector cloudConnector;

        public SubmitPredatorSightings(Context context, String username, String password) {
            this.context = context;
            this.username = username;
            this.password = password;
            this.cloudConnector = PredatorCloudSendSightingsActivity.this.cloudConnector;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A failed login skips the upload entirely and posts the error to the main thread.
            if (loginCloud(cloudConnector, username, password)) {
                startUpload(context, cloudConnector);
            } else {
                //views may only be changed on the main thread
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        abortUploadWithError(getString(R.string.error_sightings_send_cloud_no_connection));
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // AsyncTask calls this on the main thread only if the task has not been cancelled by
            // then, and abortUploadWithError cancels it.
            uploadFinished();
        }
    }

    public void showLoginActivity() {

        Intent intent = new Intent(this, CloudLoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST);
    }

    /**
     * Shows the success text, hides the progress bar and the second label, and marks the run
     * finished so back leaves without asking.
     */
    public void uploadFinished() {

        statusLabel1.setText(getString(R.string.info_success_sighting_upload));
        statusLabel2.setVisibility(View.INVISIBLE);
        uploadProgressBar.setVisibility(View.INVISIBLE);
        setFinishedSending(true);
    }

    /**
     * Changes views, so it must run on the main thread; the worker posts it through a Handler.
     * Cancelling the task and setting the flag stop any remaining loop steps, and hiding the
     * labels and bar leaves only the toast.
     */
    public void abortUploadWithError(final String info) {

        if (submitSightingsTask != null) {
            submitSightingsTask.cancel(true);
        }

        setAbortSending(true);
        statusLabel1.setVisibility(View.INVISIBLE);
        statusLabel2.setVisibility(View.INVISIBLE);
        uploadProgressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(PredatorCloudSendSightingsActivity.this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses an existing session when loginCheck reports no error. Only an authorization-denied
     * answer leads to a login with the given credentials. Any other check error, or a failed
     * login, is logged and yields false. Called from doInBackground, off the main thread.
     */
    public Boolean loginCloud(CloudConnector cloudConnector, String username, String password) {

        CloudResponse loginCheckResponse = cloudConnector.loginCheck();
        if (loginCheckResponse.isError()) {
            //not logged in yet
            if (loginCheckResponse.isErrorAuthorizationDenied()) {
                CloudResponse loginResponse = cloudConnector.login(username, password);
                if (!loginResponse.isError()) {
                    return true;
                } else {
                    //login failed.
                    Log.e("SIGHTING UPLOAD", loginResponse.getError());
                }
            } else {
                Log.e("SIGHTING UPLOAD", loginCheckResponse.getError());
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Works on the list that getPredatorsInList returns for the selected ids. For each sighting it
     * updates the labels and uploads the record. If the record has images, it reads the server's
     * sighting id from the reply and uploads every image under that id. The loop ends early on the
     * abort flag or on the first error.
     */
    public void startUpload(Context context, CloudConnector cloudConnector) {

        //get a copy of all selected predator sightings
        CloudData cloudData = cloudConnector.getCloudData();
        ArrayList<PredatorCloudData> uploadSightings = cloudData.getPredatorsInList(selectedIds);

        int len = uploadSightings.size();

        // The flag is checked before each sighting, so an abort from the back dialog stops the run
        // between sightings.
        for (int i = 0; i < len && !abortSending; i++) {

            // With three selected sightings the first label reads 1 von 3, then 2 von 3, then 3
            // von 3.
            PredatorCloudData pcd = uploadSightings.get(i);

            //update the UI
            setStatusLabelText(context, "Upload Sichtung " + (i + 1) + " von " + len, "Upload Daten");

            //upload the sighting
            CloudResponse uploadResponse = cloudConnector.uploadSightingCloud(pcd, uploadProgressBar);

            // The flag is set on this thread before posting, so the check after the loop sees it
            // at once and nothing is removed. The UI part waits for the main thread.
            if (uploadResponse.isError()) {
                //upload failed and error message got returned from cloud
                setAbortSending(true);
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        abortUploadWithError("Fehler beim Upload");
                    }
                });

                Log.e("UPLOAD ERROR", uploadResponse.getError());
                break;
            } else {

                //if a sighting contains images
                if (pcd.isPredatorImagesSet()) {

                    //parse sightingId from server response
                    if (uploadResponse.getData() != null) {

                        try {

                            // Expects a JSON object with a string "sightingid". Bad JSON or a
                            // missing key ends the run like a failed upload, so the sighting and
                            // its images stay on the device.
                            JSONObject resData = new JSONObject(uploadResponse.getData());
                            String sightingId = resData.getString("sightingid");

                            //upload all images
                            int imgLen = pcd.getPredatorImages().size();
                            // Images go up one by one under the same sighting id, with the abort
                            // flag checked before each one.
                            for (int j = 0; j < imgLen && !abortSending; j++) {

                                //show progress
                                setStatusLabelText(context, null, "Upload Bild " + (j + 1) + " von " + imgLen);

                                PredatorImage img = pcd.getPredatorImages().get(j);
                                CloudResponse imgRes = cloudConnector.uploadSightingImage(sightingId, img.getAbsolutePath(), img.getFilename(), uploadProgressBar);

                                // null: the upload was aborted, and so is the run
                                if (imgRes == null) {
                                    break;
                                }
                                if (imgRes.isError()) {

                                    Log.e("Sighting Image Upload", imgRes.getError());

                                    //upload failed
                                    setAbortSending(true);
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            abortUploadWithError("Fehler beim Upload");
                                        }
                                    });

                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("PARSE ERROR", e.toString());
                            setAbortSending(true);
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    abortUploadWithError("Fehler beim Upload");
                                }
                            });
                        }
                    } else {
                        Log.e("PARSE ERROR", "No Response Data found :(");
                        setAbortSending(true);
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                abortUploadWithError("Fehler beim Upload");
                            }
                        });
                    }
                }
            }
        }

        // Local copies are removed only when no error or abort happened. After any failure every
        // selected sighting stays on the device, including those already sent.
        if (!abortSending) {
            setStatusLabelText(context, getString(R.string.info_send_sightings_finish), "");

            for (int i = 0; i < len; i++) {
                PredatorCloudData pcd = uploadSightings.get(i);
                cloudData.removePredator(pcd);
            }
        }
    }

    /**
     * Safe to call from the worker thread because the change is posted to the main looper. A null
     * text leaves that label unchanged, which lets image progress update only the second label.
     */
    public void setStatusLabelText(Context context, final String labelText1, final String labelText2) {

        new Handler(context.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (labelText1 != null) {
                            statusLabel1.setText(labelText1);
                        }
                        if (labelText2 != null) {
                            statusLabel2.setText(labelText2);
                        }
                    }
                }
        );
    }

    public Boolean getAbortSending() {
        return abortSending;
    }

    public void setAbortSending(Boolean abort) {
        this.abortSending = abort;
    }

    public Boolean getFinishedSending() {
        return finishedSending;
    }

    public void setFinishedSending(Boolean finished) {
        this.finishedSending = finished;
    }


}
