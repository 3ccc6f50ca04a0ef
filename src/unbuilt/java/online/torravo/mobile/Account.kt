package online.torravo.mobile

import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mozilla.appservices.fxaclient.FxaConfig
import mozilla.appservices.fxaclient.FxaServer
import mozilla.components.concept.sync.AccountObserver
import mozilla.components.concept.sync.AuthFlowError
import mozilla.components.concept.sync.AuthType
import mozilla.components.concept.sync.DeviceConfig
import mozilla.components.concept.sync.DeviceType
import mozilla.components.concept.sync.FxAEntryPoint
import mozilla.components.concept.sync.OAuthAccount
import mozilla.components.concept.sync.PeriodicSyncConfig
import mozilla.components.concept.sync.Profile
import mozilla.components.concept.sync.SyncConfig
import mozilla.components.concept.sync.SyncEngine
import mozilla.components.service.fxa.FxaAuthData
import mozilla.components.service.fxa.manager.FxaAccountManager
import mozilla.components.service.fxa.sync.GlobalSyncableStoreProvider
import mozilla.components.service.fxa.sync.SyncReason
import mozilla.components.service.fxa.sync.SyncStatusObserver

/**
 * The sync account. Mozilla's FxA client is pointed at a custom server.
 *
 * Sign-in happens in a WebView: [beginSignIn] yields the authorize URL to load, and when the
 * page navigates to the redirect URL, [finish] hands it back to the account manager.
 */
class Account(private val app: BorkApplication) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var manager: FxaAccountManager? = null

    init {
        // History and bookmarks both sync against the app's syncable store.
        GlobalSyncableStoreProvider.configureStore(SyncEngine.History to lazy { app.store.syncable })
        // Lazy, so the store is only read when an engine first needs it.
        GlobalSyncableStoreProvider.configureStore(SyncEngine.Bookmarks to lazy { app.store.syncable })
    }

    /** Whether the account feature is turned on in settings. */
    val enabled get() = app.settings.accountEnabled
    val signedIn get() = manager?.authenticatedAccount() != null
    val needsReauth get() = manager?.accountNeedsReauth() == true
    val email get() = manager?.accountProfile()?.email

    /** A sync is currently in flight (driven by the SyncStatusObserver). */
    var syncing: Boolean = false
        private set

    /** Message from the most recent failure, or null after a successful sync. */
    var lastError: String? = null
        private set

    /** Fired whenever auth or sync state changes, so callers re-render. */
    var onChange: (() -> Unit)? = null

    private val observer = object : AccountObserver {
        override fun onReady(authenticatedAccount: OAuthAccount?) = changed()
        override fun onAuthenticated(account: OAuthAccount, authType: AuthType) = changed()
        override fun onProfileUpdated(profile: Profile) = changed()
        override fun onLoggedOut() = changed()
        override fun onAuthenticationProblems() = changed()
        override fun onFlowError(error: AuthFlowError) = super.onFlowError(error)
    }

    // Tracks the sync cycle to keep [syncing] and [lastError] current.
    private val syncObserver = object : SyncStatusObserver {
        override fun onStarted() { syncing = true; changed() }
        override fun onIdle() {
            syncing = false; lastError = null; changed()
            // After each sync, also run the add-on sync for the signed-in account.
            val m = manager ?: return
            // Add-on sync runs only when an authenticated account exists.
            m.authenticatedAccount()?.let { account ->
                scope.launch { app.addonSync.run(account) }
            }
        }
        override fun onError(error: Exception?) {
            // A null error or one without a message falls back to "sync failed".
            syncing = false; lastError = error?.message ?: "sync failed"; changed()
        }
    }

    fun setEnabled(on: Boolean) {
        app.settings.accountEnabled = on
        // The field is cleared before logout and close run on the captured instance, so a later
        // start() builds a fresh manager instead of reusing the closed one.
        if (on) start() else manager?.let { m -> manager = null; launch { m.logout(); m.close() } }
        changed()
    }

    fun start() {
        // Does nothing while the feature is off, so no manager is created.
        if (!enabled) return
        launch { require().start() }
    }

    /**
     * Begin sign-in. Returns (via [done]) the authorize URL to load in the WebView, or
     * null if it could not be built.
     */
    fun beginSignIn(done: (String?) -> Unit) {
        launch {
            done(require().beginAuthentication(entrypoint = ENTRY, service = ""))
        }
    }

    /** Hand the WebView's final redirect URL back to the client. */
    fun finish(url: String) {
        val uri = Uri.parse(url)
        // Without both code and state, the redirect is dropped silently and the flow stays
        // unfinished.
        val code = uri.getQueryParameter("code") ?: return
        val state = uri.getQueryParameter("state") ?: return
        // Any other action, including a missing one, becomes OtherExternal with that raw value,
        // which may be null.
        val type = when (uri.getQueryParameter("action")) {
            "signin" -> AuthType.Signin
            "signup" -> AuthType.Signup
            "pairing" -> AuthType.Pairing
            else -> AuthType.OtherExternal(uri.getQueryParameter("action"))
        }
        launch { require().finishAuthentication(FxaAuthData(type, code, state)) }
    }

    /** True once the WebView has landed on our registered redirect. */
    fun isRedirect(url: String) = url.startsWith(REDIRECT)

    /**
     * No-op until a manager exists.
     */
    fun syncNow() { manager?.let { launch { it.syncNow(SyncReason.User) } } }
    fun signOut() { manager?.let { m -> launch { m.logout() } } }

    /**
     * Builds the manager on first use and caches it, so observers are registered exactly once per
     * manager. Calls run inside scope on the main dispatcher.
     */
    private fun require(): FxaAccountManager = manager ?: FxaAccountManager(
        context = app,
        config = FxaConfig(
            server = FxaServer.Custom(SERVER),
            clientId = CLIENT_ID,
            redirectUrl = REDIRECT,
        ),
        deviceConfig = DeviceConfig(
            name = "bork on ${Build.MODEL}",
            type = DeviceType.MOBILE,
            capabilities = setOf(),
        ),
        // Only history and bookmarks are synced.
        syncConfig = SyncConfig(setOf(
            SyncEngine.History,
            SyncEngine.Bookmarks,
        ), periodicSyncConfig = PeriodicSyncConfig(periodMinutes = 60, initialDelayMinutes = 1)),
    ).apply {
        register(observer)
        // Sync status events drive [syncing] and [lastError].
        registerForSyncEvents(syncObserver, ProcessLifecycleOwner.get(), autoPause = false)
    }.also { manager = it }

    /**
     * Posted to the main scope, so onChange runs on the main thread after the current callback
     * returns.
     */
    private fun changed() { scope.launch { onChange?.invoke() } }

    /**
     * Any exception is logged, stored in lastError and reported through onChange instead of
     * escaping. With the SupervisorJob, one failed job never cancels the others.
     */
    private fun launch(block: suspend () -> Unit) {
        scope.launch {
            try { block() } catch (e: Exception) {
                Log.e("bork", "[Account]", e)
                lastError = e.message
                changed()
            }
        }
    }

    companion object {
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val SERVER = "https://sync-auth.example"
        /**
         * SERVER, then "/oauth/success/", then CLIENT_ID; it must match the redirect registered
         * for this client.
         */
        const val REDIRECT = "$SERVER/oauth/success/$CLIENT_ID"
        private val ENTRY = object : FxAEntryPoint { override val entryName = "bork-settings" }
    }
}
