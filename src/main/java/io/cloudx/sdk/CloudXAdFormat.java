package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Formats are plain objects, not an enum. of() never overrides equals, so compare against the
 * shared constants and not freshly built formats.
 */
public interface CloudXAdFormat {

    @NotNull
    String getName();

    @NotNull
    Companion INSTANCE = Companion.INSTANCE;

    static @NotNull CloudXAdFormat getBANNER() {
        return INSTANCE.getBANNER();
    }

    static @NotNull CloudXAdFormat getMREC() {
        return INSTANCE.getMREC();
    }

    static @NotNull CloudXAdFormat getINTERSTITIAL() {
        return INSTANCE.getINTERSTITIAL();
    }

    static @NotNull CloudXAdFormat getREWARDED() {
        return INSTANCE.getREWARDED();
    }

    static @NotNull CloudXAdFormat getNATIVE() {
        return INSTANCE.getNATIVE();
    }

    @SuppressWarnings({"MemberVisibilityCanBePrivate", "unused"})
    final class Companion {

        private Companion() {
        }

        // This must stay above the format fields. Static initializers run in textual order, and
        // each field calls INSTANCE.of, so moving it lower would throw NullPointerException.
        static final Companion INSTANCE = new Companion();

        private static @NotNull
        final CloudXAdFormat BANNER = INSTANCE.of("BANNER");
        private static @NotNull
        final CloudXAdFormat MREC = INSTANCE.of("MREC");
        private static @NotNull
        final CloudXAdFormat INTERSTITIAL = INSTANCE.of("INTERSTITIAL");
        private static @NotNull
        final CloudXAdFormat REWARDED = INSTANCE.of("REWARDED");
        private static @NotNull
        final CloudXAdFormat NATIVE = INSTANCE.of("NATIVE");

        // Private, so exactly these five formats exist. Each call creates a distinct object.
        private @NotNull CloudXAdFormat of(final @NotNull String name) {
            return new CloudXAdFormat() {
                @Override
                public @NotNull String getName() {
                    return name;
                }
            };
        }

        public @NotNull CloudXAdFormat getBANNER() {
            return BANNER;
        }

        public @NotNull CloudXAdFormat getMREC() {
            return MREC;
        }

        public @NotNull CloudXAdFormat getINTERSTITIAL() {
            return INTERSTITIAL;
        }

        public @NotNull CloudXAdFormat getREWARDED() {
            return REWARDED;
        }

        public @NotNull CloudXAdFormat getNATIVE() {
            return NATIVE;
        }

    }
}
