package com.velnerio.desktop.update

import kotlinx.serialization.json.Json

/**
 * The manifest's acceptance rules: a single [evaluate] that checks the
 * signature first, then the manifest's own fields, and finally compares the
 * offered version with the running one.
 *
 * It judges validity only from the manifest itself; the downloaded file is
 * checked against the manifest's hash and size elsewhere.
 */
object ManifestRules {

    /** The only names the installer file may have. */
    val FILE_NAME = Regex("""^VelneRio-\d{1,3}\.\d{1,3}\.\d{1,5}\.msi$""")

    /**
     * Lowercase hex only, so the later string comparison with the computed digest holds without
     * case folding.
     */
    private val SHA256 = Regex("""^[0-9a-f]{64}$""")

    /** Upper bound on the installer size, in bytes. */
    const val MAX_SIZE = 1_073_741_824L

    /**
     * Unknown keys are skipped so that added manifest fields do not make older clients refuse it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param manifestBytes raw manifest bytes, exactly as signed.
     * @param signatureBase64 base64 signature over [manifestBytes].
     * @param key public key the signature is checked with.
     * @param running version of the currently running app.
     */
    fun evaluate(
        manifestBytes: ByteArray,
        signatureBase64: String,
        key: UpdateKey,
        running: AppVersion,
    ): ManifestCheck {
        // The signature is checked before any parsing, so unsigned bytes never reach the JSON
        // decoder.
        if (!key.verifies(manifestBytes, signatureBase64)) {
            return ManifestCheck.Refused(UpdateRefusal.BAD_SIGNATURE, "signature")
        }
        val manifest = try {
            json.decodeFromString(
                UpdateManifest.serializer(),
                manifestBytes.toString(Charsets.UTF_8),
            )
        } catch (e: Exception) {
            return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "json")
        }

        if (manifest.schema != 1) {
            return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "schema ${manifest.schema}")
        }
        val release = manifest.latest
        // A version that fails to parse yields a refusal, not an exception.
        val latest = AppVersion.parse(release.version)
            ?: return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "version")
        // The name must be in the expected form AND match the version.
        if (!FILE_NAME.matches(release.file) || release.file != "VelneRio-$latest.msi") {
            return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "file")
        }
        if (!SHA256.matches(release.sha256)) {
            return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "sha256")
        }
        // A zero or negative size is refused as well as anything over one GiB.
        if (release.size !in 1..MAX_SIZE) {
            return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "size")
        }
        val minSupported = AppVersion.parse(manifest.minSupported)
            ?: return ManifestCheck.Refused(UpdateRefusal.BAD_MANIFEST, "minSupported")
        // Unparseable blocked entries are dropped silently instead of refusing the whole manifest.
        val blocked = manifest.blocked.mapNotNull(AppVersion::parse).toSet()

        return when {
            // Equality is checked first, so an up-to-date app is never reported as blocked.
            latest == running -> ManifestCheck.UpToDate
            latest < running -> ManifestCheck.Refused(
                UpdateRefusal.NOT_NEWER, "$latest < $running",
            )
            latest in blocked -> ManifestCheck.Refused(
                UpdateRefusal.BLOCKED, latest.toString(),
            )
            else -> {
                // The update is required when the manifest says so, when the
                // running version is below minSupported, or when the running
                // version itself is blocked.
                val required = release.mandatory ||
                    running < minSupported ||
                    running in blocked
                ManifestCheck.Available(release, latest, required)
            }
        }
    }
}
