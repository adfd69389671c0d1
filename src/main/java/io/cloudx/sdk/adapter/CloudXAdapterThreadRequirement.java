package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

public interface CloudXAdapterThreadRequirement {

    final class Companion {

        /**
         * INSTANCE must stay declared first, because the MAIN, BACKGROUND and ANY initializers
         * call INSTANCE.of and would throw on a null INSTANCE.
         */
        static final Companion INSTANCE = new Companion();

        private Companion() {}

        @NotNull
        private static final CloudXAdapterThreadRequirement MAIN = INSTANCE.of("MAIN");

        @NotNull
        private static final CloudXAdapterThreadRequirement BACKGROUND = INSTANCE.of("BACKGROUND");

        @NotNull
        private static final CloudXAdapterThreadRequirement ANY = INSTANCE.of("ANY");

        @NotNull
        public final CloudXAdapterThreadRequirement getMAIN() {
            return MAIN;
        }

        @NotNull
        public final CloudXAdapterThreadRequirement getBACKGROUND() {
            return BACKGROUND;
        }

        @NotNull
        public final CloudXAdapterThreadRequirement getANY() {
            return ANY;
        }

        /**
         * Only name differs between instances and equals is not defined, so requirements are told
         * apart by identity. For example, toString gives "CloudXAdapterThreadRequirement: MAIN".
         */
        @NotNull
        private CloudXAdapterThreadRequirement of(final String name) {
            return new CloudXAdapterThreadRequirement() {
                @Override
                public String toString() {
                    return "CloudXAdapterThreadRequirement: " + name;
                }
            };
        }
    }

    @NotNull
    Companion COMPANION = Companion.INSTANCE;

    @NotNull
    static CloudXAdapterThreadRequirement getANY() {
        return COMPANION.getANY();
    }

    @NotNull
    static CloudXAdapterThreadRequirement getBACKGROUND() {
        return COMPANION.getBACKGROUND();
    }

    @NotNull
    static CloudXAdapterThreadRequirement getMAIN() {
        return COMPANION.getMAIN();
    }
}
