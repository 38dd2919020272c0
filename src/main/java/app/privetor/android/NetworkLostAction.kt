/*
 * Network state stays true only if an active network differs from the given one; without a usable
 * network, the view model goes offline.
 */
package app.privetor.android

import android.net.Network

internal class NetworkLostAction(
    private val viewModel: ConnectedViewModel,
    private val network: Network,
) {
    fun run() {
        val active = viewModel.connectivity.activeNetwork
        viewModel.networkState = active != null && active != network
        if (!viewModel.networkUsable) viewModel.offline = true
    }
}
