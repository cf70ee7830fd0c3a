package com.velnerio.desktop.update

/** Adapts an [UpdateClient] to the [UpdateSource] interface. */
fun UpdateClient.asSource(): UpdateSource = object : UpdateSource {
    // Delegates through the receiver explicitly, since an unqualified call would recurse into this
    // object's own method.
    override suspend fun fetchManifest() = this@asSource.fetchManifest()
    // Progress reports go through unchanged to the client's download.
    override suspend fun download(
        release: UpdateRelease,
        onProgress: (done: Long, total: Long) -> Unit,
    ) = this@asSource.download(release, onProgress = onProgress)
}
