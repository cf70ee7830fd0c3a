package com.velnerio.desktop.update

/** 매니페스트를 확인한 결과. */
sealed interface ManifestCheck {
    /**
     * version and required come from the manifest, alongside release.
     */
    data class Available(
        val release: UpdateRelease,
        /** 매니페스트에서 읽은 버전. */
        val version: AppVersion,
        /** 필수 업데이트인지 여부. */
        val required: Boolean,
    ) : ManifestCheck

    /**
     * A single shared instance, so it can be matched with is or ==.
     */
    data object UpToDate : ManifestCheck

    /** 업데이트를 거부한 이유와 설명. */
    data class Refused(val reason: UpdateRefusal, val detail: String) : ManifestCheck
}
