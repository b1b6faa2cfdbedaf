// A stand-in for tests and the start command, NOT Google Play services: the consent screen behind
// the PendingIntent that AuthorizationClient.authorize hands out. "Allow" records the scopes and
// returns them as the result that AuthorizationClient.getAuthorizationResultFromIntent reads;
// "Cancel" returns RESULT_CANCELED. Declared in the app's manifest.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;

public final class ConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(AuthorizationClient.EXTRA_SCOPES);
        if (scopes == null || scopes.isEmpty()) {
            finish();
            return;
        }
        StringBuilder what = new StringBuilder("Allow this app to use your Google Drive:");
        for (String s : scopes) what.append("\n• ").append(s.substring(s.lastIndexOf('/') + 1));
        new AlertDialog.Builder(this)
            .setTitle("Google account (stand-in)")
            .setMessage(what)
            .setPositiveButton("Allow", (d, w) -> {
                AuthorizationClient.grant(this, scopes);
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(AuthorizationClient.EXTRA_SCOPES, scopes));
                finish();
            })
            .setNegativeButton("Cancel", (d, w) -> finish())
            .setOnCancelListener(d -> finish())
            .show();
    }
}
