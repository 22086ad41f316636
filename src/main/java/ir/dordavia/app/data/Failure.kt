package ir.dordavia.app.data

/**
 * A classified error with a user-facing Farsi message.
 */
sealed class Failure {
    /**
     * Shown to users and used as ApiException's message; every instance built in Failures carries
     * Farsi text.
     */
    abstract val message: String

    /** The server answered with an error [status]; [field] optionally names the offending input. */
    data class Rejected(val status: Int, override val message: String, val field: String? = null) : Failure()

    /** The server could not be reached or did not answer in time. */
    data class Offline(override val message: String) : Failure()

    /** Any other failure that could not be classified. */
    data class Unreadable(override val message: String) : Failure()
}
