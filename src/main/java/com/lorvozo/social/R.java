package com.lorvozo.social;

public final class R {
    public static final class drawable {
        public static final int facebook_icon=0x7f020078;
        public static final int twitter_icon=0x7f0200bc;
    }
    public static final class id {
        public static final int callback_facebook=0x7f060010;
        public static final int callback_twitter=0x7f060011;
        public static final int dialog_login_error=0x7f06000c;
        public static final int dialog_login_facebook_error=0x7f06000d;
        public static final int dialog_post_error=0x7f06000e;
        public static final int dialog_post_facebook_error=0x7f06000f;
        public static final int loading_wheel=0x7f06013d;
        public static final int twitterlogin=0x7f06013c;
    }
    public static final class layout {
        public static final int twitter_login=0x7f030034;
    }
    public static final class string {
        public static final int twitter_loading_login_string=0x7f080007;
        public static final int twitter_loading_post_response_string=0x7f080005;
        public static final int twitter_loading_post_string=0x7f080004;
        public static final int twitter_loading_retweet_string=0x7f080006;
        public static final int twitter_loading_string=0x7f080003;
        public static final int twitter_post_cancel=0x7f080002;
        public static final int twitter_post_share=0x7f080001;
        public static final int twitter_post_title=0x7f080000;
    }
}
