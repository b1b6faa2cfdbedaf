// A stand-in for tests and the start command, NOT Google Play services: authorization without a
// Google account. The first request for a set of scopes answers with a PendingIntent to the
// stand-in consent screen (ConsentActivity); once the user allowed them, every request answers
// with an access token "stub." + base64url(space-joined scopes) + "." + random, the shape the
// Drive replacement (stubs/servers/stubs/DriveStub.java) accepts.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationClient {
    static final String EXTRA_SCOPES = "scopes";
    private static final String PREFS = "gms_identity_stand_in";
    private static final String GRANTED = "granted";
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        ArrayList<String> wanted = new ArrayList<>();
        for (Scope s : request.getRequestedScopes()) wanted.add(s.getScopeUri());
        if (granted(context).containsAll(wanted)) return Tasks.forResult(new AuthorizationResult(token(wanted), null));
        Intent ask = new Intent(context, ConsentActivity.class).putStringArrayListExtra(EXTRA_SCOPES, wanted);
        PendingIntent consent = PendingIntent.getActivity(context, wanted.hashCode(), ask,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, consent));
    }

    /** Reads the consent screen's answer; throws when the user did not allow the scopes. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        List<String> scopes = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null || scopes.isEmpty() || !granted(context).containsAll(scopes))
            throw new IllegalStateException("Authorization was not granted");
        return new AuthorizationResult(token(scopes), null);
    }

    static void grant(Context context, List<String> scopes) {
        Set<String> all = granted(context);
        all.addAll(scopes);
        prefs(context).edit().putStringSet(GRANTED, all).apply();
    }

    private static Set<String> granted(Context context) {
        return new HashSet<>(prefs(context).getStringSet(GRANTED, new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String token(List<String> scopes) {
        return "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(String.join(" ", scopes).getBytes(StandardCharsets.UTF_8))
            + "." + UUID.randomUUID().toString().replace("-", "");
    }
}
