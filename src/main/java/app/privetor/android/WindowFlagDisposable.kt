/*
 * Disposal handle that clears a window flag and does nothing when the window is null.
 */
package app.privetor.android

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(
  private val window: Window?,
  private val flag: Int,
) : DisposableEffectResult {
  override fun dispose() {
    window?.clearFlags(flag)
  }
}
