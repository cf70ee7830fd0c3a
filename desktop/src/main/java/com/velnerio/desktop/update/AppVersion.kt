package com.velnerio.desktop.update

import kotlin.comparisons.compareValuesBy

/**
 * 앱 버전. `major.minor.build` 형태만 받는다 (예: `0.1.0`).
 *
 * 비교는 필드 단위(major → minor → build)로 이루어진다. 그러므로 `0.2.0`은
 * `0.1.99`보다 크다.
 */
data class AppVersion(val major: Int, val minor: Int, val build: Int) : Comparable<AppVersion> {

    /**
     * Fields compare in order, so 1.0.0 is greater than 0.255.65535.
     */
    override fun compareTo(other: AppVersion): Int = compareValuesBy(this, other, AppVersion::major, AppVersion::minor, AppVersion::build)

    override fun toString(): String = "$major.$minor.$build"

    companion object {
        /**
         * Digit limits keep toInt from overflowing; the range check below narrows 999 and 99999
         * further.
         */
        private val PATTERN = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,5})$""")

        /**
         * `major.minor.build` 형태면 버전을, 형식이 안 맞거나 필드가 받는 범위
         * (major·minor 0..255, build 0..65535)를 벗어나면 `null`을 돌려준다.
         */
        fun parse(text: String?): AppVersion? {
            // Surrounding whitespace is ignored; null or mismatched text gives null.
            val match = PATTERN.matchEntire(text?.trim() ?: return null) ?: return null
            val (ma, mi, bu) = match.destructured
            val version = AppVersion(ma.toInt(), mi.toInt(), bu.toInt())
            // Example: 256.0.0 matches the pattern but is rejected here.
            return version.takeIf { it.major in 0..255 && it.minor in 0..255 && it.build in 0..65535 }
        }
    }
}
