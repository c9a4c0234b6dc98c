package com.quavadex.pos;

/** Resource IDs. */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_pos_ai = 0x7f040006;
        public static int ic_pos_bag = 0x7f040007;
        public static int ic_pos_debug = 0x7f040008;
        public static int ic_pos_dispatch = 0x7f040009;
        public static int ic_pos_logout = 0x7f04000a;
        public static int ic_pos_map = 0x7f04000b;
        public static int ic_pos_orders = 0x7f04000c;
        public static int ic_pos_pickup = 0x7f04000d;
        public static int ic_pos_reprint = 0x7f04000e;
        public static int ic_pos_retail = 0x7f04000f;
        public static int ic_pos_search = 0x7f040010;
        public static int ic_pos_settings = 0x7f040011;
        public static int ic_pos_shift = 0x7f040012;
        public static int ic_pos_status = 0x7f040013;
        public static int ic_pos_weigh = 0x7f040014;
        public static int zxs_logo = 0x7f040022;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }
}
