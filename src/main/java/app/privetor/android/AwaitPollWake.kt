/*
 * Suspends until a value can be received from pollWake, taking it.
 */
package app.privetor.android

internal suspend fun ConnectedViewModel.awaitPollWake() {
    pollWake.receive()
}
