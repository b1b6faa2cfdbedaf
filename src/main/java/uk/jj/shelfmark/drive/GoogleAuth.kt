package uk.jj.shelfmark.drive

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

import kotlinx.coroutines.tasks.await

import uk.jj.shelfmark.data.Prefs

/**
 * Thin wrapper over Identity's AuthorizationClient for acquiring a Drive access token.
 * authorize() returns a PendingIntent when the user has not yet granted consent or a
 * ready token once consent exists. getAuthorizationResultFromIntent() reads the result
 * after that intent was launched.
 */
object GoogleAuth {
    const val SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"
    const val SCOPE_READONLY = "https://www.googleapis.com/auth/drive.readonly"

    private fun request(scopes: List<String>): AuthorizationRequest {
        val s = scopes.map { Scope(it) }
        require(!s.isEmpty()) { "requestedScopes cannot be null or empty" }
        return AuthorizationRequest.builder().setRequestedScopes(s).build()
    }

    /**
     * PendingIntent to launch on the Activity for consent to the given scopes
     * (null when consent is already in place).
     */
    suspend fun consentIntent(activity: Activity, scopes: List<String>): PendingIntent? {
        val result =
            Identity.getAuthorizationClient(activity).authorize(request(scopes))
                .await()
        return result.pendingIntent
    }

    /** True if a consent-launch result carries an access token. */
    fun granted(activity: Activity, data: Intent?): Boolean = try {
        Identity.getAuthorizationClient(activity)
            .getAuthorizationResultFromIntent(data).accessToken != null
    } catch (_: Exception) {
        false
    }

    /**
     * The OAuth scopes needed, determined by the sync and Drive feature toggles.
     */
    fun scopes(ctx: Context): List<String> {
        val p = Prefs.get(ctx)
        // With both toggles off the list is empty, and token() with the default scopes then always
        // throws NeedsSignIn.
        return buildList {
            if (p.syncOn) add(SCOPE_APPDATA)
            if (p.driveOn) add(SCOPE_READONLY)
        }
    }

    /**
     * Authorize for the given (or currently configured) scopes and return a bearer token.
     * Throws NeedsSignIn when there are no scopes, consent is still needed or no token came back.
     */
    suspend fun token(
        ctx: Context,
        scopes: List<String> = scopes(ctx),
    ): String {
        // Check for no scopes before building the request: request() rejects an empty list through
        // require, and this way callers always see NeedsSignIn instead.
        if (scopes.isEmpty()) throw NeedsSignIn()
        val result =
            Identity.getAuthorizationClient(ctx).authorize(request(scopes))
                .await()
        // A pending consent intent means no usable token yet, so fail here and let the UI run
        // consentIntent() first.
        if (result.hasResolution()) throw NeedsSignIn()
        return result.accessToken ?: throw NeedsSignIn()
    }
}
