/*
 * Adapts setShortDescription on the view model into a String-to-Unit function value.
 */
package ir.dordavia.app.ui.projects

private class SetShortDescriptionFunction(val receiver: ProjectEditViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiver.setShortDescription(value)
    }
}
