package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

public interface CloudXAdViewSize {
    final class Companion {

        /**
         * INSTANCE must stay declared before Standard and MREC, because their initializers call
         * INSTANCE.of and would throw on a null INSTANCE.
         */
        static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * 320 by 50; toString gives "CloudXAdViewSize.Standard: Width = 320, Height = 50".
         */
        @NotNull
        private static final CloudXAdViewSize Standard = INSTANCE.of(320, 50, "Standard");

        @NotNull
        private static final CloudXAdViewSize MREC = INSTANCE.of(300, 250, "MREC");


        @NotNull
        public final CloudXAdViewSize getStandard() {
            return Standard;
        }

        @NotNull
        private CloudXAdViewSize of(final int width, final int height, final String name) {
            // No equals is defined, so two sizes with the same width and height still compare
            // unequal unless they are the same instance.
            return new CloudXAdViewSize() {
                @Override
                public int getW() {
                    return width;
                }

                @Override
                public int getH() {
                    return height;
                }

                @Override
                public String toString() {
                    return "CloudXAdViewSize." + name + ": Width = " + getW() + ", Height = " + getH();
                }

            };
        }

        @NotNull
        public final CloudXAdViewSize getMREC() {
            return MREC;
        }
    }

    int getW();

    int getH();

    @NotNull
    Companion COMPANION = Companion.INSTANCE;

    @NotNull
    static CloudXAdViewSize getMREC() {
        return COMPANION.getMREC();
    }

    @NotNull
    static CloudXAdViewSize getStandard() {
        return COMPANION.getStandard();
    }
}
