package com.galrovex.landlineim;

public final class R {
    public static final class raw {
        public static int keep = 0x7f0f0000;
        public static int message_received_alert = 0x7f0f0001;

        private raw() {}
    }

    public static final class drawable {
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0700f0;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0700f1;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0700f2;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0700f3;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0700f4;
        public static int rn_edit_text_material = 0x7f070106;
        public static int src_assets_walls_wall_brushed = 0x7f070108;
        public static int src_assets_walls_wall_brushed_thumb = 0x7f070109;
        public static int src_assets_walls_wall_mesh1 = 0x7f07010a;
        public static int src_assets_walls_wall_mesh1_thumb = 0x7f07010b;
        public static int src_assets_walls_wall_mesh2 = 0x7f07010c;
        public static int src_assets_walls_wall_mesh2_thumb = 0x7f07010d;
        public static int src_assets_walls_wall_selected_bronze = 0x7f07010e;
        public static int src_assets_walls_wall_speaker = 0x7f07010f;
        public static int src_assets_walls_wall_speaker_thumb = 0x7f070110;
        public static int ic_stat_im = 0x7f0700b3;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int API_URL = 0x7f100000;
        public static int app_name = 0x7f10001e;
        public static int build_config_package = 0x7f100025;

        public static int react_native_dev_server_ip = 0x7f1000ea;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000d;
        public static int LandlineDialogTheme = 0x7f11012c;

        private style() {}
    }

    public static final class integer {

        public static int react_native_dev_server_port = 0x7f090046;

        private integer() {}
    }
    private R() {}
}
