package com.br.tallania;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.User;
import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shown instead of the app while the account is banned. Back leaves the app.
 */
public class AppBannedActivity extends AppCompatActivity {

    private static final String TAG = "AppBannedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        TextView text = (TextView) findViewById(R.id.textBanned);
        try {
            User user = UserController.getInstance().getUser();
            // bannedTime is in milliseconds since the epoch.
            String until = DateFormat.getDateTimeInstance().format(new Date(user.userConfig.bannedTime));
            text.setText(getString(R.string.banned_screen_until, until));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
            text.setText(R.string.banned_screen_text);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes every screen of the app's task, not only this one.
        finishAffinity();
    }
}
