/*
 * Wraps a view model so that invoking it starts profile editing.
 */
package ir.dordavia.app.ui.profile

internal class ProfileScreenStartEditing(private val viewModel: ProfileViewModel) : () -> Unit {

    override fun invoke() {
        viewModel.startEditing()
    }
}
