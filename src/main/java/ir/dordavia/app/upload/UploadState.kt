package ir.dordavia.app.upload

/** State of an upload, as exposed to observers. */
sealed class UploadState {
    /** Nothing is being sent; holds the queued records. */
    data class Idle(val queued: List<UploadRecord> = emptyList()) : UploadState()

    data class Running(
        val record: UploadRecord,
        val sentChunks: Int,
        val totalChunks: Int,
        val bytesDone: Long,
    ) : UploadState() {
        /**
         * A zero or negative chunk total reports 0 instead of dividing by it; 3 of 4 chunks gives
         * 0.75.
         */
        val progress: Float get() = if (totalChunks <= 0) 0f else sentChunks.toFloat() / totalChunks
    }

    data class Done(val record: UploadRecord, val projectId: Int) : UploadState()

    data class Failed(val record: UploadRecord, val reason: String) : UploadState()
}
