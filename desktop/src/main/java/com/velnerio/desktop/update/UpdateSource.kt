package com.velnerio.desktop.update

/**
 * Where the update comes from. The model asks a source for the manifest and the package.
 */
interface UpdateSource {
    /** returns the raw manifest bytes together with the accompanying text */
    suspend fun fetchManifest(): Pair<ByteArray, String>?

    /**
     * onProgress receives the bytes read so far and the total.
     */
    suspend fun download(release: UpdateRelease, onProgress: (read: Long, total: Long) -> Unit): DownloadResult
}
