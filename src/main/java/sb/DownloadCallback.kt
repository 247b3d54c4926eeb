package sb

/** Hears how a file download ended: the downloaded file's path, or the reason it failed. */
interface DownloadCallback {
    /**
     * Gets the work's final state name, such as FAILED or CANCELLED.
     */
    fun onDownloadFailed(errorMessage: String)

    fun onDownloadSuccess(downloadFilePath: String)
}
