package app.privetor.android

/** The server's time as estimated on this device from replies and pushes. */
class ServerClock {
    @Volatile private var offset = 0L
    @Volatile private var roundTrip = Long.MAX_VALUE

    fun now() = System.currentTimeMillis() + offset

    /** A reply stamped [serverMs] came back between [sentMs] and [receivedMs]; the tightest round trip wins. */
    @Synchronized
    fun record(serverMs: Long, sentMs: Long, receivedMs: Long) {
        val trip = receivedMs - sentMs
        if (trip < 0 || trip > roundTrip) return
        roundTrip = trip
        offset = serverMs - (sentMs + receivedMs) / 2
    }

    /** A push sent at [sentAtMs] has arrived, so the server's time is at least that. */
    @Synchronized
    fun recordPush(sentAtMs: Long) {
        val behind = sentAtMs - now()
        if (behind > 0) offset += behind
    }
}

val serverClock = ServerClock()
