package com.dalretor.eggmon.normal.freefull.google.global.android.common.resources;

public final class R {

	public static final class string {
		public static final int hive_permission_ui_title = 0x7f0e028c;
		public static final int hive_permission_ui_ok = 0x7f0e028b;
		public static final int hive_permission_storage_title = 0x7f0e028a;
		public static final int hive_permission_storage_desc = 0x7f0e0289;
		public static final int hive_permission_sms_title = 0x7f0e0288;
		public static final int hive_permission_sms_desc = 0x7f0e0287;
		public static final int hive_permission_sensors_title = 0x7f0e0284;
		public static final int hive_permission_sensors_desc = 0x7f0e0283;
		public static final int hive_permission_phone_title = 0x7f0e0269;
		public static final int hive_permission_phone_desc = 0x7f0e0268;
		public static final int hive_permission_microphone_title = 0x7f0e0266;
		public static final int hive_permission_microphone_desc = 0x7f0e0265;
		public static final int hive_permission_location_title = 0x7f0e0264;
		public static final int hive_permission_location_desc = 0x7f0e0263;
		public static final int hive_permission_contacts_title = 0x7f0e0261;
		public static final int hive_permission_contacts_desc = 0x7f0e0260;
		public static final int hive_permission_common_title = 0x7f0e025f;
		public static final int hive_permission_common_desc = 0x7f0e025e;
		public static final int hive_permission_camera_title = 0x7f0e025d;
		public static final int hive_permission_camera_desc = 0x7f0e025c;
		public static final int hive_permission_calendar_title = 0x7f0e025b;
		public static final int hive_permission_calendar_desc = 0x7f0e025a;

		private string() {
		}
	}

	public static final class raw {
		public static final int hive_config = 0x7f0d0001;

		private raw() {
		}
	}

	private R() {
		// Cannot call this.
	}
}
