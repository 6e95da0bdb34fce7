package com.ralretix.ownerapp;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558403;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131558404;
        public static int gcm_defaultSenderId = 2131558424;
        public static int google_api_key = 2131558425;
        public static int google_app_id = 2131558426;
        public static int google_crash_reporting_api_key = 2131558427;
        public static int google_storage_bucket = 2131558428;
        public static int project_id = 2131558429;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623936;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034125;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165205;
        public static int ic_launcher_monochrome = 2131165206;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131755008;
    }

    public static final class raw {
        private raw() {
        }

        public static int callback_notification = 2131492864;
        public static int order_notification = 2131492867;
    }
}
