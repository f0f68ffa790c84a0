package com.cyrizo.carmax;

public final class R {
    public static final class array {
        public static final int interval_array=0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int color=0x7f070000;
    }
    public static final class drawable {
        public static final int car_icon=0x7f020000;
        public static final int car_icon_background=0x7f020001;
        public static final int ic_menu_add=0x7f020002;
        public static final int ic_menu_delete=0x7f020003;
        public static final int ic_menu_help=0x7f020004;
        public static final int ic_menu_home=0x7f020005;
        public static final int ic_menu_manage=0x7f020006;
        public static final int ic_menu_preferences=0x7f020007;
        public static final int ic_menu_refresh=0x7f020008;
        public static final int ic_menu_save=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int main_ico=0x7f02000b;
        public static final int new_car__notification_icon=0x7f02000c;
        public static final int newcar=0x7f02000d;
    }
    public static final class id {
        public static final int BotSettingSaveButton=0x7f090005;
        public static final int SaveSearchHelperText=0x7f090018;
        public static final int cars_list_context_menu=0x7f090019;
        public static final int delete=0x7f09001c;
        public static final int delete_all=0x7f09001d;
        public static final int desc=0x7f090011;
        public static final int entry=0x7f090016;
        public static final int image=0x7f09000f;
        public static final int intervaltext=0x7f090001;
        public static final int label=0x7f090015;
        public static final int loadsearch=0x7f090020;
        public static final int main_menu=0x7f09001e;
        public static final int new_icon=0x7f090013;
        public static final int new_num=0x7f09000c;
        public static final int newcars=0x7f09000b;
        public static final int newsearch=0x7f090021;
        public static final int ok=0x7f090017;
        public static final int price=0x7f090010;
        public static final int progressBar=0x7f090006;
        public static final int removed_num=0x7f09000e;
        public static final int removedcars=0x7f09000d;
        public static final int savesearch=0x7f09001f;
        public static final int searchbot=0x7f090022;
        public static final int searchinterval=0x7f090002;
        public static final int secdesc=0x7f090012;
        public static final int title=0x7f090008;
        public static final int total_num=0x7f09000a;
        public static final int totalcars=0x7f090009;
        public static final int update=0x7f09001a;
        public static final int update_all=0x7f09001b;
        public static final int updatingtext=0x7f090007;
        public static final int useled=0x7f090003;
        public static final int usesearchbot=0x7f090000;
        public static final int usevibrate=0x7f090004;
        public static final int webview=0x7f090014;
    }
    public static final class layout {
        public static final int apppref=0x7f030000;
        public static final int cars_list=0x7f030001;
        public static final int images_and_text_row=0x7f030002;
        public static final int loadcarsearch=0x7f030003;
        public static final int main=0x7f030004;
        public static final int savecarsearch=0x7f030005;
        public static final int searchbot=0x7f030006;
    }
    public static final class menu {
        public static final int list_context_menu=0x7f080000;
        public static final int menu=0x7f080001;
    }
    public static final class string {
        public static final int displaycarslist=0x7f040003;
        public static final int displaycarslistadapter=0x7f040004;
        public static final int intervaltext=0x7f04000a;
        public static final int loadcarsearchlist=0x7f040002;
        public static final int menu_preferences_label=0x7f040007;
        public static final int newsearch=0x7f040000;
        public static final int savecarsearch=0x7f040001;
        public static final int savenotavailable=0x7f040005;
        public static final int useled=0x7f040008;
        public static final int usesearchbot=0x7f040006;
        public static final int usevibrate=0x7f040009;
    }
    public static final class style {
        public static final int MyBackground=0x7f060000;
    }
}
