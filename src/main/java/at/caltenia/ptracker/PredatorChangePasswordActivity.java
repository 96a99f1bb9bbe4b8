/*
 * Changes the cloud password of the stored user. It checks three input fields, reads the username
 * from CloudPreferences, and then runs the change on a background task. While the task runs, a
 * non-cancelable progress dialog is shown and the send button is disabled. ChangePasswordTask
 * calls back into the activity's showProgress and parseResponse from onPostExecute, so the
 * progress dialog is always dismissed before the result alert appears.
 */
package at.caltenia.ptracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.caltenia.cloud.CloudConnector;
import at.caltenia.cloud.CloudPreferences;
import at.caltenia.cloud.CloudResponse;

public class PredatorChangePasswordActivity extends AppCompatActivity {

    private static final String TAG = "PWDCH";

    private TextView old_password;
    private TextView new_password;
    private TextView new_password_repeat;
    private Button sendButton;

    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predator_change_password);

        old_password = findViewById(R.id.activity_change_password_old_password);
        new_password = findViewById(R.id.activity_change_password_new_password);
        new_password_repeat = findViewById(R.id.activity_change_password_new_password_repeat);

        sendButton = findViewById(R.id.activity_change_password_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * The checks run in order and the first failure wins. For old "a", new "b" and repeat "c" the
     * mismatch error is shown. For old, new and repeat all "x" the old-equals-new error is shown.
     */
    private void changePassword() {
        String oldPwd = old_password.getText().toString();
        String newPwd = new_password.getText().toString();
        String newPwdRep = new_password_repeat.getText().toString();

        String error = null;
        // Inputs überprüfen
        if(oldPwd.length()<1) {
            error = getResources().getString(R.string.password_change_error_input_old);
        }
        else if (newPwd.length()<1) {
            error = getResources().getString(R.string.password_change_error_input_new);
        }
        else if (newPwdRep.length()<1) {
            error = getResources().getString(R.string.password_change_error_input_repeat);
        }
        else if (!newPwd.equals(newPwdRep)) {
            error = getResources().getString(R.string.password_change_error_input_match);
        }
        else if(oldPwd.equals(newPwd)) {
            error = getResources().getString(R.string.password_change_error_input_old_new_match);
        }
        else {
            // Username holen
            CloudPreferences preferences = new CloudPreferences(this);
            String username = preferences.getUserName();
            // Without a stored username no task is started and only an error alert appears.
            if(username!=null) {
                showProgress(true);
                ChangePasswordTask changePasswordTask = new ChangePasswordTask(this, username, oldPwd, newPwd);
                // The cast picks the varargs execute with a single null argument.
                changePasswordTask.execute((Void) null);
            }
            else {
                error =  getResources().getString(R.string.password_change_error_no_username);
            }
        }

        if(error!=null) {
            showErrorSuccess(error, null);
        }
    }

    /**
     * The dialog is kept in a field so the later hide call can dismiss it. Hiding when no dialog
     * exists only re-enables the button.
     */
    private void showProgress(final Boolean show) {

        if(show) {
            String info = getResources().getString(R.string.password_change_info);
            dialog = ProgressDialog.show(this, null, info);
            // Because the dialog cannot be cancelled, only the task's completion or cancellation
            // closes it.
            dialog.setCancelable(false);
            sendButton.setEnabled(false);
        }
        else {
            if(dialog!=null) {
                dialog.dismiss();
                dialog = null;
            }
            sendButton.setEnabled(true);
        }

    }

    /**
     * If both arguments are given, the error wins. If both are null, it only logs.
     */
    private void showErrorSuccess(String error, String success) {
        if(error!=null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error_message))
                    .setMessage(error)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else if(success!=null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.success_message))
                    .setMessage(success)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else {
            Log.d(TAG, "No Error or Success in PWD Change found ...");
        }
    }

    /**
     * On success the three fields are cleared. A bad-request error shows the server's own message,
     * and any other error shows a generic string.
     */
    private void parseResponse(CloudResponse changePasswordResponse) {
        if(!changePasswordResponse.isError()) {
            // Success
            showErrorSuccess(null, getResources().getString(R.string.password_change_success));
            // Inputs löschen
            old_password.setText("");
            new_password.setText("");
            new_password_repeat.setText("");
        }
        else {
            Log.e(TAG, changePasswordResponse.getError());
            if (changePasswordResponse.isErrorBadRequest()) {
                showErrorSuccess(changePasswordResponse.getError(), null);
            }
            else {
                showErrorSuccess(getResources().getString(R.string.password_change_error), null);
            }
        }
    }

    /**
     * An inner class, so its callbacks reach the activity's showProgress and parseResponse.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        private CloudConnector connector;

        private String oldPassword;
        private String newPassword;
        private String username;

        private CloudResponse response;

        ChangePasswordTask(Context context, String username, String oldPassword, String newPassword) {
            this.context = context;
            this.username = username;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            // Each task builds its own connector from the context.
            this.connector = new CloudConnector(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            response = connector.changePassword(username, oldPassword, newPassword);
            // onPostExecute ignores this Boolean and reads the stored response instead.
            return !response.isError();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showProgress(false);
            parseResponse(response);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task only hides progress and shows no alert.
            showProgress(false);
        }
    }
}
