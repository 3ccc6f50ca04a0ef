package online.torravo.mobile;

public final class R {

	private R() {
	}

	public static final class color {
		public static int bork_accent = 2131034145;
		public static int bork_bg = 2131034146;
		public static int bork_dim = 2131034147;
		public static int bork_fg = 2131034148;
		public static int bork_field = 2131034149;
		public static int bork_line = 2131034150;
		public static int bork_pink = 2131034151;
		public static int bork_private = 2131034152;
		public static int bork_surface = 2131034153;
		public static int bork_surface_hi = 2131034154;

		private color() {
		}
	}

	public static final class drawable {
		public static int bg_card = 2131165305;
		public static int bg_card_selected = 2131165306;
		public static int bg_field = 2131165307;
		public static int bg_field_private = 2131165308;
		public static int bg_pill = 2131165309;
		public static int bg_tab_count = 2131165310;
		public static int bg_tile = 2131165311;
		public static int bg_ws_badge = 2131165312;
		public static int ic_add = 2131165347;
		public static int ic_back = 2131165349;
		public static int ic_close = 2131165358;
		public static int ic_desktop = 2131165359;
		public static int ic_down = 2131165360;
		public static int ic_download = 2131165361;
		public static int ic_extension = 2131165362;
		public static int ic_find = 2131165363;
		public static int ic_forward = 2131165364;
		public static int ic_history = 2131165366;
		public static int ic_home = 2131165367;
		public static int ic_lock = 2131165369;
		public static int ic_menu = 2131165373;
		public static int ic_private = 2131165378;
		public static int ic_reload = 2131165379;
		public static int ic_search = 2131165380;
		public static int ic_settings = 2131165382;
		public static int ic_share = 2131165383;
		public static int ic_star = 2131165384;
		public static int ic_star_filled = 2131165385;
		public static int ic_up = 2131165386;
		public static int ic_workspace = 2131165387;
		public static int ic_zen = 2131165388;

		private drawable() {
		}
	}

	public static final class id {
		public static int bottomBar = 2131230809;
		public static int bottomToolbarSlot = 2131230810;
		public static int content = 2131230833;
		public static int findBar = 2131230890;
		public static int findClose = 2131230891;
		public static int findCount = 2131230892;
		public static int findNext = 2131230893;
		public static int findPrev = 2131230894;
		public static int findText = 2131230895;
		public static int gecko = 2131230907;
		public static int navBack = 2131231007;
		public static int navBar = 2131231008;
		public static int navForward = 2131231009;
		public static int navHome = 2131231010;
		public static int navMenu = 2131231011;
		public static int navTabs = 2131231012;
		public static int progress = 2131231061;
		public static int reload = 2131231067;
		public static int root = 2131231074;
		public static int start = 2131231122;
		public static int startHint = 2131231123;
		public static int startSearch = 2131231125;
		public static int startWordmark = 2131231128;
		public static int suggestions = 2131231135;
		public static int tabCount = 2131231136;
		public static int tiles = 2131231169;
		public static int toolbar = 2131231175;
		public static int topBar = 2131231177;
		public static int url = 2131231195;
		public static int urlBox = 2131231196;
		public static int urlClear = 2131231197;
		public static int urlIcon = 2131231198;
		public static int wsBadge = 2131231214;
		public static int zenExit = 2131231215;

		private id() {
		}
	}

	public static final class layout {
		public static int activity_browser = 2131427356;
		public static int toolbar = 2131427436;

		private layout() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 2131689500;
		public static int start_search_hint = 2131689665;
		public static int url_hint = 2131689667;

		private string() {
		}
	}

	public static final class style {
		public static int Bork_BottomSheet = 2131755295;
		public static int Bork_IconButton = 2131755296;
		public static int Theme_Bork = 2131755555;
		public static int Theme_Bork_BottomSheet = 2131755556;
		public static int Theme_Bork_Dialog = 2131755557;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 2131886080;

		private xml() {
		}
	}
}
