package uk.jj.shelfmark.lookup

/**
 * BISAC top-level categories, the names the screens show for them, and the
 * three-group wording the add and sort screens share.
 *
 * [british] re-spells one stored segment. [text] re-spells a whole path.
 */
object Shelves {

    /**
     * Names under which the stored paths are grouped on the add and sort screens.
     */
    const val FICTION = "Fiction"
    const val NONFICTION = "Non-Fiction"
    const val CHILDREN = "Children's & Young Adult"

    val GROUPS = listOf(FICTION, NONFICTION, CHILDREN)

    /** Categories that are shown under Fiction. */
    private val WITH_FICTION = listOf("Comics & Graphic Novels", "Drama", "Literary Collections", "Poetry")

    private val FOR_CHILDREN = listOf("Juvenile Fiction", "Juvenile Nonfiction", "Young Adult Fiction", "Young Adult Nonfiction")

    /** What the screens say, per stored segment. */
    private val NAMES = mapOf(
        "Antiques & Collectibles" to "Antiques & Collectables",
        "Body, Mind & Spirit" to "Mind, Body & Spirit",
        "Computers" to "Computing",
        "Cooking" to "Food & Drink",
        "Drama" to "Plays",
        "Humor" to "Humour",
        "Juvenile Fiction" to "Children's Fiction",
        "Juvenile Nonfiction" to "Children's Non-Fiction",
        "Medical" to "Medicine",
        "Political Science" to "Politics",
        "Sports & Recreation" to "Sport & Recreation",
        "Transportation" to "Transport",
        "Young Adult Nonfiction" to "Young Adult Non-Fiction"
    )
    /**
     * Reverse of NAMES, shown name back to stored segment, e.g. "Humour" to "Humor". This relies
     * on no two stored segments sharing a shown name.
     */
    private val RAW = NAMES.entries.associate { it.value to it.key }

    /** American → British, word by word. */
    private val SPELLING = mapOf(
        "Aging" to "Ageing", "Behavior" to "Behaviour", "Catalogs" to "Catalogues",
        "Center" to "Centre", "Collectibles" to "Collectables", "Color" to "Colour",
        "Cozy" to "Cosy", "Defense" to "Defence", "Favorite" to "Favourite",
        "Honor" to "Honour", "Humor" to "Humour", "Jewelry" to "Jewellery",
        "Labor" to "Labour", "Neighbors" to "Neighbours", "Organized" to "Organised",
        "Theater" to "Theatre", "Travelers" to "Travellers"
    )
    /**
     * Word boundaries keep a key from matching inside a longer word: "Colorado" stays unchanged,
     * while "Color Theory" becomes "Colour Theory".
     */
    private val SPELLING_RE = Regex("\\b(" + SPELLING.keys.joinToString("|") + ")\\b")

    fun name(main: String) = NAMES[main] ?: main
    private fun raw(segment: String) = RAW[segment] ?: segment

    private fun storedPath(lead: String, rest: List<String>) = (listOf(lead) + rest).joinToString(" / ")

    /**
     * getValue cannot fail here, because the pattern only matches SPELLING keys.
     */
    fun british(segment: String): String =
        SPELLING_RE.replace(segment) { SPELLING.getValue(it.value) }

    /** What the screens show for a stored path: its group, then the shown
     *  name of its category, then the rest unchanged. */
    fun shown(stored: String): List<String> {
        // Blank segments are dropped, so "Drama /  / General" is read as two segments.
        val parts = stored.split(" / ").map { it.trim() }.filter { it.isNotEmpty() }
        // A blank stored path still yields one (empty) shown segment.
        if (parts.isEmpty()) return listOf("")
        val head = parts[0]
        val rest = parts.drop(1)
        return when {
            // These are kept as they are, and any deeper segments are not shown.
            head == "Unsorted" || head == "Documents" -> listOf(head)
            head == FICTION -> listOf(FICTION) + rest
            // For example, "Drama / General" is shown as Fiction, Plays, General.
            head in WITH_FICTION -> listOf(FICTION, name(head)) + rest
            head in FOR_CHILDREN -> listOf(CHILDREN, name(head)) + rest
            else -> listOf(NONFICTION, name(head)) + rest
        }
    }

    /** The stored paths for a shown path. */
    fun stored(shown: List<String>): List<String> {
        if (shown.isEmpty()) return emptyList()
        val rest = shown.drop(1)
        return when (shown[0]) {
            // Both readings are kept: a shown segment may be a Fiction subcategory or one of
            // WITH_FICTION, so ["Fiction", "Plays"] gives "Fiction / Plays" and "Drama".
            FICTION -> when {
                rest.isEmpty() -> listOf(FICTION) + WITH_FICTION
                else -> listOfNotNull(storedPath(FICTION, rest),
                    raw(rest[0]).takeIf { it in WITH_FICTION }?.let { storedPath(it, rest.drop(1)) })
            }
            NONFICTION -> when {
                // Non-Fiction alone has no single stored root; where() handles that case itself.
                rest.isEmpty() -> emptyList()
                else -> listOf(storedPath(raw(rest[0]), rest.drop(1)))
            }
            CHILDREN -> when {
                rest.isEmpty() -> FOR_CHILDREN
                else -> listOf(storedPath(raw(rest[0]), rest.drop(1)))
            }
            else -> listOf(shown.joinToString(" / "))
        }
    }

    /** A path re-spelled for the eye: the whole of it, every segment. */
    fun text(stored: String): String = shown(stored).joinToString(" / ") { british(it) }

    /**
     * An SQL condition on catPath, with its arguments, that matches the rows
     * under a shown path. Non-Fiction alone matches every catalogued row that
     * is not under Fiction or the children's categories.
     */
    fun where(shown: List<String>): Pair<String, List<String>> {
        if (shown == listOf(NONFICTION)) {
            val (sql, args) = whereUnder(listOf(FICTION) + WITH_FICTION + FOR_CHILDREN)
            // Rows with an empty path, or under Unsorted or Documents, are not catalogued, so they
            // never count as Non-Fiction.
            val (plain, plainArgs) = whereUnder(listOf(Bisac.UNSORTED, Bisac.DOCUMENTS))
            val catalogued = "catPath <> '' AND NOT ($plain) AND NOT ($sql)"
            return "($catalogued)" to plainArgs + args
        }
        val stored = stored(shown)
        // "0" is always false in SQL, so the query returns no rows.
        if (stored.isEmpty()) return "0" to emptyList()             // a section with nothing under it
        val (sql, args) = whereUnder(stored)
        return "($sql)" to args
    }

    private fun whereUnder(stored: List<String>): Pair<String, List<String>> {
        // Matches the path itself or anything below it. The " / " in the pattern keeps "Drama"
        // from matching "Dramatics".
        val test = stored.joinToString(" OR ") { "catPath = ? OR catPath LIKE ?" }
        // Two arguments per path, in the same order as the placeholders.
        return test to stored.flatMap { listOf(it, "$it / %") }
    }

    /**
     * Pairs of stored name and shown name for each group. Non-Fiction is listed alphabetically by
     * shown name.
     */
    val PICK: List<Pair<String, List<Pair<String, String>>>> = listOf(
        FICTION to (listOf(FICTION) + WITH_FICTION).map { it to name(it) },
        NONFICTION to Bisac.MAIN.filter { it != FICTION && it !in WITH_FICTION && it !in FOR_CHILDREN }
            .map { it to name(it) }.sortedBy { it.second },
        CHILDREN to FOR_CHILDREN.map { it to name(it) }
    )
}
