package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens click destinations outside the app from the application context, so every launch starts a
 * new task. `intent:` URLs are parsed as intents, everything else (http, https, market) is viewed
 * by whichever activity handles it. A failed launch comes back as a failed [Result].
 */
internal class ExternalLinkHandlerImpl(context: Context) : ExternalLinkHandler {

    private val appContext: Context = context.applicationContext

    override fun invoke(url: String): Result<ExternalLaunchMode> = runCatching {
        val isIntentScheme = url.startsWith("intent:", ignoreCase = true)
        val intent = if (isIntentScheme) {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
        if (isIntentScheme) ExternalLaunchMode.IntentScheme else ExternalLaunchMode.Activity
    }
}
