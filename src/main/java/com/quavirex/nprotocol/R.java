package com.quavirex.nprotocol;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2131099984;
	}
	public static final class string {
		public static final int app_name = 2131427444;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131492869;
		public static final int AppTheme = 2131492870;
	}
}
