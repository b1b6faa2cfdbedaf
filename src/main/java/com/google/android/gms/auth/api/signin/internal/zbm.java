package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;

import java.util.Iterator;
import java.util.Set;

import okhttp3.ConnectionPool;
import okhttp3.internal.http.StatusLine;

public abstract class zbm {
    public static final StatusLine zba = new StatusLine("GoogleSignInCommon", new String[0]);

    public static void zbh(Context context) {
        ConnectionPool.zbc(context).zbd();
        Set<GoogleApiClient> set = GoogleApiClient.zaa;
        synchronized (set) {
        }
        // Any registered GoogleApiClient makes this throw, so the manager step below runs only
        // when the set is empty.
        Iterator<GoogleApiClient> it = set.iterator();
        if (it.hasNext()) {
            it.next().getClass();
            throw new UnsupportedOperationException();
        }
        synchronized (GoogleApiManager.zac) {
            GoogleApiManager googleApiManager = GoogleApiManager.zad;
            if (googleApiManager != null) {
                googleApiManager.zam.incrementAndGet();
                Handler handler = googleApiManager.zar;
                // Posting at the front makes message 10 run ahead of messages already queued on
                // that handler.
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(10));
            }
        }
    }
}
