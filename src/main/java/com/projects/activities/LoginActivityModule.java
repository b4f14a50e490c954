/*
 * Offers three ways to log in: user name and password, sign-up, and Facebook. Every path ends in
 * onLoggedIn, which shows an alert on failure and keeps the screen open, or sets RESULT_OK and
 * finishes on success. The Facebook login returns through onActivityResult, which must pass the
 * result on to ParseFacebookUtils.
 */
package com.projects.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.tallevik.mobile.R;

import java.util.ArrayList;

import com.tallevik.util.UiUtil;

/**
 * Logs a Parse user in with a user name and password, signs a new one up, or logs in through
 * Facebook. Opened with the extra "INTENT_TYPE" = "SHARE_FACEBOOK" (to share, which needs
 * Facebook) it starts the Facebook login at once. Finishes with RESULT_OK once someone is logged in.
 */
public class LoginActivityModule extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnSignUp).setOnClickListener(this);
        findViewById(R.id.btnFacebookLogin).setOnClickListener(this);
        // Requiring a null savedInstanceState keeps the automatic Facebook login from starting
        // again when the activity is recreated.
        if (savedInstanceState == null && "SHARE_FACEBOOK".equals(getIntent().getStringExtra("INTENT_TYPE"))) {
            logInWithFacebook();
        }
    }

    @Override
    public void onClick(View view) {
        // Both fields are read for every click, including the Facebook button, which ignores them.
        // The user name is trimmed, while the password is used exactly as typed.
        String userName = ((EditText) findViewById(R.id.txtUserName)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
        switch (view.getId()) {
            case R.id.btnLogin:
                ParseUser.logInInBackground(userName, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // The exception is not read. Only whether a user came back decides between
                        // success and the alert.
                        onLoggedIn(user, R.string.login_failed, R.string.login_failed_details);
                    }
                });
                break;
            case R.id.btnSignUp:
                final ParseUser user = new ParseUser();
                user.setUsername(userName);
                user.setPassword(password);
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The sign-up callback receives only an error, so the new user object is
                        // passed on when there is no error, and null otherwise.
                        onLoggedIn(e == null ? user : null, R.string.sign_up_failed, R.string.sign_up_failed_details);
                    }
                });
                break;
            case R.id.btnFacebookLogin:
                logInWithFacebook();
                break;
            default:
                break;
        }
    }

    private void logInWithFacebook() {
        // The empty list asks for no read permissions beyond the default.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, new ArrayList<String>(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                onLoggedIn(user, R.string.login_failed, R.string.facebook_login_failed);
            }
        });
    }

    private void onLoggedIn(ParseUser user, int errorTitle, int errorMessage) {
        if (user == null) {
            UiUtil.showAlertView(this, errorTitle, errorMessage);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login started above would never complete, and its
        // callback would not run.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }
}
