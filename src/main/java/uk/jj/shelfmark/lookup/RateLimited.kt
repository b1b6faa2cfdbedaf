/*
 * An IOException subtype carrying only a message, so handlers catching IOException also catch it.
 */
package uk.jj.shelfmark.lookup

import java.io.IOException

class RateLimited(msg: String) : IOException(msg)
