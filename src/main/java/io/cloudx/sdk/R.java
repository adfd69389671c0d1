package io.cloudx.sdk;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int isTablet = 2131034118;

        private bool() {
        }
    }

    public static final class layout {
        public static int cloudx_native_in_banner_compact = 2131558600;
        public static int cloudx_native_in_banner_mrec = 2131558601;

        private layout() {
        }
    }

    public static final class id {
        public static int cloudx_native_image_asset_uri = 2131362022;
        public static int cloudx_nib_body = 2131362023;
        public static int cloudx_nib_cta = 2131362024;
        public static int cloudx_nib_icon = 2131362025;
        public static int cloudx_nib_media = 2131362026;
        public static int cloudx_nib_options = 2131362027;
        public static int cloudx_nib_title = 2131362028;

        private id() {
        }
    }
}
