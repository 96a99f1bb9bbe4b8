package at.caltenia.ptracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.caltenia.cloud.CloudData;

public class SplashActivity extends AppCompatActivity {
    private CloudData cloudData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Forwards at once to the main screen, PredatorActivity. finish() keeps this screen out of
        // the back stack.
        Intent intent = new Intent(this, PredatorActivity.class);
        startActivity(intent);
        finish();
    }
}
