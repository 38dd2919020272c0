package app.privetor.android

import android.content.Context
import java.io.File
import org.json.JSONObject

interface SessionStore {
    fun read(): JSONObject
    fun write(value: JSONObject)
    fun clear()
}

/** The session JSON in one private file, replaced whole on every write. */
class SessionVault(context: Context, name: String = "privetor_session") : SessionStore {
    private val file = File(context.noBackupFilesDir, "$name.json")

    override fun read(): JSONObject = if (file.isFile) JSONObject(file.readText()) else JSONObject()

    override fun write(value: JSONObject) {
        val partial = File(file.path + ".part")
        partial.writeText(value.toString())
        check(partial.renameTo(file))
    }

    override fun clear() {
        check(!file.exists() || file.delete())
    }
}
