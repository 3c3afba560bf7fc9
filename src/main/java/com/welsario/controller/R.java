package com.welsario.controller;

/**
 * Classe contenant les identifiants de ressources
 */
public final class R {
    
     private R() {
         // Empêcher l'instanciation
     }

     /**
     * Classe pour les identifiants de couleurs
     */
     public static final class color {
        public static int primary = 0x7f020010;
        public static int primary_variant = 0x7f020011;
        public static int secondary = 0x7f020012;
        public static int secondary_variant = 0x7f020013;
        public static int background = 0x7f020003;
        public static int background_dark = 0x7f020004;
        public static int surface = 0x7f020015;
        public static int surface_dark = 0x7f020016;
        public static int error = 0x7f020008;
        public static int warning = 0x7f02001a;
        public static int success = 0x7f020014;
        public static int info = 0x7f020009;
        public static int tertiary = 0x7f020017;
        public static int power1_color = 0x7f02000d;
        public static int power2_color = 0x7f02000e;
        public static int power3_color = 0x7f02000f;
        public static int position_color = 0x7f02000c;
        public static int acceleration_color = 0x7f020000;
        public static int brake_color = 0x7f020005;
        private color() {}
    }

     /**
     * Classe pour les identifiants de drawables
     */
     public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

     /**
     * Classe pour les identifiants de mipmaps
     */
     public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

     /**
     * Classe pour les identifiants de chaînes de texte
     */
     public static final class string {
        // App
        public static int app_name = 0x7f090002;
        
        // Actions
        public static int action_back = 0x7f090000;
        public static int retry = 0x7f090105;
        public static int create = 0x7f090046;
        public static int save = 0x7f090106;
        public static int cancel = 0x7f090031;
        public static int delete = 0x7f090049;

        public static int loading = 0x7f090074;
        public static int done = 0x7f09005a;
        public static int edit = 0x7f09005c;

        public static int close = 0x7f09003c;
        
        // États
        public static int enabled = 0x7f09005d;
        public static int disabled = 0x7f090059;
        public static int yes = 0x7f09012b;
        public static int no = 0x7f0900be;
        public static int ok = 0x7f0900c0;
        public static int error = 0x7f09005e;
        public static int warning = 0x7f09012a;
        public static int success = 0x7f090118;
        
        // Navigation
        public static int nav_realtime = 0x7f0900bb;
        public static int nav_settings = 0x7f0900bc;
        public static int nav_calibration = 0x7f0900b9;
        public static int nav_chart = 0x7f0900ba;
        
        // Écran d'autorisation
        public static int permission_required = 0x7f0900cd;
        public static int permission_bluetooth_title = 0x7f0900c9;
        public static int permission_bluetooth_message = 0x7f0900c8;
        public static int permission_location_title = 0x7f0900cc;
        public static int permission_location_message = 0x7f0900cb;
        public static int permission_denied = 0x7f0900ca;
        
        // Écran de connexion
        public static int devices_scanning = 0x7f090057;
        public static int devices_none_found = 0x7f090055;
        public static int devices_connected = 0x7f090050;
        public static int devices_disconnect = 0x7f090054;
        public static int devices_connecting = 0x7f090051;
        public static int devices_requires_pin = 0x7f090056;
        public static int devices_connect = 0x7f09004f;
        public static int devices_title = 0x7f090058;
        public static int devices_bring_nearby = 0x7f09004e;
        public static int devices_demo_mode = 0x7f090053;
        public static int devices_demo_device = 0x7f090052;
        
        // Écran d'authentification
        public static int auth_title = 0x7f09000d;
        public static int auth_enter_pin = 0x7f090006;
        public static int auth_authenticating = 0x7f090005;
        public static int auth_success = 0x7f09000c;
        public static int auth_pin_hint = 0x7f090009;
        public static int auth_invalid_pin = 0x7f090008;
        public static int auth_pin_placeholder = 0x7f09000a;
        public static int auth_required_title = 0x7f09000b;
        public static int auth_failed = 0x7f090007;
        public static int auth_authenticate = 0x7f090004;
        
        // Écran de calibration
        public static int calibration_title = 0x7f090029;
        public static int calibration_instruction = 0x7f090022;
        public static int calibration_rest = 0x7f090026;
        public static int calibration_max = 0x7f090023;
        public static int calibration_rest_instruction = 0x7f090027;
        public static int calibration_max_instruction = 0x7f090024;
        public static int calibration_rest_success = 0x7f090028;
        public static int calibration_max_success = 0x7f090025;
        public static int calibration_failed = 0x7f090021;
        
