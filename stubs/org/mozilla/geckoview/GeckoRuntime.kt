// Stand-in for GeckoView (org.mozilla.geckoview), used because no registry serves GeckoView.
package org.mozilla.geckoview

import android.content.Context

/** The process-wide half of the engine: settings, storage and add-ons. */
class GeckoRuntime private constructor(context: Context, val settings: GeckoRuntimeSettings) {
    val storageController = StorageController()
    val webExtensionController = WebExtensionController(context)

    /** The last telemetry preference the app reported. */
    var telemetryEnabled = false
        private set

    fun notifyTelemetryPrefChanged(enabled: Boolean) {
        telemetryEnabled = enabled
    }

    companion object {
        @JvmStatic
        fun create(context: Context, settings: GeckoRuntimeSettings) =
            GeckoRuntime(context.applicationContext ?: context, settings)
    }
}

/** Site data. This engine keeps none, so clearing only records which flags were cleared. */
class StorageController internal constructor() {
    /** Every flag cleared so far, OR-ed together. */
    var clearedFlags = 0L
        private set

    /**
     * The result comes back already complete, and its listeners still run on a later main-looper
     * turn. In GeckoView the result completes only once the engine has cleared the data.
     */
    fun clearData(flags: Long): GeckoResult<Void> {
        clearedFlags = clearedFlags or flags
        return GeckoResult.fromValue(null)
    }

    object ClearFlags {
        const val ALL = 512L
    }
}

/** Runtime settings; the three vars can change while the runtime runs. */
class GeckoRuntimeSettings private constructor() {
    var javaScriptEnabled = true
    var remoteDebuggingEnabled = false
    var forceUserScalableEnabled = false
    var contentBlocking = ContentBlocking.Settings.Builder().build()
        private set
    var consoleOutput = false
        private set
    var aboutConfigEnabled = false
        private set
    var globalPrivacyControlEnabled = false
        private set
    var extensionsWebAPIEnabled = false
        private set
    var preferredColorScheme = COLOR_SCHEME_SYSTEM
        private set
    var loginAutofillEnabled = true
        private set
    var translationsOfferPopup = true
        private set

    class Builder {
        private val s = GeckoRuntimeSettings()
        fun contentBlocking(v: ContentBlocking.Settings) = apply { s.contentBlocking = v }
        fun consoleOutput(v: Boolean) = apply { s.consoleOutput = v }
        fun remoteDebuggingEnabled(v: Boolean) = apply { s.remoteDebuggingEnabled = v }
        fun aboutConfigEnabled(v: Boolean) = apply { s.aboutConfigEnabled = v }
        fun javaScriptEnabled(v: Boolean) = apply { s.javaScriptEnabled = v }
        fun globalPrivacyControlEnabled(v: Boolean) = apply { s.globalPrivacyControlEnabled = v }
        fun extensionsWebAPIEnabled(v: Boolean) = apply { s.extensionsWebAPIEnabled = v }
        fun preferredColorScheme(v: Int) = apply { s.preferredColorScheme = v }
        fun forceUserScalableEnabled(v: Boolean) = apply { s.forceUserScalableEnabled = v }
        fun loginAutofillEnabled(v: Boolean) = apply { s.loginAutofillEnabled = v }
        fun translationsOfferPopup(v: Boolean) = apply { s.translationsOfferPopup = v }
        fun build() = s
    }

    companion object {
        const val COLOR_SCHEME_SYSTEM = -1
    }
}

object ContentBlocking {
    object EtpLevel {
        const val DEFAULT = 1
    }

    object CookieBehavior {
        const val ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS = 5
    }

    /** Tracking-protection settings, kept as given. */
    class Settings private constructor() {
        var antiTracking = 0
            private set
        var enhancedTrackingProtectionLevel = EtpLevel.DEFAULT
            private set
        var cookieBehavior = 0
            private set
        var cookieBehaviorPrivateMode = 0
            private set
        var safeBrowsing = 0
            private set
        var queryParameterStrippingEnabled = false
            private set
        var queryParameterStrippingPrivateBrowsingEnabled = false
            private set

        class Builder {
            private val s = Settings()
            fun antiTracking(v: Int) = apply { s.antiTracking = v }
            fun enhancedTrackingProtectionLevel(v: Int) = apply { s.enhancedTrackingProtectionLevel = v }
            fun cookieBehavior(v: Int) = apply { s.cookieBehavior = v }
            fun cookieBehaviorPrivateMode(v: Int) = apply { s.cookieBehaviorPrivateMode = v }
            fun safeBrowsing(v: Int) = apply { s.safeBrowsing = v }
            fun queryParameterStrippingEnabled(v: Boolean) = apply { s.queryParameterStrippingEnabled = v }
            fun queryParameterStrippingPrivateBrowsingEnabled(v: Boolean) =
                apply { s.queryParameterStrippingPrivateBrowsingEnabled = v }
            fun build() = s
        }
    }
}
