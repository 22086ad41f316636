package ir.dordavia.app.upload

/**
 * Where a completed upload lands inside the project; [wire] is the value sent for it.
 */
enum class UploadTarget(val wire: String) {
    /**
     * Constant names can change; the wire strings are what gets sent.
     */
    DIRECTORY_ARCHIVE("directory_archive"),

    SOURCE_CODE("source_code"),
}
