package uk.jj.shelfmark.data

/** A raw `author` value and how many books carry it.
 *
 * @property name the author string exactly as stored in the library.
 * @property n how many books carry that exact string.
 * @property sameAsTitle how many of those [n] books have this author string matching their own title.
 */
public data class AuthorRaw(public val name: String, public val n: Int, public val sameAsTitle: Int = 0)
