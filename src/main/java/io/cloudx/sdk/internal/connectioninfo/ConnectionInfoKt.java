package io.cloudx.sdk.internal.connectioninfo;

import H6.o_2;

import org.jetbrains.annotations.Nullable;

public final class ConnectionInfoKt {
    /**
     * Codes: Unknown 0, Ethernet 1, WIFI 2, MobileUnknown 3, Mobile2g 4 up to Mobile5g 7. Null
     * also gives 0.
     */
    public static final int toOrtbConnectionType(@Nullable ConnectionType $this$toOrtbConnectionType) {
        if ($this$toOrtbConnectionType != null) {
            switch (WhenMappings.$EnumSwitchMapping$0[$this$toOrtbConnectionType.ordinal()]) {
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 4:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 5;
                case 7:
                    return 6;
                case 8:
                    return 7;
                // Reached only for a constant that has no slot in WhenMappings; such a value
                // throws instead of mapping to 0.
                default:
                    throw new o_2();
            }
        }
        return 0;
    }

    public static final class WhenMappings {
        /**
         * Indexed by ordinal and holding case labels 1 to 8; a constant that is not listed keeps
         * 0.
         */
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] mapping = new int[ConnectionType.values().length];
            // NoSuchFieldError is swallowed so a missing enum constant leaves its slot at 0 rather
            // than failing class init.
            try {
                mapping[ConnectionType.Unknown.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.Ethernet.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.WIFI.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.MobileUnknown.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.Mobile2g.ordinal()] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.Mobile3g.ordinal()] = 6;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.Mobile4g.ordinal()] = 7;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[ConnectionType.Mobile5g.ordinal()] = 8;
            } catch (NoSuchFieldError e) {}
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
