/*
 * Defines the fixed metric-name strings the renderer reports under. They are grouped by area:
 * fullscreen presentation, leaks, reward outcome, watchdog, teardown, OMID, MRAID and navigation,
 * clicks, lifecycle, HTML and WebView, VAST and video. Each name is a public static final String
 * set from a literal, so it is a compile-time constant. Java copies such values into the classes
 * that use them, and a changed value reaches those callers only after they are recompiled. The
 * class has no methods and no per-instance state.
 */
package io.cloudx.sdk.internal.renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Canonical metric names emitted by the renderer.
 */
public final class RendererMetricName {
    /**
     * The private constructor stops code outside the class from creating instances, so the only
     * object of this type is INSTANCE.
     */
    private RendererMetricName() {
    }

    /**
     * INSTANCE has no fields to read, because every name is static, so callers read the constants
     * directly and this object carries no data.
     */
    @NotNull
    public static final RendererMetricName INSTANCE = new RendererMetricName();

    // ======================================
    // Fullscreen presentation failures.
    // ======================================

    public static final String FULLSCREEN_INTERSTITIAL_PRESENT_FAILED = "fullscreen_interstitial_present_failed";
    /**
     * This is the rewarded counterpart of the interstitial failure name, so the same presentation
     * failure is counted separately for each ad format.
     */
    public static final String FULLSCREEN_REWARDED_PRESENT_FAILED = "fullscreen_rewarded_present_failed";

    // ======================================
    // Fullscreen leaks.
    // ======================================

    public static final String FULLSCREEN_INTERSTITIAL_LEAK = "fullscreen_interstitial_leak";
    /**
     * The leak names follow the same per-format split as the failure names, and differ from them
     * only in the last word of the value.
     */
    public static final String FULLSCREEN_REWARDED_LEAK = "fullscreen_rewarded_leak";

    // ======================================
    // Fullscreen reward outcome.
    // ======================================

    public static final String FULLSCREEN_REWARD_EARNED = "fullscreen_reward_earned";
    /**
     * This pairs with the earned name, so one reward outcome can be told apart from the other by
     * its value alone.
     */
    public static final String FULLSCREEN_REWARD_FORFEIT = "fullscreen_reward_forfeit";

    // ======================================
    // Fullscreen watchdog stuck-phase signals.
    // ======================================

    public static final String RENDERER_FULLSCREEN_WATCHDOG_STUCK_LOAD = "renderer_stuck_load";
    /**
     * The emitted value drops the fullscreen and watchdog words that appear in the constant name,
     * so dashboards must be searched by the string "renderer_stuck_load", not by the field name.
     */
    public static final String RENDERER_FULLSCREEN_WATCHDOG_STUCK_READY = "renderer_stuck_ready";
    /**
     * This follows the same shortened pattern as the load phase: renderer_stuck plus the phase
     * word.
     */
    public static final String RENDERER_FULLSCREEN_WATCHDOG_STUCK_IMPRESSION = "renderer_stuck_impression";
    /**
     * The close phase uses the same pattern, which gives four watchdog names with the shared
     * prefix "renderer_stuck_".
     */
    public static final String RENDERER_FULLSCREEN_WATCHDOG_STUCK_CLOSE = "renderer_stuck_close";

    // ======================================
    // Fullscreen Activity teardown and crash close.
    // ======================================

    public static final String RENDERER_FULLSCREEN_ANDROID_SINGLETASK_TEARDOWN = "renderer_fullscreen_android_singletask_teardown";
    /**
     * Unlike the watchdog values, this value keeps "fullscreen" in it.
     */
    public static final String RENDERER_FULLSCREEN_CRASH_CLOSE = "renderer_fullscreen_crash_close";

    // ======================================
    // OMID failures and MRAID custom close.
    // ======================================

    @NotNull
    public static final String OMID_JS_INJECTION_FAILED = "method_renderer_omid_js_injection_failed";
    @NotNull
    public static final String OMID_CONTEXT_FAILED = "method_renderer_omid_context_failed";
    @NotNull
    public static final String OMID_SESSION_FAILED = "method_renderer_omid_session_failed";
    @NotNull
    public static final String OMID_ADEVENTS_FAILED = "method_renderer_omid_ad_events_failed";
    @NotNull
    public static final String OMID_MEDIA_EVENTS_FAILED = "method_renderer_omid_media_events_failed";
    @NotNull
    public static final String OMID_IMPRESSION_FIRE_FAILURE = "method_renderer_omid_impression_fire_failure";
    @NotNull
    public static final String OMID_ACTIVATION_FAILED = "method_renderer_omid_activation_failed";
    @NotNull
    public static final String OMID_PARTNER_MISSING = "method_renderer_omid_partner_missing";
    @NotNull
    public static final String OMID_CONFIGURATION_FAILED = "method_renderer_omid_configuration_failed";
    @NotNull
    public static final String MRAID_CUSTOM_CLOSE_IGNORED = "method_renderer_mraid_custom_close_ignored";

