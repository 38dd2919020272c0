/*
 * Shows text as an error capsule through showCapsule, passing talkBack on.
 */
package app.privetor.android

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showErrorCapsule(text: String, talkBack: Boolean) =
    showCapsule(text, MessageKind.ERROR, talkBack)
