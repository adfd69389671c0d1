package io.cloudx.sdk.internal.renderer

/**
 * Ways an external link can be launched: IntentScheme, Activity, CustomTabs.
 */
enum class ExternalLaunchMode {
    IntentScheme,
    Activity,
    CustomTabs,
}
