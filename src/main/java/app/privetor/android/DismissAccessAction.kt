/*
 * Wraps the view model's dismissAccess in a plain no-argument callback.
 */
package app.privetor.android

class DismissAccessAction(
  private val viewModel: ConnectedViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.dismissAccess()
  }
}
