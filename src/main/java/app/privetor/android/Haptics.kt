package app.privetor.android

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Виды тактильного отклика. */
enum class Haptic { ATTENTION, SUCCESS }

/** Проигрывает [haptic] через [view]; на старых Android заменяет CONFIRM ближайшим. */
fun feel(view: View, haptic: Haptic) {
    val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    val constant = when (haptic) {
        Haptic.ATTENTION -> HapticFeedbackConstants.LONG_PRESS
        Haptic.SUCCESS -> if (modern) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.CONTEXT_CLICK
    }
    view.performHapticFeedback(constant)
}

/** То же, что [feel], в форме расширения; своё JVM-имя, чтобы не совпасть с `feel(View, Haptic)`. */
@JvmName("feelView")
fun View.feel(haptic: Haptic) = feel(this, haptic)
