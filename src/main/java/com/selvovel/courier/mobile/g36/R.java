package com.selvovel.courier.mobile.g36;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int enable_impeller = 2131034115;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099745;
        public static int white = 2131099784;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 2131230940;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int launch_image = 2131689473;
        public static int ll_ic_launcher = 2131689474;
        public static int ll_ic_launcher_round = 2131689475;

        private mipmap() {
        }
    }

    public static final class string {
        public static int appName = 2131820577;
        public static int app_name = 2131820579;
        public static int facebook_app_id = 2131820686;
        public static int facebook_client_token = 2131820687;
        public static int flutter_downloader_notification_canceled = 2131820691;
        public static int flutter_downloader_notification_complete = 2131820692;
        public static int flutter_downloader_notification_failed = 2131820693;
        public static int flutter_downloader_notification_in_progress = 2131820694;
        public static int flutter_downloader_notification_paused = 2131820695;
        public static int flutter_downloader_notification_started = 2131820696;
        public static int splash_str = 2131820707;

        private string() {
        }
    }

    public static final class style {
        public static int BlackTheme = 2131886244;
        public static int LaunchTheme = 2131886281;
        public static int NormalTheme = 2131886282;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017156;
        public static int provider_paths = 2132017158;

        private xml() {
        }
    }
}
