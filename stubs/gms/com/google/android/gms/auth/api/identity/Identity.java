// A stand-in for tests and the start command, NOT Google Play services: the entry point that hands
// out the stand-in AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient(context.getApplicationContext());
    }
}
