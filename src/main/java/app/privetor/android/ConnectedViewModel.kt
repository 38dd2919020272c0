package app.privetor.android

import io.livekit.android.room.track.CameraPosition

internal const val UPDATE_REQUIRED = "Эта версия Privetor устарела"

private const val START_RETRIES = 2
private const val RESTORING = "Восстанавливаем связь…"
private const val ACCESS_ASKED = "signInAccessAsked"
private const val MISSED_SEEN = "missedSeenAt"

@Volatile
private var mediaWarm = false

private fun cameraSide(front: Boolean) = if (front) CameraPosition.FRONT else CameraPosition.BACK
