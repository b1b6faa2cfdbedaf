package uk.jj.shelfmark.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause/dispose step of the goal card's resume effect; there is nothing to undo.
 */
private fun LifecycleResumePauseEffectScope.GoalCardPauseOrDisposeResult(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
