package online.torravo.mobile

import android.app.Application

import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

/**
 * Owns the one GeckoRuntime everything draws from.
 *
 * GeckoView is the Firefox engine; a runtime is the process-wide
 * half of it (network, storage, the works) while each GeckoSession
 * is a page. There is exactly one, created lazily on first use and
 * held for the life of the app.
 *
 * The privacy settings below: tracking protection, partitioned
 * cookies, safe browsing, GPC in the headers.
 */
class BorkApplication : Application() {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException, as do
     * store and addons.
     */
    lateinit var settings: Settings
        private set

    lateinit var store: Store
        private set

    lateinit var addons: Addons
        private set

    /** Created lazily, on first use. */
    val runtime: GeckoRuntime by lazy { createRuntime() }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the other services are built, so anything reading instance from here on
        // gets this object.
        instance = this
        settings = Settings(this)
        store = Store(this)
        addons = Addons(this)
    }

    /**
     * Runs once, on first access to runtime. The javascript, remoteDebugging and forceZoom values
     * are read only then, so later changes to them do not reach this runtime.
     */
    private fun createRuntime(): GeckoRuntime {
        // Tracking protection, partitioned cookies, safe browsing and
        // query-parameter stripping
        val contentBlocking = ContentBlocking.Settings.Builder()
            .antiTracking(302)
            .enhancedTrackingProtectionLevel(ContentBlocking.EtpLevel.DEFAULT)
            .cookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS)
            .cookieBehaviorPrivateMode(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY_AND_ISOLATE_OTHERS)
            .safeBrowsing(31744)
            .queryParameterStrippingEnabled(true)
            .queryParameterStrippingPrivateBrowsingEnabled(true)
            .build()

        val runtimeSettings = GeckoRuntimeSettings.Builder()
            .contentBlocking(contentBlocking)
            // Keep page console messages out of logcat
            .consoleOutput(false)
            .remoteDebuggingEnabled(settings.remoteDebugging)
            // about:config -- the whole of Firefox's settings, found
            // by searching it
            .aboutConfigEnabled(true)
            .javaScriptEnabled(settings.javascript)
            .globalPrivacyControlEnabled(true)
            // Add-ons are Firefox's own extensions -- the real
            // Manifest V2 kind, uBlock Origin included
            .extensionsWebAPIEnabled(true)
            // Follow the system's light or dark theme
            .preferredColorScheme(GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM)
            // Pinch-zoom even on pages that forbid it, when the user
            // asks for it
            .forceUserScalableEnabled(settings.forceZoom)
            // No built-in login manager
            .loginAutofillEnabled(false)
            .translationsOfferPopup(false)
            .build()

        // Created with the application as context, so the runtime is not tied to any activity's
        // lifetime.
        val created = GeckoRuntime.create(this, runtimeSettings)
        // Telemetry stays off
        created.notifyTelemetryPrefChanged(false)
        return created
    }

    companion object {
        /**
         * Set in onCreate, and throws if read before the application has been created.
         */
        lateinit var instance: BorkApplication
            private set
    }
}
