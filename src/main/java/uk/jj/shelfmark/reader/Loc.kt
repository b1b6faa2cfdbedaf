package uk.jj.shelfmark.reader

/** A reading position. */
data class Loc(
  val cfi: String = "",
  val fraction: Float = 0f,        // whole-book progress
  val section: Int = 0,            // current section
  val sections: Int = 0,
  val loc: Int = 0,                // location within the book
  val locTotal: Int = 0,
  val timeSection: Float = 0f,     // progress through this chapter
  val chapter: String = "",
  val excerpt: String = "",
  val screen: Int = 0,             // page-screen within the current section
  val screens: Int = 0,            // total page-screens in the current section
  val screensExact: Boolean = false, // whether screens/screen are exact
)
