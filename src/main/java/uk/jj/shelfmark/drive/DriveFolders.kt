package uk.jj.shelfmark.drive

import uk.jj.shelfmark.data.Prefs

/** The chosen Drive folders as (id, name) pairs, read and written through Prefs' JSON list. */
var Prefs.driveFolders: List<Pair<String, String>>
    get() = getDriveFolders()
    set(value) = setDriveFolders(value)
