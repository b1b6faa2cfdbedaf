package uk.jj.shelfmark.lookup

import java.io.IOException

/** IOException raised for a rejected token, so it can be told apart from other errors. */
class BadToken(msg: String) : IOException(msg)
