/*
 * Runs a fullscreen presentation through a launched Activity. show stores the payload, starts the
 * activity and suspends until the dismiss flag becomes true. Afterwards it finishes the activity
 * and clears the payload, even if the coroutine is cancelled. The activity reports itself through
 * onActivityCreated and onActivityDestroyed and gets back the presentation id. A destroy carrying
 * an older id then cannot dismiss the current presentation.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import java.lang.ref.WeakReference

internal class FullscreenPresentationSlot<P>(
    activityClass: Class<out Activity>,
    private val startActivity: (Context) -> Unit = { context ->
        context.startActivity(
            Intent(context, activityClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    },
) {

    private val dismiss = MutableStateFlow(false)
    private var activePresentationId = 0L
    private var currentActivity: WeakReference<Activity>? = null

    var currentPayload: P? = null
        private set

    // Returns false without signalling when no live activity is attached, such as before
    // onActivityCreated or after the activity was collected.
    fun dismissCurrent(): Boolean {
        currentActivity?.get() ?: return false
        dismiss.value = true
        return true
    }

    fun onActivityCreated(activity: Activity): Long {
        currentActivity = WeakReference(activity)
        return activePresentationId
    }

    fun onActivityDestroyed(activity: Activity, presentationId: Long, shouldDismiss: Boolean) {
        if (shouldDismiss && presentationId == activePresentationId) {
            dismiss.value = true
        }
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }

    fun requestDismiss() {
        dismiss.value = true
    }

    suspend fun show(context: Context, payload: P) {
        try {
            currentPayload = payload
            dismiss.value = false
            // The id is bumped before launch, so the new activity receives the fresh value from
            // onActivityCreated.
            activePresentationId++
            startActivity(context)
            // Suspends until a dismiss is requested
            dismiss.first { it }
        } finally {
            dismiss.value = false
            currentActivity?.get()?.finish()
            currentPayload = null
        }
    }
}
