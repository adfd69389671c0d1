package io.cloudx.sdk.internal.nefta

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Holds the [NeftaState] in memory and persists it to SharedPreferences, so a session survives a
 * process restart. Reads are synchronous; writes reach disk in the background, in order, with only
 * the latest state written when several saves come at once.
 */
internal class CXNeftaStateRepository(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaStateRepository"),
) {
    private val _state = MutableStateFlow(load())

    val state: NeftaState
        get() = _state.value

    init {
        scope.launch { _state.drop(1).collect { persist(it) } }
    }

    fun save(state: NeftaState) {
        _state.value = state
    }

    /** Stops persisting; a save still in the queue may be lost. */
    fun cancel() {
        scope.cancel()
    }

    private fun load() = NeftaState(
        nuid = prefs.getString(KEY_NUID, null),
        sessionId = prefs.getInt(KEY_SESSION_ID, 0),
        sessionStartTime = prefs.getLong(KEY_SESSION_START_TIME, 0L),
        lastActiveTimestamp = prefs.getLong(KEY_LAST_ACTIVE, 0L),
        adOpportunityId = prefs.getInt(KEY_AD_OPPORTUNITY_ID, 0),
    )

    private fun persist(state: NeftaState) {
        prefs.edit()
            .putString(KEY_NUID, state.nuid)
            .putInt(KEY_SESSION_ID, state.sessionId)
            .putLong(KEY_SESSION_START_TIME, state.sessionStartTime)
            .putLong(KEY_LAST_ACTIVE, state.lastActiveTimestamp)
            .putInt(KEY_AD_OPPORTUNITY_ID, state.adOpportunityId)
            .commit()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_nefta_state"
        private const val KEY_NUID = "nuid"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_SESSION_START_TIME = "session_start_time"
        private const val KEY_LAST_ACTIVE = "last_active_timestamp"
        private const val KEY_AD_OPPORTUNITY_ID = "ad_opportunity_id"

        fun create(context: Context): CXNeftaStateRepository =
            CXNeftaStateRepository(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