    /**
     * This OMID value starts with "renderer_" and not "method_renderer_" like the OMID names
     * above, so a filter on one prefix will not match it.
     */
    public static final String OMID_VIDEO_NO_VERIFICATION = "renderer_omid_video_no_verification";

    // ======================================
    // Bridge, MRAID and navigation rejections.
    // ======================================

    public static final String BRIDGE_REJECTED = "method_renderer_bridge_rejected";

    /** A creative {@code mraid.close()} call was rejected. */
    public static final String MRAID_CLOSE_REJECTED = "method_renderer_mraid_close_rejected";

    /** A creative {@code mraid.unload()} call was rejected. */
    public static final String MRAID_UNLOAD_REJECTED = "method_renderer_mraid_unload_rejected";

    /** A creative {@code mraid.open(url)} call was denied. */
    public static final String MRAID_OPEN_DENIED = "method_renderer_mraid_open_denied";
    /** A WebView navigation was denied. */
    public static final String NAVIGATION_DENIED = "method_renderer_navigation_denied";
    /** A banner ad view leaked. */
    public static final String RENDERER_BANNER_LEAK = "method_renderer_banner_leak";

    // ======================================
    // MRAID expand / resize errors
    // ======================================

    /** A creative {@code mraid.expand()} call ended in an error. */
    public static final String MRAID_EXPAND_ERROR = "renderer_mraid_expand_error";
    /** A creative {@code mraid.resize()} call ended in an error. */
    public static final String MRAID_RESIZE_ERROR = "renderer_mraid_resize_error";

    // ======================================
    // Clicks
    // ======================================

    public static final String CLICK_BLOCKED = "renderer_click_blocked";
    /**
     * Click names use the plain "renderer_" prefix, not the "method_renderer_" prefix used by the
     * bridge and navigation group just above.
     */
    public static final String CLICK_DESTINATION = "renderer_click_destination";
    /**
     * The "_ms" unit is part of the emitted name, so it appears in any metric keyed by this
     * string.
     */
    public static final String CLICK_LATENCY_MS = "renderer_click_latency_ms";

    // ======================================
    // Render lifecycle
    // ======================================

    public static final String LOAD_FAILED = "renderer_load_failed";
    /**
     * Load and render failures have separate names, so a failure while loading is not counted as a
     * render failure.
     */
    public static final String RENDER_FAILED = "renderer_render_failed";
    public static final String RENDER_SUCCESS = "renderer_render_success";
    public static final String RENDERER_END_CARD_SHOWN = "renderer_end_card_shown";
    /** A close happened before the impression. */
    public static final String CLOSE_BEFORE_IMPRESSION = "renderer_close_before_impression";

    // ======================================
    // HTML / media / WebView / subresource
    // ======================================

    public static final String CREATIVE_SIZE_BYTES = "renderer_creative_size_bytes";
    /**
     * Like the other timing values, this one carries its "_ms" unit in the string itself.
     */
    public static final String HTML_LOAD_MS = "renderer_html_load_ms";
    public static final String HTML_PAINT_MS = "renderer_html_paint_ms";
    public static final String MEDIA_LOAD_FAILURE = "renderer_media_load_failure";
    public static final String NO_COMPATIBLE_MEDIA = "renderer_no_compatible_media";
    public static final String SUBRESOURCE_FAILURE = "renderer_subresource_failure";
    public static final String WEBVIEW_CRASH = "renderer_webview_crash";
    public static final String WEBVIEW_CREATE_MS = "renderer_webview_create_ms";

    // ======================================
    // VAST
    // ======================================

    public static final String VAST_ERROR_CODE = "renderer_vast_error_code";
    /**
     * The value says "media_missing" without the word "file" from the constant name, so searches
     * must use the value.
     */
    public static final String VAST_MEDIA_FILE_MISSING = "renderer_vast_media_missing";
    public static final String VAST_PARSE_ERROR = "renderer_vast_parse_error";
    public static final String VAST_TRACKER_DROPPED = "renderer_vast_tracker_dropped";
    public static final String VAST_UNFIRED_EVENT = "renderer_vast_unfired_event";
    public static final String VAST_WRAPPER_DEPTH = "renderer_vast_wrapper_depth";
    public static final String VAST_WRAPPER_RESOLUTION = "renderer_vast_wrapper_resolution";

    // ======================================
    // Video playback
    // ======================================

    public static final String VIDEO_COMPLETE = "renderer_video_complete";
    /**
     * Each video name is its own string, so the quartile and completion events are separate
     * metrics rather than one metric with a stage field.
     */
    public static final String VIDEO_ERROR = "renderer_video_error";
    public static final String VIDEO_FIRST_QUARTILE = "renderer_video_first_quartile";
    public static final String VIDEO_MIDPOINT = "renderer_video_midpoint";
    public static final String VIDEO_SKIP = "renderer_video_skip";
    public static final String VIDEO_START = "renderer_video_start";
    public static final String VIDEO_THIRD_QUARTILE = "renderer_video_third_quartile";
    /**
     * The value ends in "_ms" although the constant name does not, so the unit shows only in the
     * emitted string.
     */
    public static final String VIDEO_TTFF = "renderer_video_ttff_ms";

}
