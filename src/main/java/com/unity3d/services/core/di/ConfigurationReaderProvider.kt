/*
 * A singleton provider that returns a new ConfigurationReader on every invoke and takes nothing
 * from the registry.
 */
package com.unity3d.services.core.di

import com.unity3d.services.core.configuration.ConfigurationReader

import kotlin.jvm.functions.Function0

internal object ConfigurationReaderProvider : Function0<ConfigurationReader> {
    override fun invoke(): ConfigurationReader {
        return ConfigurationReader()
    }
}
