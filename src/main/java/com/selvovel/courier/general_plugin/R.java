package com.selvovel.courier.general_plugin;

public final class R {
    private R() {
    }

    public static final class array {
        public static int language_entries = 0x7f030001;
        public static int language_values = 0x7f030002;
        public static int punc_entries = 0x7f030003;
        public static int punc_values = 0x7f030004;
        public static int stream_entries = 0x7f030005;
        public static int stream_values = 0x7f030006;
        public static int voicer_cloud_entries = 0x7f030007;
        public static int voicer_cloud_values = 0x7f030008;
        public static int voicer_local_entries = 0x7f030009;
        public static int voicer_local_values = 0x7f03000a;
        public static int voicer_xtts_entries = 0x7f03000b;
        public static int voicer_xtts_values  = 0x7f03000c;

        private array() {
        }
    }

    public static final class mipmap {
        public static int ll_ic_launcher = 0x7f0f0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_id = 0x7f110022;
        public static int app_name = 0x7f110023;
        public static int example_explain = 0x7f110056;
        public static int example_explain_wake = 0x7f110057;
        public static int oneshot_demo_hint = 0x7f11009b;
        public static int oneshot_resource_hint = 0x7f11009c;
        public static int pref_key_iat_show = 0x7f11009d;
        public static int pref_key_translate = 0x7f11009e;
        public static int pref_title_iat_show = 0x7f11009f;
        public static int pref_title_translate = 0x7f1100a0;
        public static int text_begin = 0x7f1100a6;
        public static int text_begin_recognizer = 0x7f1100a7;
        public static int text_download_success = 0x7f1100a8;
        public static int text_isr_abnf_hint = 0x7f1100a9;
        public static int text_tts_source = 0x7f1100aa;
        public static int text_tts_source_en = 0x7f1100ab;
        public static int text_understand_hint = 0x7f1100ac;
        public static int text_upload_contacts = 0x7f1100ad;
        public static int text_upload_success = 0x7f1100ae;
        public static int text_upload_userwords = 0x7f1100af;
        public static int text_userword_empty = 0x7f1100b0;
        public static int tts_toast_format = 0x7f1100b1;
        public static int wake_demo_hint = 0x7f1100b4;

        private string() {
        }
    }
}
