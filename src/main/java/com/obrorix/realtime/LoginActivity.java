/*
 * Launcher screen. It sets up ObrorixHttpClient, then skips straight to MainActivity if the client
 * already reports a login. Otherwise it shows a form whose button sends the email, the password
 * and the app's version name to ObrorixHttpClient.login. On a response it opens the main screen,
 * or shows a failure message.
 */
package com.obrorix.realtime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * The launcher: opens the main screen straight away while the stored session is valid, and
 * otherwise logs in to the cloud service.
 */
public class LoginActivity extends Activity {

    private EditText emailField;
    private EditText passwordField;
    private TextView messageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before isEmpaLogged, which reads the client's state.
        ObrorixHttpClient.initialize(getApplicationContext());
        if (ObrorixHttpClient.isEmpaLogged()) {
            openMainActivity();
            // Return early so the login layout is never set up when the session is still valid.
            return;
        }

        setContentView(R.layout.activity_login);
        emailField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
        messageLabel = (TextView) findViewById(R.id.login_message);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        // Only the email is trimmed; the password is sent exactly as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            messageLabel.setText(R.string.login_empty);
            return;
        }
        messageLabel.setText("");

        // Stays empty if the package can't be found; login still goes ahead with an empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ObrorixHttpClient.login(email, password, version, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A successful HTTP response alone is not enough; the client must also report a
                // logged-in session.
                if (ObrorixHttpClient.isEmpaLogged()) {
                    openMainActivity();
                } else {
                    messageLabel.setText(R.string.login_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                messageLabel.setText(R.string.login_failed);
            }
        });
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen, so going back from MainActivity does not return to it.
        finish();
    }
}
