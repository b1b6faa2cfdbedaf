package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function3
import uk.jj.shelfmark.data.Book

internal class BookUiKtBookDetailsSheet11117(val book: Book) : Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
    // Skip redrawing when the inputs are unchanged.
    if ((changed and 0x11) == 16) {
      // For example, changed = 0x10 passes the mask and 0x11 or 0x01 does not. Even then, skipping
      // needs the composer's consent.
      if (composer.skipping) {
        composer.skipToGroupEnd()
        return
      }
    }
    val text: String
    // A book with no path is offered for download. Otherwise progress above zero shows Continue,
    // and zero or less shows Read.
    if (book.path == null) {
      text = "Download and read"
    } else {
      text = if (book.progress > 0f) "Continue" else "Read"
    }
    Text(text)
  }
}
