package net.dranovex.letsmuv;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040000;
        public static final int blue=0x7f040002;
        public static final int gray=0x7f040003;
        public static final int red=0x7f040001;
        public static final int white=0x7f040004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int calorie=0x7f020000;
        public static final int distance=0x7f020001;
        public static final int facebook_btn=0x7f020002;
        public static final int graphs_btn=0x7f020003;
        public static final int ic_action_back_heart=0x7f020004;
        public static final int ic_action_heart=0x7f020005;
        public static final int ic_action_pro=0x7f020006;
        public static final int ic_action_settings=0x7f020007;
        public static final int ic_action_support=0x7f020008;
        public static final int ic_key=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int ic_stat_bat10=0x7f02000b;
        public static final int ic_stat_bat100=0x7f02000c;
        public static final int ic_stat_bat20=0x7f02000d;
        public static final int ic_stat_bat30=0x7f02000e;
        public static final int ic_stat_bat60=0x7f02000f;
        public static final int installpebble_btn=0x7f020010;
        public static final int logo_launcher=0x7f020011;
        public static final int logo_letsmuv=0x7f020012;
        public static final int logo_white_launcher=0x7f020013;
        public static final int muvs=0x7f020014;
        public static final int review_btn=0x7f020015;
        public static final int steps=0x7f020016;
        public static final int support_btn=0x7f020017;
        public static final int sync_button=0x7f020018;
        public static final int twitter_btn=0x7f020019;
    }
    public static final class id {
        public static final int ImageButton01=0x7f090006;
        public static final int ImageButton02=0x7f090005;
        public static final int ImageButton04=0x7f090003;
        public static final int ImageView01=0x7f090015;
        public static final int ImageView02=0x7f090016;
        public static final int ImageView03=0x7f090019;
        public static final int TextView01=0x7f090022;
        public static final int TextView02=0x7f090024;
        public static final int action_help=0x7f090028;
        public static final int action_pro=0x7f090027;
        public static final int action_settings=0x7f090026;
        public static final int ageEditText=0x7f090021;
        public static final int batteryCapacity=0x7f090010;
        public static final int batteryView=0x7f09000f;
        public static final int button1=0x7f090008;
        public static final int button2=0x7f09000c;
        public static final int calorieTextView=0x7f090014;
        public static final int distanceTextView=0x7f090017;
        public static final int emailTextView=0x7f09001c;
        public static final int femaleRadioButton=0x7f09001e;
        public static final int heightEditText=0x7f090023;
        public static final int imageButton1=0x7f090001;
        public static final int imageButton2=0x7f090025;
        public static final int imageView1=0x7f090007;
        public static final int imageView2=0x7f090012;
        public static final int layout_review=0x7f090002;
        public static final int layout_support=0x7f090000;
        public static final int layout_twitter=0x7f090004;
        public static final int loginSpinner=0x7f09000d;
        public static final int maleRadioButton=0x7f09001d;
        public static final int metricSystem=0x7f09001f;
        public static final int muvsTextView=0x7f090013;
        public static final int password=0x7f09000b;
        public static final int scrollView1=0x7f09001b;
        public static final int statusTextView=0x7f090011;
        public static final int stepsTextView=0x7f090018;
        public static final int syncButton=0x7f09000e;
        public static final int syncingWheel=0x7f09001a;
        public static final int textView1=0x7f090009;
        public static final int userName=0x7f09000a;
        public static final int weightEditText=0x7f090020;
    }
    public static final class layout {
        public static final int feedback=0x7f030000;
        public static final int findphone=0x7f030001;
        public static final int login=0x7f030002;
        public static final int main=0x7f030003;
        public static final int settings=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f080000;
        public static final int settings_menu=0x7f080001;
    }
    public static final class string {
        public static final int _continue=0x7f060023;
        public static final int action_panel=0x7f060002;
        public static final int action_settings=0x7f060001;
        public static final int age=0x7f06002a;
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060011;
        public static final int check_connection=0x7f06000a;
        public static final int check_email_pass=0x7f06000b;
        public static final int email_address=0x7f060021;
        public static final int email_invalid=0x7f06000c;
        public static final int feedback=0x7f060013;
        public static final int feedback_body=0x7f060014;
        public static final int female=0x7f060026;
        public static final int fix_email=0x7f06000d;
        public static final int forget_password=0x7f060024;
        public static final int found_it=0x7f06001f;
        public static final int height=0x7f060028;
        public static final int help=0x7f060006;
        public static final int how_feel=0x7f060017;
        public static final int in_sync=0x7f06001d;
        public static final int letsmuv_feedback=0x7f060012;
        public static final int letsmuv_great=0x7f060018;
        public static final int letsmuv_wrong=0x7f060019;
        public static final int login_register=0x7f060020;
        public static final int male=0x7f060025;
        public static final int no_internet=0x7f060009;
        public static final int password=0x7f060022;
        public static final int password_invalid=0x7f06000e;
        public static final int password_short=0x7f06000f;
        public static final int pebble_not_connected=0x7f060016;
        public static final int please_wait=0x7f060008;
        public static final int pro=0x7f060007;
        public static final int repeat_password=0x7f060010;
        public static final int requesting_muvs=0x7f060015;
        public static final int tap_to_sync=0x7f06001e;
        public static final int title_section1=0x7f060003;
        public static final int title_section2=0x7f060004;
        public static final int to_go=0x7f06001c;
        public static final int uploading=0x7f06001b;
        public static final int uploading_finish=0x7f06001a;
        public static final int use_metric=0x7f060029;
        public static final int usertoken=0x7f060005;
        public static final int waiting_data=0x7f06002b;
        public static final int weight=0x7f060027;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
