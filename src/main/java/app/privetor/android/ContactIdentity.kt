package app.privetor.android

import java.net.URI
import java.text.BreakIterator
import java.util.Locale

const val NAME_LIMIT = 60

// Address shape accepted by the server.
private val SERVER_EMAIL = Regex(
    "^(?:[A-Za-z0-9_'+\\-]+\\.)*[A-Za-z0-9_'+\\-]*[A-Za-z0-9_+-]" +
        "@(?:[A-Za-z0-9][A-Za-z0-9\\-]*\\.)+[A-Za-z]{2,}$"
)

private fun normalizedInvitationCode(value: String): String? {
    // Six characters without I, O, 0 or 1, in either case, returned uppercase: "ab2c9k" gives
    // "AB2C9K".
    if (!value.matches(Regex("[A-HJ-NP-Z2-9]{6}", RegexOption.IGNORE_CASE))) return null
    return value.uppercase(Locale.ROOT)
}

// Accepts a bare invitation code, a web link on the links origin under /i/,
// or a privetor://invite/ link; anything else yields null.
fun registrationInvite(value: String, links: String): String? {
    return try {
        val input = value.trim()
        // A bare invitation code is accepted as is.
        val raw = normalizedInvitationCode(input)
        if (raw != null) return raw
        val uri = java.net.URI(input)
        val expected = java.net.URI(links)
        if (uri.userInfo != null || uri.query != null || uri.fragment != null)
            return null
        val path = when {
            uri.scheme == "https" && uri.host == expected.host &&
                uri.port == expected.port -> "/i/"
            uri.scheme == "privetor" &&
                uri.host == "invite" &&
                uri.port == -1 ->
                "/"
            else -> return null
        }
        // Any text after the code fails the code pattern, so "/i/AB2C9K/x" yields null.
        if (!uri.path.startsWith(path)) return null
        normalizedInvitationCode(uri.path.removePrefix(path))
    } catch (e: Throwable) {
        null
    }
}

fun normalizedPublicId(value: String): String? {
    val compact = value.filterNot(Char::isWhitespace)
    // Nine digits with no leading zero; spaces anywhere are ignored.
    return if (compact.matches(Regex("[1-9][0-9]{8}"))) compact else null
}

fun formattedPublicId(value: String): String =
    normalizedPublicId(value)?.chunked(3)?.joinToString(" ") ?: value

fun normalizedEmail(value: String): String? =
    value.trim().takeIf { it.length <= 254 && SERVER_EMAIL.matches(it) }?.lowercase(Locale.ROOT)

fun emailLike(value: String): Boolean =
    value.trim().matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))

fun clipName(value: String, limit: Int = NAME_LIMIT): String {
    if (value.length <= limit) return value
    val boundary = BreakIterator.getCharacterInstance()
    boundary.setText(value)
    // Cut at the last grapheme boundary within the limit, so a grapheme
    // crossing the limit is dropped whole.
    return value.substring(0, boundary.preceding(limit + 1).coerceAtLeast(0))
}

// A web link must be exactly /c/<token> on the links origin; the app scheme
// only needs the token shape.
fun contactToken(value: String, links: String): String? {
    return try {
        val input = value.trim()
        val uri = java.net.URI(input)
        val expected = java.net.URI(links)
        if (uri.userInfo != null || uri.query != null || uri.fragment != null)
            return null
        val token = when {
            uri.scheme == "https" && uri.host == expected.host &&
                uri.port == expected.port ->
                uri.path.removePrefix("/c/")
            uri.scheme == "privetor" && uri.host == "contact" && uri.port == -1 ->
                uri.path.removePrefix("/")
            else -> return null
        }
        token.takeIf {
            // removePrefix leaves a path without "/c/" unchanged, so the web path is compared
            // whole.
            it.matches(Regex("[a-f0-9]{32}")) &&
                (uri.scheme == "privetor" || uri.path == "/c/$it")
        }
    } catch (e: Throwable) {
        null
    }
}
