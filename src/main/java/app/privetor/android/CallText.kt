package app.privetor.android

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val russian: Locale = Locale.forLanguageTag("ru")
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
private val dayFormat = DateTimeFormatter.ofPattern("d MMM", russian)
private val fullFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Итог звонка глазами [userId]. Входящий звонок, который не соединился и не был отклонён,
 * считается пропущенным (нет ответа, отмена звонящим, фильтр «только контакты», недоступность).
 */
fun outcome(call: ServerCall, userId: String): String {
    val incoming = call.calleeId == userId
    return when {
        !call.terminal -> "Идёт звонок"
        call.connectedAt != null -> if (incoming) "Входящий" else "Исходящий"
        call.reason == "declined" -> "Отклонённый"
        incoming -> "Пропущенный"
        else -> "Без ответа"
    }
}

/** Короткая дата звонка: сегодня — время, вчера — «вчера», в этом году — «5 мар.», иначе — полная дата. */
fun callShortDate(createdAt: String, now: ZonedDateTime = ZonedDateTime.now()): String {
    val instant = runCatching { Instant.parse(createdAt) }
        .recoverCatching { OffsetDateTime.parse(createdAt).toInstant() }
        .getOrNull() ?: return ""
    val at = instant.atZone(now.zone)
    val day = at.toLocalDate()
    val today = now.toLocalDate()
    return when {
        day == today -> at.format(timeFormat)
        day == today.minusDays(1) -> "вчера"
        day.year == today.year -> at.format(dayFormat)
        else -> at.format(fullFormat)
    }
}