        // Écran de chart
        public static int chart_title = 0x7f09003b;
        public static int chart_show_position = 0x7f090039;
        public static int chart_show_acceleration = 0x7f090036;
        public static int chart_show_brake = 0x7f090037;
        public static int chart_pause = 0x7f090034;
        public static int chart_clear = 0x7f090032;
        public static int chart_options = 0x7f090033;
        public static int chart_show_curve = 0x7f090038;
        public static int chart_show_power = 0x7f09003a;
        public static int chart_resume = 0x7f090035;
        
        // Écran Real-Time
        public static int realtime_title = 0x7f090104;
        public static int realtime_position_p = 0x7f090100;
        public static int realtime_position_t = 0x7f090101;
        public static int realtime_acceleration = 0x7f0900fb;
        public static int realtime_brake = 0x7f0900fc;
        public static int realtime_power = 0x7f090103;
        public static int realtime_current_position = 0x7f0900fd;
        public static int realtime_pot3 = 0x7f090102;
        public static int realtime_curve = 0x7f0900fe;
        public static int realtime_data_received = 0x7f0900ff;
        
        // Écran Power
        public static int power_title = 0x7f0900e4;
        public static int power_sensitivity = 0x7f0900df;
        public static int power_anticipation = 0x7f0900de;
        public static int power_acceleration = 0x7f0900dd;
        public static int power_tc_time = 0x7f0900e3;
        public static int power_tc_percentage = 0x7f0900e2;
        public static int power_tc_frequency = 0x7f0900e1;
        public static int power_tc_active = 0x7f0900e0;
        
        // Écran Brake
        public static int brake_title = 0x7f09001d;
        public static int brake_intensity = 0x7f090013;
        public static int brake_anticipation = 0x7f09000e;
        public static int brake_duration = 0x7f09000f;
        public static int brake_type = 0x7f09001e;
        public static int brake_percentage = 0x7f090016;
        public static int brake_intensity_aggressive = 0x7f090014;
        public static int brake_intensity_mild = 0x7f090015;
        public static int brake_duration_medium = 0x7f090012;
        public static int brake_duration_brief = 0x7f090010;
        public static int brake_duration_long = 0x7f090011;
        public static int brake_type_percentage = 0x7f090020;
        public static int brake_type_max = 0x7f09001f;
        public static int brake_reduction = 0x7f090017;
        public static int brake_straight = 0x7f090018;
        public static int brake_straight_all = 0x7f090019;
        public static int brake_straight_long = 0x7f09001a;
        public static int brake_straight_off = 0x7f09001b;
        public static int brake_straight_short = 0x7f09001c;
        
        // Écran POT3
        public static int pot3_title = 0x7f0900d3;
        public static int pot3_controlled = 0x7f0900ce;
        public static int pot3_controlled_message = 0x7f0900cf;
        public static int pot3_variable = 0x7f0900dc;
        public static int pot3_current = 0x7f0900d0;
        public static int pot3_min = 0x7f0900d2;
        public static int pot3_max = 0x7f0900d1;
        public static int pot3_var_none = 0x7f0900d7;
        public static int pot3_var_pbase = 0x7f0900d8;
        public static int pot3_var_cbase = 0x7f0900d5;
        public static int pot3_var_tcprc = 0x7f0900db;
        public static int pot3_var_tcfrq = 0x7f0900da;
        public static int pot3_var_brprc = 0x7f0900d4;
        public static int pot3_var_desp = 0x7f0900d6;
        public static int pot3_var_sens = 0x7f0900d9;
        
        // Écran MAP
        public static int map_title = 0x7f0900b8;
        public static int map_inflection_point = 0x7f0900b3;
        public static int map_deadzone_low = 0x7f0900b2;
        public static int map_deadzone_high = 0x7f0900b1;
        public static int map_power_base = 0x7f0900b4;
        public static int map_power_margin = 0x7f0900b5;
        public static int map_power_max = 0x7f0900b6;
        public static int map_curve_base = 0x7f0900ad;
        public static int map_curve_margin = 0x7f0900ae;
        public static int map_curve_shape = 0x7f0900af;
        public static int map_power_settings = 0x7f0900b7;
        public static int map_dead_zones = 0x7f0900b0;
        
