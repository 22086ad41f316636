package ir.dordavia.app;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_monochrome = 2131296258;
        public static int ic_launcher_round = 2131296259;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968604;
        public static int ic_notification = 2130968605;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
        public static int gcm_defaultSenderId = 2131427361;
        public static int google_api_key = 2131427362;
        public static int google_app_id = 2131427363;
        public static int google_crash_reporting_api_key = 2131427364;
        public static int google_storage_bucket = 2131427365;
        public static int project_id = 2131427427;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dordavia = 2131492874;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int file_paths = 2131623938;
    }

    public static final class raw {
        private raw() {}
        public static int ofl_vazirmatn = 2131361793;
    }

    public static final class font {
        private font() {}
        public static int vazirmatn_bold = 2131034112;
        public static int vazirmatn_medium = 2131034113;
        public static int vazirmatn_regular = 2131034114;
        public static int vazirmatn_semibold = 2131034115;
    }
}
