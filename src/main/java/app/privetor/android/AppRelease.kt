/*
 * Holds one app release and maps it to and from JSON. parse reads the same keys that toJson
 * writes.
 */
package app.privetor.android

import org.json.JSONObject

data class AppRelease(
    val code: Int,
    val version: String,
    val sha256: String,
    val bytes: Long,
    val notes: String,
) {
    /**
     * Derived from version on each access, so version "1.2.3" gives a URL ending in
     * Privetor-1.2.3.apk.
     */
    val url get() = "https://api.service.example/downloads/Privetor-$version.apk"

    fun toJson() = JSONObject()
        .put("versionCode", code)
        .put("versionName", version)
        .put("sha256", sha256)
        .put("bytes", bytes)
        .put("notes", notes)

    companion object {
        fun parse(json: JSONObject) =
            AppRelease(
                code = json.getInt("versionCode"),
                version = json.getString("versionName"),
                sha256 = json.getString("sha256"),
                bytes = json.getLong("bytes"),
                notes = json.optString("notes").take(1_000),
            ).also {
                // Throws IllegalArgumentException unless code > 0, version looks like 1.2.3 or
                // 1.2.3-dev, sha256 is 64 lowercase hex digits, and bytes is in 1..150,000,000.
                require(
                    it.code > 0 &&
                        it.version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-dev)?")) &&
                        it.sha256.matches(Regex("[a-f0-9]{64}")) &&
                        it.bytes in 1L..150_000_000L,
                )
            }
    }
}
