package net.ixbedor.android.airdash;

public final class R {
    public static final class array {
        public static final int connectmodeentries=0x7f05000a;
        public static final int connectmodevalues=0x7f05000b;
        public static final int fuelentries=0x7f050004;
        public static final int fuelmodeentries=0x7f050002;
        public static final int fuelmodevalues=0x7f050003;
        public static final int fuelvalues=0x7f050005;
        public static final int scaleentries=0x7f050000;
        public static final int scalevalues=0x7f050001;
        public static final int speedo_source_entries=0x7f050008;
        public static final int speedo_source_values=0x7f050009;
        public static final int speedoentries=0x7f050006;
        public static final int speedovalues=0x7f050007;
        public static final int temp_sensor_entries=0x7f05000e;
        public static final int temp_sensor_values=0x7f05000f;
        public static final int tempentries=0x7f05000c;
        public static final int tempvalues=0x7f05000d;
    }
    public static final class attr {
        public static final int alignmentMode=0x7f010010;
        public static final int angleStart=0x7f010003;
        public static final int angleStop=0x7f010004;
        public static final int columnCount=0x7f010012;
        public static final int columnOrderPreserved=0x7f010015;
        public static final int dashAngleStart=0x7f01000c;
        public static final int dashAngleStop=0x7f01000d;
        public static final int dashBackground=0x7f010009;
        public static final int dashMaxValue=0x7f01000f;
        public static final int dashMinValue=0x7f01000e;
        public static final int dashNeedle=0x7f01000a;
        public static final int gaugeBackground=0x7f010000;
        public static final int gaugeDiameter=0x7f010002;
        public static final int gaugeNeedle=0x7f010001;
        public static final int gaugeWidth=0x7f01000b;
        public static final int layout_columnSpan=0x7f010018;
        public static final int layout_row=0x7f010016;
        public static final int layout_rowSpan=0x7f010017;
        public static final int maxValue=0x7f010006;
        public static final int maxValuePicker=0x7f010008;
        public static final int minValue=0x7f010005;
        public static final int minValuePicker=0x7f010007;
        public static final int rowCount=0x7f010011;
        public static final int rowOrderPreserved=0x7f010014;
        public static final int useDefaultMargins=0x7f010013;
    }
    public static final class color {
        public static final int color0=0x7f070000;
        public static final int color1=0x7f070001;
        public static final int color2=0x7f070002;
        public static final int color3=0x7f070003;
        public static final int color4=0x7f070004;
        public static final int color5=0x7f070005;
        public static final int color6=0x7f070006;
        public static final int color7=0x7f070007;
        public static final int white=0x7f070008;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080001;
        public static final int default_gap=0x7f080000;
    }
    public static final class drawable {
        public static final int fuel=0x7f020000;
        public static final int highbeam_off=0x7f020001;
        public static final int highbeam_on=0x7f020002;
        public static final int icon_launcher=0x7f020003;
        public static final int join=0x7f020004;
        public static final int left_12=0x7f020005;
        public static final int left_12_g=0x7f020006;
        public static final int left_14=0x7f020007;
        public static final int left_14_g=0x7f020008;
        public static final int left_16=0x7f020009;
        public static final int left_16_g=0x7f02000a;
        public static final int left_8=0x7f02000b;
        public static final int left_8_g=0x7f02000c;
        public static final int link_green=0x7f02000d;
        public static final int link_off=0x7f02000e;
        public static final int link_red=0x7f02000f;
        public static final int link_yellow=0x7f020010;
        public static final int logo_ixbedor=0x7f020011;
        public static final int neutral_off=0x7f020012;
        public static final int neutral_on=0x7f020013;
        public static final int oil_off=0x7f020014;
        public static final int oil_on=0x7f020015;
        public static final int pointer=0x7f020016;
        public static final int right=0x7f020017;
        public static final int shift_light_off=0x7f020018;
        public static final int shift_light_on=0x7f020019;
        public static final int temp=0x7f02001a;
        public static final int temp0=0x7f02001b;
        public static final int temp10=0x7f02001c;
        public static final int temp100=0x7f02001d;
        public static final int temp20=0x7f02001e;
        public static final int temp30=0x7f02001f;
        public static final int temp40=0x7f020020;
        public static final int temp50=0x7f020021;
        public static final int temp60=0x7f020022;
        public static final int temp70=0x7f020023;
        public static final int temp80=0x7f020024;
        public static final int temp90=0x7f020025;
        public static final int turn_off=0x7f020026;
        public static final int turn_on=0x7f020027;
    }
    public static final class id {
        public static final int acceptTermsCheckbox=0x7f06000c;
        public static final int alignBounds=0x7f060000;
        public static final int alignMargins=0x7f060001;
        public static final int dash_board=0x7f06000a;
        public static final int dashboard=0x7f060009;
        public static final int firmware_version_label=0x7f060004;
        public static final int firmware_version_value=0x7f060005;
        public static final int hardware_version_label=0x7f060006;
        public static final int hardware_version_value=0x7f060007;
        public static final int pager=0x7f060008;
        public static final int software_version_label=0x7f060002;
        public static final int software_version_value=0x7f060003;
        public static final int textView1=0x7f06000b;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int dashboard=0x7f030002;
        public static final int device_name=0x7f030003;
        public static final int terms_dialog=0x7f030004;
        public static final int whatsnew_dialog=0x7f030005;
    }
    public static final class string {
        public static final int I_accept_terms=0x7f09002d;
        public static final int about=0x7f09000d;
        public static final int accept_terms=0x7f090047;
        public static final int app_name=0x7f090000;
        public static final int bargraph=0x7f090030;
        public static final int bluetooth_connection_failed=0x7f090049;
        public static final int bluetooth_connection_successful=0x7f09004b;
        public static final int bluetooth_disconnection_successful=0x7f09004c;
        public static final int bluetooth_pin=0x7f09001d;
        public static final int bluetooth_settings=0x7f09001c;
        public static final int bluetooth_socket_failed=0x7f090057;
        public static final int bluetooth_stream_failed=0x7f090058;
        public static final int bluetooth_unavailable=0x7f090048;
        public static final int calib_mode=0x7f090022;
        public static final int cancel=0x7f09000e;
        public static final int connect_method=0x7f09003e;
        public static final int connect_on_start=0x7f090024;
        public static final int connection_lost=0x7f090051;
        public static final int device_not_responding=0x7f09004f;
        public static final int device_password=0x7f090004;
        public static final int display_gear=0x7f090033;
        public static final int download_in_progress=0x7f090003;
        public static final int enter_new_odometer_value=0x7f090045;
        public static final int enter_new_pin=0x7f09001e;
        public static final int failed_closing_socket=0x7f09005a;
        public static final int failed_closing_stream=0x7f090059;
        public static final int failed_disabling_bluetooth=0x7f090055;
        public static final int failed_disconnecting_device=0x7f090056;
        public static final int fetching_data=0x7f090002;
        public static final int firmware_version=0x7f090007;
        public static final int firmware_version_value=0x7f090009;
        public static final int forget_device=0x7f09001f;
        public static final int fuel_indicator=0x7f09002a;
        public static final int fuel_mode=0x7f090031;
        public static final int fuel_pullup=0x7f09002b;
        public static final int gear=0x7f090039;
        public static final int gear_calibration=0x7f090036;
        public static final int gear_indicator=0x7f090032;
        public static final int gps=0x7f090028;
        public static final int hardware_version=0x7f09000a;
        public static final int hardware_version_value=0x7f09000b;
        public static final int invert=0x7f090021;
        public static final int invert_screen=0x7f09003f;
        public static final int kilometers=0x7f090025;
        public static final int kmh=0x7f09000c;
        public static final int lamp=0x7f09002f;
        public static final int link_to_loader=0x7f09003a;
        public static final int miles=0x7f090026;
        public static final int mm_per_interrupt=0x7f090019;
        public static final int mm_per_interrupt_title=0x7f09001a;
        public static final int mode1=0x7f09003b;
        public static final int mode2=0x7f09003c;
        public static final int mode3=0x7f09003d;
        public static final int no_device_paired=0x7f09004a;
        public static final int none=0x7f09002e;
        public static final int ntc=0x7f090042;
        public static final int or_wait=0x7f090037;
        public static final int out_range_temp=0x7f090052;
        public static final int password_short=0x7f090029;
        public static final int pin=0x7f090005;
        public static final int press_to_start=0x7f090035;
        public static final int ptc=0x7f090043;
        public static final int recording=0x7f090038;
        public static final int requires_firmware_upgrade=0x7f090054;
        public static final int reset_device=0x7f090050;
        public static final int restart_device=0x7f090053;
        public static final int rpm=0x7f090006;
        public static final int rpm_filter=0x7f090013;
        public static final int scan_bluetooth_device=0x7f090001;
        public static final int set_max_temp=0x7f090040;
        public static final int shift_light=0x7f090015;
        public static final int shift_light_dialog_title=0x7f090016;
        public static final int software_version=0x7f090008;
        public static final int source_speedo=0x7f090018;
        public static final int sparksPer2Rev=0x7f09001b;
        public static final int speedometer=0x7f090011;
        public static final int start_gear_calibration=0x7f090034;
        public static final int tachometer=0x7f090010;
        public static final int tachometer_scale=0x7f090012;
        public static final int temp_indicator=0x7f090020;
        public static final int temp_pullup=0x7f090023;
        public static final int temp_sensor_type=0x7f090041;
        public static final int terms_and_conditions=0x7f09002c;
        public static final int terms_and_conditions_text=0x7f09005c;
        public static final int total_title=0x7f090044;
        public static final int turning_off_bluetooth=0x7f09004e;
        public static final int turning_on_bluetooth=0x7f09004d;
        public static final int unit_speedo=0x7f090017;
        public static final int whats_new=0x7f09000f;
        public static final int whats_new_text_1=0x7f09005d;
        public static final int whats_new_text_2=0x7f09005e;
        public static final int whats_new_text_3=0x7f09005f;
        public static final int whats_new_text_4=0x7f090060;
        public static final int wheel=0x7f090027;
        public static final int wheel_filter=0x7f090014;
        public static final int widget_label=0x7f090046;
        public static final int ixbedor_url=0x7f09005b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
    public static final class styleable {
        public static final int[] GaugeView={ 
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int GaugeView_angleStart=3;
        public static final int GaugeView_angleStop=4;
        public static final int GaugeView_gaugeBackground=0;
        public static final int GaugeView_gaugeDiameter=2;
        public static final int GaugeView_gaugeNeedle=1;
        public static final int GaugeView_maxValue=6;
        public static final int GaugeView_minValue=5;
        public static final int[] GridLayout={
            0x010100c4, 0x7f010010, 0x7f010011, 0x7f010012,
            0x7f010013, 0x7f010014, 0x7f010015
        };
        public static final int GridLayout_alignmentMode=1;
        public static final int GridLayout_android_orientation=0;
        public static final int GridLayout_columnCount=3;
        public static final int GridLayout_columnOrderPreserved=6;
        public static final int GridLayout_rowCount=2;
        public static final int GridLayout_rowOrderPreserved=5;
        public static final int GridLayout_useDefaultMargins=4;
        public static final int[] GridLayout_Layout={
            0x010100b3, 0x0101014c, 0x7f010016, 0x7f010017,
            0x7f010018
        };
        public static final int GridLayout_Layout_android_layout_column=1;
        public static final int GridLayout_Layout_android_layout_gravity=0;
        public static final int GridLayout_Layout_layout_columnSpan=4;
        public static final int GridLayout_Layout_layout_row=2;
        public static final int GridLayout_Layout_layout_rowSpan=3;
        public static final int[] VNTNumberPickerPreference={
            0x7f010007, 0x7f010008
        };
        public static final int VNTNumberPickerPreference_maxValuePicker=1;
        public static final int VNTNumberPickerPreference_minValuePicker=0;
        public static final int[] ViewGroup_MarginLayout={
            0x010100f6, 0x010100f7, 0x010100f8, 0x010100f9,
            0x010100fa
        };
        public static final int ViewGroup_MarginLayout_android_layout_margin=0;
        public static final int ViewGroup_MarginLayout_android_layout_marginBottom=4;
        public static final int ViewGroup_MarginLayout_android_layout_marginLeft=1;
        public static final int ViewGroup_MarginLayout_android_layout_marginRight=3;
        public static final int ViewGroup_MarginLayout_android_layout_marginTop=2;
        public static final int[] dashView={
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
            0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int dashView_dashAngleStart=3;
        public static final int dashView_dashAngleStop=4;
        public static final int dashView_dashBackground=0;
        public static final int dashView_dashMaxValue=6;
        public static final int dashView_dashMinValue=5;
        public static final int dashView_dashNeedle=1;
        public static final int dashView_gaugeWidth=2;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
