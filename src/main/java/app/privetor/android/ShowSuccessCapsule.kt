/*
 * Shows text as a success capsule through showCapsule, passing talkBack on.
 */
package app.privetor.android

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showSuccessCapsule(text: String, talkBack: Boolean) =
    showCapsule(text, MessageKind.SUCCESS, talkBack)
