/*
 * A lifecycle pause-or-dispose result whose effect does nothing when the lifecycle pauses or the
 * composition is disposed.
 */
package uk.jj.shelfmark.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(
	private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
	override fun runPauseOrOnDisposeEffect() = Unit
}
