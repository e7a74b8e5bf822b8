package com.valvirex.homeschool.student;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int black = 2131034147;
        public static int border = 2131034148;
        public static int error = 2131034205;
        public static int ic_launcher_background = 2131034212;
        public static int primary = 2131034866;
        public static int primary_dark = 2131034867;
        public static int purple_200 = 2131034876;
        public static int purple_500 = 2131034877;
        public static int purple_700 = 2131034878;
        public static int success = 2131034885;
        public static int surface = 2131034886;
        public static int teal_200 = 2131034893;
        public static int teal_700 = 2131034894;
        public static int text_primary = 2131034895;
        public static int text_secondary = 2131034896;
        public static int warning = 2131034899;
        public static int white = 2131034900;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_status_failed = 2131165305;
        public static int bg_status_passed = 2131165306;
        public static int gap_logo = 2131165324;
        public static int gap_logo_new = 2131165325;
        public static int ic_launcher_foreground = 2131165336;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        public static int activity_exam_list = 2131427357;
        public static int activity_exam_result = 2131427358;
        public static int activity_exam_taking = 2131427359;
        public static int activity_login = 2131427360;
        public static int activity_pdf_viewer = 2131427361;
        public static int activity_subjects = 2131427362;
        public static int item_exam = 2131427381;
        public static int item_subject = 2131427382;
        public static int item_subject_group = 2131427383;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int dashboard_title = 2131755055;
        public static int error_loading = 2131755059;
        public static int exam_submitted = 2131755060;
        public static int exam_will_sync = 2131755061;
        public static int exams_title = 2131755062;
        public static int gap_number_hint = 2131755066;
        public static int login_button = 2131755070;
        public static int login_title = 2131755071;
        public static int network_available = 2131755174;
        public static int no_data = 2131755175;
        public static int offline_mode = 2131755176;
        public static int password_hint = 2131755177;
        public static int pending_sync_format = 2131755183;
        public static int student_details_format = 2131755191;
        public static int study_material = 2131755192;
        public static int subjects_title = 2131755193;
        public static int submit_exam = 2131755194;
        public static int sync_complete = 2131755195;
        public static int syncing = 2131755196;
        public static int take_exam = 2131755197;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HomeschoolStudent = 2131821095;

        private style() {
        }
    }

    public static final class menu {
        public static int dashboard_menu = 2131558400;

        private menu() {
        }
    }

    public static final class id {
        public static int action_exams = 2131230781;
        public static int action_logout = 2131230783;
        public static int action_subjects = 2131230789;
        public static int appBarLayout = 2131230804;
        public static int backButton = 2131230812;
        public static int completedCountTextView = 2131230848;
        public static int coursesCountTextView = 2131230860;
        public static int detailsTextView = 2131230878;
        public static int emptyTextView = 2131230905;
        public static int errorTextView = 2131230910;
        public static int examDateTextView = 2131230911;
        public static int examDurationTextView = 2131230912;
        public static int examSubjectTextView = 2131230913;
        public static int examTitleTextView = 2131230914;
        public static int examsArrowIcon = 2131230915;
        public static int examsDoneTextView = 2131230916;
        public static int examsHeaderCard = 2131230917;
        public static int examsRecyclerView = 2131230918;
        public static int gapNumberEditText = 2131230939;
        public static int groupDescriptionTextView = 2131230945;
        public static int groupLanguageTextView = 2131230946;
        public static int groupNameTextView = 2131230947;
        public static int imageContainer = 2131230964;
        public static int loginButton = 2131230986;
        public static int optionsRadioGroup = 2131231085;
        public static int passwordEditText = 2131231095;
        public static int pdfView = 2131231099;
        public static int percentageTextView = 2131231102;
        public static int progressBar = 2131231107;
        public static int progressCountTextView = 2131231108;
        public static int questionCounterTextView = 2131231111;
        public static int questionImageView = 2131231112;
        public static int questionTextView = 2131231113;
        public static int scoreTextView = 2131231130;
        public static int statusTextView = 2131231185;
        public static int studentDetailsTextView = 2131231188;
        public static int studentNameTextView = 2131231189;
        public static int subjectCodeTextView = 2131231190;
        public static int subjectGradeTextView = 2131231191;
        public static int subjectNameTextView = 2131231192;
        public static int subjectsArrowIcon = 2131231193;
        public static int subjectsHeaderCard = 2131231194;
        public static int subjectsRecyclerView = 2131231195;
        public static int submitButton = 2131231197;
        public static int swipeRefreshLayout = 2131231200;
        public static int syncStatusTextView = 2131231201;
        public static int timerLayout = 2131231233;
        public static int timerTextView = 2131231234;
        public static int toolbar = 2131231239;

        private id() {
        }
    }

    public static final class dimen {
        public static int card_corner_radius = 2131099730;
        public static int card_elevation = 2131099731;
        public static int margin_large = 2131100189;
        public static int margin_medium = 2131100190;
        public static int margin_small = 2131100191;
        public static int padding_large = 2131100441;
        public static int padding_medium = 2131100442;
        public static int padding_small = 2131100443;
        public static int text_size_large = 2131100445;
        public static int text_size_medium = 2131100446;
        public static int text_size_small = 2131100447;
        public static int text_size_xlarge = 2131100448;

        private dimen() {
        }
    }
}
