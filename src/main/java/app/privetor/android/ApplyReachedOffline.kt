/*
 * Sets offline to the opposite of whether the reach check was answered.
 */
package app.privetor.android

internal fun ConnectedViewModel.applyReachedOffline(answered: Boolean) = setOffline(!answered)
