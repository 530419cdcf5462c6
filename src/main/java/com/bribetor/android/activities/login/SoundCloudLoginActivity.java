/*
 * Runs SoundCloud's code-based sign-in inside a WebView. onCreate fixes the login type from the
 * intent action, loads the connect page and watches for the redirect. The code is then passed on,
 * and the outcome comes back through the LoginListener callbacks.
 */
package com.bribetor.android.activities.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bribetor.android.R;
import com.bribetor.android.core.QConstants;
import com.bribetor.android.core.api.LoginListener;
import com.bribetor.android.core.api.SoundCloud;
import com.bribetor.android.core.models.response.StartPartyResponse;

/**
 * SoundCloud sign-in: shows SoundCloud's connect page and, when it redirects back to
 * REDIRECT_URI, hands the authorization code to SoundCloud.signIn. The intent action picks the
 * login type as in the other login screens: guest sign-in gives JOIN, settings sign-in gives
 * VERIFY, anything else gives HOST.
 */
public class SoundCloudLoginActivity extends AppCompatActivity implements LoginListener {
    private static final String REDIRECT_URI = "qcast://soundcloud";

    private QConstants.LoginType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (QConstants.ACTION_GUEST_SIGN_IN.equals(getIntent().getAction())) {
            type = QConstants.LoginType.JOIN;
        } else if (QConstants.SETTINGS_SIGN_IN.equals(getIntent().getAction())) {
            type = QConstants.LoginType.VERIFY;
        } else {
            type = QConstants.LoginType.HOST;
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        // Each page load passes through this client, so the redirect can be caught before the
        // WebView tries to open the custom scheme.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect is intercepted. The code is read from its query string, and
                // returning true stops the WebView from loading it. Any other URL returns false,
                // so the WebView loads it itself.
                if (url.startsWith(REDIRECT_URI)) {
                    SoundCloud.signIn(Uri.parse(url).getQueryParameter("code"), type, SoundCloudLoginActivity.this);
                    return true;
                }
                return false;
            }
        });
        // The redirect URI is encoded so it fits as one query value, and response_type=code asks
        // for an authorization code.
        webView.loadUrl("https://soundcloud.com/connect?client_id=" + getString(R.string.soundcloud_client_id)
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=code");
    }

    /**
     * Progress and permission callbacks are ignored here. The screen reacts only to success and
     * error.
     */
    @Override
    public void onStartNetworkRequest() {
    }

    @Override
    public void onSuccess(StartPartyResponse response) {
        // Only a guest sign-in shows the import toast, but every successful type closes the
        // screen.
        if (type == QConstants.LoginType.JOIN) {
            Toast.makeText(this, getString(R.string.import_toast), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onPermissionsIntent(Intent intent) {
    }

    @Override
    public void onError(String error) {
        // On error the screen stays open on the WebView, so the user can try again.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
