package io.cloudx.sdk.internal.ilrd.provider;

import M6.a_2;

import d7.E_2;

import io.cloudx.sdk.internal.util.CXResult;

import kotlin.Unit;
import kotlin.enums.EnumEntries;

import org.jetbrains.annotations.NotNull;

public interface IlrdProvider {

    public enum Platform {
        AppLovin,
        LevelPlay;

        @NotNull
        public static EnumEntries<Platform> getEntries() {
            return $ENTRIES;
        }

        private static final /* synthetic */ EnumEntries $ENTRIES = a_2.a(values());
    }

    @NotNull
    E_2 getEvents();

    /**
     * Names which of the two supported platforms this provider reads from.
     */
    @NotNull
    Platform getPlatform();

    /**
     * Subscribe and unsubscribe both report their outcome as a CXResult that carries no value on
     * success.
     */
    @NotNull
    CXResult<Unit> subscribe();

    @NotNull
    CXResult<Unit> unsubscribe();
}
