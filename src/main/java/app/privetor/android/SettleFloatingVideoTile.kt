/*
 * Ends a drag of the floating video tile: it jumps position to the last drag offset without
 * animating, clears dragging, and raises settle by one, for example from 3 to 4.
 */
package app.privetor.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun settleFloatingVideoTile(
    position: Animatable<Offset, AnimationVector2D>,
    dragAt: MutableState<Offset>,
    dragging: MutableState<Boolean>,
    settle: MutableIntState
) {
    position.snapTo(dragAt.value)
    dragging.value = false
    settle.intValue = settle.intValue + 1
}
