// A stand-in for tests and the start command, NOT Google Play services: the one OAuth scope class
// that drive/GoogleAuth.kt builds its authorization request from.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
