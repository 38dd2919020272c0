/*
 * Feeds each emitted Haptic to feel, using the root view fixed at construction.
 */
package app.privetor.android

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

class HapticFlowCollector(
  private val root: View,
) : FlowCollector<Haptic> {
  override suspend fun emit(value: Haptic) {
    feel(root, value)
  }
}
