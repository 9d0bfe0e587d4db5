/*
 * The desktop's AppSettings: every preference lives in one JSON object in a file of the data
 * folder. The object is held in a StateFlow, so each getter is a mapped view that emits at once and
 * again whenever its value changes; each setter rewrites the whole file atomically off the calling
 * thread, then publishes the new object.
 */
package com.syrenex

import com.syrenex.sys.DataFile
import com.syrenex.sys.ioDispatcher
import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** [AppSettings] stored as JSON in [file]; a missing or unreadable file reads as all defaults. */
class DesktopSettings(private val file: DataFile) : AppSettings {
    /**
     * The file is read only here, once, when the object is built. After that every getter reads
     * from this in-memory object, and only edit replaces it.
     */
    private val state = MutableStateFlow(load())
    /**
     * Edits run one at a time, so each one copies the object the previous edit published. Without
     * the lock, two setters could copy the same state.value, and the later write would drop the
     * earlier change.
     */
    private val writeLock = Mutex()

    /**
     * Any failure gives an empty object, and then every getter returns its default. Failures
     * include a missing file, text that is not JSON, or a top-level value that is not an object.
     */
    private fun load(): JsonObject =
        runCatching { Json.parseToJsonElement(file.readText()).jsonObject }.getOrElse { JsonObject(emptyMap()) }

    /**
     * Only keys touched by change differ; all other keys are carried over from the current object.
     */
    private suspend fun edit(change: MutableMap<String, JsonElement>.() -> Unit) = writeLock.withLock {
        val next = JsonObject(state.value.toMutableMap().apply(change))
        withContext(ioDispatcher) {
            // A failed write throws from the setter before state changes. Collectors keep seeing
            // what is on disk and never see a value that was not saved.
            if (!file.replaceAtomically(next.toString().encodeToByteArray())) error("settings not saved")
        }
        // Publishing only after the write means an observer that sees a value can rely on it being
        // in the file.
        state.value = next
    }

    /**
     * Every edit makes state emit, but distinctUntilChanged lets a getter emit only when its
     * mapped value differs. For example, setThemeMode does not wake collectors of pinEnabled().
     */
    private fun <T> read(value: (JsonObject) -> T): Flow<T> = state.map(value).distinctUntilChanged()

    /**
     * A primitive that does not parse as a boolean or int, such as "length": 3.5, gives the
     * default instead of failing.
     */
    private fun JsonObject.bool(key: String, default: Boolean) = this[key]?.jsonPrimitive?.booleanOrNull ?: default
    private fun JsonObject.int(key: String, default: Int) = this[key]?.jsonPrimitive?.intOrNull ?: default
    /**
     * Only a JSON string counts. "themeMode": 1 or "themeMode": true reads as null, so the
     * caller's default applies.
     */
    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A stored name that matches no entry falls back to SYSTEM, the same as an absent key.
     */
    override fun themeMode(): Flow<ThemeMode> =
        read { o -> ThemeMode.entries.firstOrNull { it.name == o.string(THEME) } ?: ThemeMode.SYSTEM }
    override suspend fun setThemeMode(mode: ThemeMode) = edit { put(THEME, JsonPrimitive(mode.name)) }

    /**
     * After this the file holds an empty object, and every getter emits its default.
     */
    override suspend fun resetAll() = edit { clear() }

    override fun autoLockTimeout(): Flow<AutoLockTimeout> =
        read { o -> AutoLockTimeout.entries.firstOrNull { it.name == o.string(AUTO_LOCK) } ?: AutoLockTimeout.FIVE_MINUTES }
    override suspend fun setAutoLockTimeout(timeout: AutoLockTimeout) = edit { put(AUTO_LOCK, JsonPrimitive(timeout.name)) }

    /**
     * A missing or non-object value gives all defaults. Inside a present object each field falls
     * back on its own, so a stored object holding only "length": 20 keeps the other five defaults.
     */
    override fun passwordOptions(): Flow<PasswordOptions> = read { o ->
        val p = o[PASSWORD_OPTIONS] as? JsonObject ?: return@read PasswordOptions()
        val d = PasswordOptions()
        PasswordOptions(
            length = p.int("length", d.length),
            upper = p.bool("upper", d.upper),
            lower = p.bool("lower", d.lower),
            digits = p.bool("digits", d.digits),
            symbols = p.bool("symbols", d.symbols),
            avoidSimilar = p.bool("avoidSimilar", d.avoidSimilar),
        )
    }
    /**
     * The nested object is replaced whole, never merged with the stored one.
     */
    override suspend fun setPasswordOptions(options: PasswordOptions) = edit {
        put(PASSWORD_OPTIONS, buildJsonObject {
            put("length", options.length)
            put("upper", options.upper)
            put("lower", options.lower)
            put("digits", options.digits)
            put("symbols", options.symbols)
            put("avoidSimilar", options.avoidSimilar)
        })
    }

    override fun screenshotsAllowed(): Flow<Boolean> = read { it.bool(SCREENSHOTS, true) }
    override suspend fun setScreenshotsAllowed(allowed: Boolean) = edit { put(SCREENSHOTS, JsonPrimitive(allowed)) }

    override fun onboardingCompleted(): Flow<Boolean> = read { it.bool(ONBOARDED, false) }
    /**
     * All four keys go in one edit, so there is one file write and observers see them change
     * together.
     */
    override suspend fun completeOnboarding(name: String, pinEnabled: Boolean, biometricEnabled: Boolean) = edit {
        put(ONBOARDED, JsonPrimitive(true))
        put(USER_NAME, JsonPrimitive(name))
        put(PIN, JsonPrimitive(pinEnabled))
        put(BIOMETRIC, JsonPrimitive(biometricEnabled))
    }

    override fun userName(): Flow<String> = read { it.string(USER_NAME) ?: "" }
    override suspend fun setUserName(name: String) = edit { put(USER_NAME, JsonPrimitive(name)) }

    override fun pinEnabled(): Flow<Boolean> = read { it.bool(PIN, false) }
    /**
     * Falls back to 4 when no length has been stored; the stored value is returned unchecked.
     */
    override fun pinLength(): Flow<Int> = read { it.int(PIN_LENGTH, 4) }
    /**
     * The flag and the length are saved together in one write.
     */
    override suspend fun setPinEnabled(enabled: Boolean, length: Int) = edit {
        put(PIN, JsonPrimitive(enabled))
        put(PIN_LENGTH, JsonPrimitive(length))
    }

    override fun biometricEnabled(): Flow<Boolean> = read { it.bool(BIOMETRIC, false) }
    override suspend fun setBiometricEnabled(enabled: Boolean) = edit { put(BIOMETRIC, JsonPrimitive(enabled)) }

    private companion object {
        const val THEME = "themeMode"
        const val AUTO_LOCK = "autoLockTimeout"
        const val PASSWORD_OPTIONS = "passwordOptions"
        const val SCREENSHOTS = "screenshotsAllowed"
        const val ONBOARDED = "onboardingCompleted"
        const val USER_NAME = "userName"
        const val PIN = "pinEnabled"
        const val PIN_LENGTH = "pinLength"
        const val BIOMETRIC = "biometricEnabled"
    }
}
