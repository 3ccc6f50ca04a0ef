/*
 * Holds every option handed to the Glean SDK core in one mutable data class, so Kotlin generates
 * equality, hashing, copy and destructuring over all twenty-three constructor properties. No
 * property has a default, including the nullable ones, so each caller must pass every value
 * explicitly.
 */
package mozilla.telemetry.glean.internal

/**
 * Configuration for Glean.
 *
 * Contains configuration options that control the behavior of the Glean SDK.
 */
data class InternalConfiguration(
    var dataPath: String,
    var applicationId: String,
    var languageBindingName: String,
    var uploadEnabled: Boolean,
    var maxEvents: UInt?,
    var delayPingLifetimeIo: Boolean,
    var appBuild: String,
    var useCoreMps: Boolean,
    var trimDataToRegisteredPings: Boolean,
    var logLevel: LevelFilter?,
    var rateLimit: PingRateLimit?,
    var enableEventTimestamps: Boolean,
    var experimentationId: String?,
    var enableInternalPings: Boolean,
    var pingSchedule: Map<String, List<String>>,
    var pingLifetimeThreshold: ULong,
    var pingLifetimeMaxTime: ULong,
    var maxPendingPingsCount: ULong?,
    var maxPendingPingsDirectorySize: ULong?,
    var sessionMode: SessionMode,
    var sessionSampleRate: Double,
    var sessionInactivityTimeoutMs: ULong,
    var eventsPingAccelerationFactor: UInt?
) {
    /**
     * Empty, but it gives extension functions a place to attach as members of
     * InternalConfiguration.Companion.
     */
    companion object
}
