package com.eldevan.aidoctor2;

/**
 * Static references to all resources.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int primary            = 0x7f0502fd;
        public static int primary_dark       = 0x7f0502fe;
        public static int accent             = 0x7f050019;
        public static int green              = 0x7f050066;
        public static int green_light        = 0x7f050067;
        public static int orange_light       = 0x7f0502fc;
        public static int red                = 0x7f050307;
        public static int red_light          = 0x7f050308;
        public static int surface            = 0x7f05030f;
        public static int card               = 0x7f05002c;
        public static int divider            = 0x7f050061;
        public static int input_bg           = 0x7f05006a;
        public static int textPrimary        = 0x7f050316;
        public static int textSecondary      = 0x7f050317;
        public static int white              = 0x7f05031a;
        public static int nav_bg             = 0x7f0502f9;
        public static int dark_surface       = 0x7f050034;
        public static int dark_card          = 0x7f050031;
        public static int dark_textPrimary   = 0x7f050035;
        public static int dark_textSecondary = 0x7f050036;
        public static int dark_input         = 0x7f050033;
        public static int dark_divider       = 0x7f050032;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher       = 0x7f0700a5;
        public static int bg_bubble_user    = 0x7f070083;
        public static int bg_bubble_doctor  = 0x7f070082;
        public static int ic_mic            = 0x7f0700a9;
        public static int ic_report         = 0x7f0700b0;
        public static int ic_person         = 0x7f0700ae;
        public static int ic_forum          = 0x7f0700a3;
        public static int ic_add            = 0x7f070097;
        public static int ic_camera         = 0x7f0700a0;
        public static int ic_play           = 0x7f0700af;
        public static int ic_back           = 0x7f070099;
        public static int ic_send           = 0x7f0700b2;
        public static int bg_badge_green    = 0x7f07007d;
        public static int bg_badge_orange   = 0x7f07007e;
        public static int bg_badge_red      = 0x7f07007f;
        public static int bg_badge_gray     = 0x7f07007c;
        public static int bg_input          = 0x7f070087;
        public static int bg_btn            = 0x7f070080;
        public static int bg_mic_active     = 0x7f070088;
        public static int bg_avatar         = 0x7f07007a;
        public static int bg_avatar_small   = 0x7f07007b;
        public static int bg_opinion        = 0x7f070089;
        public static int bg_dot_accent     = 0x7f070086;
        public static int bg_chip           = 0x7f070085;
        public static int bg_add_member     = 0x7f070079;
        public static int bg_card           = 0x7f070084;
        public static int bg_btn_outline    = 0x7f070081;
        private drawable() {}
    }

    public static final class id {
        public static int bottomNav            = 0x7f080063;
        public static int fragmentContainer    = 0x7f0800e9;
        public static int topBar               = 0x7f08020e;
        public static int tvTitle              = 0x7f080235;
        public static int tvSubtitle           = 0x7f080232;
        public static int btnChatScreen        = 0x7f08006b;
        public static int rvChat               = 0x7f0801a3;
        public static int tvBubble             = 0x7f08021d;
        public static int tvDate               = 0x7f08021f;
        public static int rvReports            = 0x7f0801a6;
        public static int viewReport           = 0x7f08023f;
        public static int tvReport             = 0x7f08022c;
        public static int rvSessions           = 0x7f0801a8;
        public static int tvName               = 0x7f080225;
        public static int tvQuestion           = 0x7f080229;
        public static int etInput              = 0x7f0800d0;
        public static int btnSend              = 0x7f080073;
        public static int btnPhoto             = 0x7f080070;
        public static int imgPhoto             = 0x7f080103;
        public static int tvInfo               = 0x7f080223;
        public static int memberList           = 0x7f080133;
        public static int btnEnd               = 0x7f08006d;
        public static int tvIntro              = 0x7f080224;
        public static int rvQuestions          = 0x7f0801a5;
        public static int btnEmergency         = 0x7f08006c;
        public static int btnBack              = 0x7f080069;
        public static int btnAction            = 0x7f080068;
        public static int opinionsPanel        = 0x7f08017c;
        public static int rvMembers            = 0x7f0801a4;
        public static int fabAdd               = 0x7f0800da;
        public static int tvToggle             = 0x7f080236;
        public static int tvAvatar             = 0x7f08021c;
        public static int avatar               = 0x7f080058;
        public static int avatarLetter         = 0x7f080059;
        public static int nav_profile          = 0x7f080156;
        public static int nav_reports          = 0x7f080157;
        public static int nav_sessions         = 0x7f080158;
        public static int btnCancel            = 0x7f08006a;
        public static int btnLogout            = 0x7f08006e;
        public static int btnMic               = 0x7f08006f;
        public static int btnSave              = 0x7f080071;
        public static int btnScreening         = 0x7f080072;
        public static int btnSubmit            = 0x7f080074;
        public static int cardAddMember        = 0x7f080079;
        public static int cbItem               = 0x7f08007b;
        public static int chatRoot             = 0x7f080084;
        public static int dialogToggle         = 0x7f0800ab;
        public static int etAddress            = 0x7f0800cb;
        public static int etAllergies          = 0x7f0800cc;
        public static int etBirthYear          = 0x7f0800cd;
        public static int etConditions         = 0x7f0800ce;
        public static int etFamilyHistory      = 0x7f0800cf;
        public static int etMedications        = 0x7f0800d1;
        public static int etName               = 0x7f0800d2;
        public static int etPassword           = 0x7f0800d3;
        public static int etPhone              = 0x7f0800d4;
        public static int etSurgeryHistory     = 0x7f0800d5;
        public static int etUsername           = 0x7f0800d6;
        public static int rbFemale             = 0x7f080194;
        public static int rbMale               = 0x7f080195;
        public static int rgGender             = 0x7f080199;
        public static int rgOptions            = 0x7f08019a;
        public static int rowServer            = 0x7f0801a0;
        public static int rowTheme             = 0x7f0801a1;
        public static int rvSections           = 0x7f0801a7;
        public static int spBloodType          = 0x7f0801cf;
        public static int spDrinking           = 0x7f0801d0;
        public static int spRelation           = 0x7f0801d1;
        public static int spSmoking            = 0x7f0801d2;
        public static int tvCheckedCount       = 0x7f08021e;
        public static int tvDialog             = 0x7f080220;
        public static int tvDialogArrow        = 0x7f080221;
        public static int tvEmpty              = 0x7f080222;
        public static int tvOpinionToggle      = 0x7f080226;
        public static int tvPickerSub          = 0x7f080227;
        public static int tvPickerTitle        = 0x7f080228;
        public static int tvRecHint            = 0x7f08022a;
        public static int tvRelation           = 0x7f08022b;
        public static int tvReportLabel        = 0x7f08022d;
        public static int tvRisk               = 0x7f08022e;
        public static int tvSection            = 0x7f08022f;
        public static int tvStatus             = 0x7f080230;
        public static int tvSub                = 0x7f080231;
        public static int tvThemeMode          = 0x7f080233;
        public static int tvTime               = 0x7f080234;
        public static int tvUserName           = 0x7f080237;
        public static int wrapPhoto            = 0x7f08024d;
        private id() {}
    }

    public static final class layout {
        public static int activity_main          = 0x7f0b001e;
        public static int activity_login         = 0x7f0b001d;
        public static int activity_survey        = 0x7f0b0022;
        public static int activity_chat          = 0x7f0b001c;
        public static int activity_report_detail = 0x7f0b0020;
        public static int activity_screening     = 0x7f0b0021;
        public static int activity_member_edit   = 0x7f0b001f;
        public static int fragment_sessions      = 0x7f0b0036;
        public static int fragment_reports       = 0x7f0b0035;
        public static int fragment_profile       = 0x7f0b0034;
        public static int item_session           = 0x7f0b003f;
        public static int item_report            = 0x7f0b003e;
        public static int item_member            = 0x7f0b0039;
        public static int item_msg_user          = 0x7f0b003c;
        public static int item_msg_doctor        = 0x7f0b003b;
        public static int item_survey_question   = 0x7f0b0041;
        public static int item_question          = 0x7f0b003d;
        public static int item_survey_section    = 0x7f0b0042;
        public static int item_survey_check      = 0x7f0b0040;
        public static int item_member_pick       = 0x7f0b003a;
        public static int dialog_member_picker   = 0x7f0b0033;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000;
        private menu() {}
    }

    public static final class string {
        public static int title_sessions = 0x7f0f00a9;
        public static int title_reports  = 0x7f0f00a8;
        public static int title_profile  = 0x7f0f00a7;
        public static int app_name       = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_AIDoctorV2 = 0x7f10020b;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
