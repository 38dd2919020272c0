package app.privetor.android

import org.json.JSONObject

data class ServerPerson(
    val id: String,
    val name: String,
    val publicId: String,
    val favorite: Boolean = false,
) {
    companion object {
        fun parse(json: JSONObject) = ServerPerson(
            json.getString("id"),
            json.optString("name"),
            json.optString("publicId"),
            json.optBoolean("favorite"),
        )
    }
}
