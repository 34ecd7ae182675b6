package jp.welrania.wwvbemulator;

public final class R {

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034221;
        public static final int purple_200 = 2131034718;
        public static final int purple_500 = 2131034719;
        public static final int purple_700 = 2131034720;
        public static final int teal_200 = 2131034733;
        public static final int teal_700 = 2131034734;
        public static final int white = 2131034737;
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165338;
        public static final int ic_launcher_foreground = 2131165339;
    }

    public static final class id {
        public static final int adView = 2131230790;
        public static final int dst0 = 2131230895;
        public static final int dst1 = 2131230896;
        public static final int group = 2131230933;
        public static final int textView4 = 2131231162;
        public static final int textView5 = 2131231163;
        public static final int textview1 = 2131231173;
        public static final int textview2 = 2131231174;
        public static final int textview3 = 2131231175;
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        public static final int action_settings = 2131689499;
        public static final int app_name = 2131689501;
        public static final int banner_ad_app_id = 2131689503;
        public static final int banner_ad_unit_id = 2131689504;
        public static final int byou = 2131689511;
        public static final int gatu = 2131689539;
        public static final int hello_world = 2131689540;
        public static final int hun = 2131689542;
        public static final int itigatu = 2131689545;
        public static final int jikan = 2131689546;
        public static final int nen = 2131689634;
        public static final int niti = 2131689635;
        public static final int nitime = 2131689636;
        public static final int youbi = 2131689658;
    }

    public static final class style {
        public static final int Theme_WWVBEmulator = 2131755593;
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
    }

    private R() {
    }
}
