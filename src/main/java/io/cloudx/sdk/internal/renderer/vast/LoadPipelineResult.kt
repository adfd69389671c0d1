/*
 * Calls the ad's loadPipeline and returns its result unchanged.
 */
package io.cloudx.sdk.internal.renderer.vast

internal suspend fun VastFullscreenAd.loadPipelineResult() = loadPipeline()
