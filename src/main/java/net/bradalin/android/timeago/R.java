package net.bradalin.android.timeago;

public final class R {
    public static final class string {
        private string() {}
        public static final int time_ago_day         = 0x7f1001ef;
        public static final int time_ago_hour        = 0x7f1001f0;
        public static final int time_ago_minute      = 0x7f1001f1;
        public static final int time_ago_month       = 0x7f1001f2;
        public static final int time_ago_prefix      = 0x7f1001f3;
        public static final int time_ago_seconds     = 0x7f1001f4;
        public static final int time_ago_suffix      = 0x7f1001f5;
        public static final int time_ago_year        = 0x7f1001f6;
    }
    public static final class plurals {
        private plurals() {}
        public static final int time_ago_days   = 0x7f0f0007;
        public static final int time_ago_hours  = 0x7f0f0008;
        public static final int time_ago_minutes= 0x7f0f0009;
        public static final int time_ago_months = 0x7f0f000a;
        public static final int time_ago_years  = 0x7f0f000b;
    }
    private R() {}
}
