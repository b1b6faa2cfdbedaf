package uk.jj.shelfmark.stats

/**
 * One milestone on the dashboard: the thing being counted, the count reached to date, and the next
 * count worth calling a milestone, if there is one.
 *
 * @param what what is being counted.
 * @property icon the name of the icon shown with the milestone.
 * @param unit what one step of it counts.
 * @property next the next milestone above [have], or null when there is none.
 */
data class Milestone(
    val what: String,
    val icon: String,
    val reached: Int?,
    val next: Int?,
    val have: Int,
    val unit: String,
)