        // Profils
        public static int profiles_name = 0x7f0900f2;
        public static int profiles_name_hint = 0x7f0900f3;
        public static int profiles_create = 0x7f0900e6;
        public static int profiles_new = 0x7f0900f4;
        public static int profiles_load = 0x7f0900ec;
        public static int profiles_delete = 0x7f0900e8;
        public static int profiles_discard_changes = 0x7f0900ea;
        public static int profiles_save_changes = 0x7f0900f7;
        public static int profiles_active = 0x7f0900e5;
        public static int profiles_created = 0x7f0900e7;
        public static int profiles_loaded = 0x7f0900ed;
        public static int profiles_deleted = 0x7f0900e9;
        public static int profiles_no_modifications = 0x7f0900f5;
        public static int profiles_modifications = 0x7f0900ee;
        public static int profiles_duplicate = 0x7f0900eb;
        public static int profiles_modifications_title = 0x7f0900ef;
        public static int profiles_original_value = 0x7f0900f6;
        public static int profiles_modified_value = 0x7f0900f1;
        public static int profiles_modified = 0x7f0900f0;
        public static int profiles_title = 0x7f0900f8;
        
        // Mise à jour OTA
        public static int ota_title = 0x7f0900c6;
        public static int ota_select_file = 0x7f0900c3;
        public static int ota_start_update = 0x7f0900c4;
        public static int ota_progress = 0x7f0900c2;
        public static int ota_success = 0x7f0900c5;
        public static int ota_failed = 0x7f0900c1;
        public static int ota_updating = 0x7f0900c7;
        
        // Écran Settings
        public static int settings_title = 0x7f090113;
        public static int settings_brake = 0x7f090108;
        public static int settings_power = 0x7f09010c;
        public static int settings_map = 0x7f09010a;
        public static int settings_pot3 = 0x7f09010b;
        public static int settings_profiles = 0x7f09010d;
        public static int settings_system = 0x7f090112;
        public static int settings_load_from_device = 0x7f090109;
        public static int settings_send_to_device = 0x7f09010e;
        public static int settings_sync = 0x7f09010f;
        public static int settings_synced = 0x7f090111;
        public static int settings_sync_failed = 0x7f090110;
        
        // Autres écrans
        public static int system_title = 0x7f090121;
        public static int demo_controls = 0x7f09004a;
        public static int demo_trigger = 0x7f09004c;
        public static int demo_disconnect = 0x7f09004b;
        public static int system_about = 0x7f09011a;
        public static int system_device_id = 0x7f09011b;
        public static int system_firmware_info = 0x7f09011e;
        public static int system_firmware_version = 0x7f09011f;
        public static int system_hardware_version = 0x7f090120;
        public static int system_device_name = 0x7f09011d;
        public static int system_update_firmware = 0x7f090122;
        public static int system_device_info = 0x7f09011c;
        public static int app_version = 0x7f090003;
        
        // États de connexion
        public static int connection_status = 0x7f090044;
        public static int connection_connected = 0x7f09003f;
        public static int connection_disconnected = 0x7f090040;
        public static int connection_failed = 0x7f090041;
        public static int connection_lost = 0x7f090042;
        public static int connection_lost_message = 0x7f090043;
        public static int connection_timeout = 0x7f090045;
        
        // Messages d'erreur
        public static int error_generic = 0x7f090063;
        public static int error_connection = 0x7f090062;
        public static int error_bluetooth_unavailable = 0x7f090060;
        public static int error_bluetooth_disabled = 0x7f09005f;
        public static int error_no_device = 0x7f090065;
        public static int error_invalid_data = 0x7f090064;
        public static int error_communication = 0x7f090061;
        
        // Messages de validation
        public static int device_validation_error = 0x7f09004d;
        
        // Valeurs formatées
        public static int format_value = 0x7f090070;
        public static int format_percentage = 0x7f09006c;
        public static int format_milliseconds = 0x7f09006b;
        public static int format_range = 0x7f09006d;
        public static int format_real_value = 0x7f09006e;
        public static int format_base_value = 0x7f090066;
        public static int format_max_power = 0x7f09006a;
        public static int format_lower_value = 0x7f090068;
        public static int format_upper_value = 0x7f09006f;
        public static int format_margin_value = 0x7f090069;
        public static int format_effective_value = 0x7f090067;
        public static int format_version = 0x7f090071;
        
        // Valeurs génériques
        public static int value_none = 0x7f090127;
        public static int value_not_available = 0x7f090128;
        public static int value_unknown = 0x7f090129;
        
        private string() {}
    }

     /**
     * Classe pour les identifiants de styles
     */
     public static final class style {
        public static int Theme_WelsaRioController = 0x7f0a0008;
        private style() {}
    }

     /**
     * Classe pour les identifiants de fichiers XML
     */
     public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        private xml() {}
    }
}
