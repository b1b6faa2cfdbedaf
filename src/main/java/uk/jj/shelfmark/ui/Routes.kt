/*
 * Builds navigation routes; query values are URI-encoded so an & or ? inside them cannot split the
 * route.
 */
package uk.jj.shelfmark.ui

import android.net.Uri

object Routes {
    fun books(kind: String, arg: String, title: String) = "books/$kind?arg=${Uri.encode(arg)}&title=${Uri.encode(title)}"
    fun cats(prefix: String) = "cats?prefix=${Uri.encode(prefix)}"
}
