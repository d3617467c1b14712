package com.zalmenex.party;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f06001d;
        public static int brand = 0x7f060022;
        public static int brand_dark = 0x7f060023;
        public static int muted = 0x7f0602f7;
        public static int on_brand = 0x7f0602fa;
        public static int party_icon = 0x7f0602fb;
        public static int surface = 0x7f06030a;
        public static int text = 0x7f060311;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 0x7f080079;
        public static int bg_brand_pill = 0x7f08007a;
        public static int bg_card = 0x7f08007b;
        public static int bg_chip = 0x7f08007c;
        public static int bg_chip_on = 0x7f08007d;
        public static int bg_circle = 0x7f08007e;
        public static int bg_dot = 0x7f08007f;
        public static int bg_hero_bottom = 0x7f080080;
        public static int bg_hero_left = 0x7f080081;
        public static int bg_party_icon = 0x7f080082;
        public static int bg_party_sheet = 0x7f080083;
        public static int bg_player_button = 0x7f080084;
        public static int bg_search = 0x7f080085;
        public static int bg_white_pill = 0x7f080086;
        public static int ic_back = 0x7f0800e6;
        public static int ic_chat = 0x7f0800ed;
        public static int ic_check = 0x7f0800ee;
        public static int ic_close = 0x7f0800f1;
        public static int ic_download_black = 0x7f0800f2;
        public static int ic_launcher = 0x7f0800f4;
        public static int ic_launcher_foreground = 0x7f0800f5;
        public static int ic_lock = 0x7f0800f6;
        public static int ic_mic = 0x7f0800fa;
        public static int ic_nav_browse = 0x7f0800ff;
        public static int ic_nav_download = 0x7f080100;
        public static int ic_nav_home = 0x7f080101;
        public static int ic_nav_user = 0x7f080102;
        public static int ic_nav_users = 0x7f080103;
        public static int ic_provider_appletv = 0x7f080104;
        public static int ic_provider_disneyplus = 0x7f080105;
        public static int ic_provider_dstv = 0x7f080106;
        public static int ic_provider_hulu = 0x7f080107;
        public static int ic_provider_max = 0x7f080108;
        public static int ic_provider_netflix = 0x7f080109;
        public static int ic_provider_prime = 0x7f08010a;
        public static int ic_provider_youtube = 0x7f08010b;
        public static int ic_rotate = 0x7f08010c;
        public static int ic_stat = 0x7f08010e;
        public static int ic_subtitles = 0x7f08010f;
        public static int ic_trash = 0x7f080110;
        public static int ic_unlock = 0x7f080111;
        public static int ic_video = 0x7f080112;

        private drawable() {}
    }

    public static final class font {
        public static int inter_regular = 0x7f090000;
        public static int inter_semibold = 0x7f090001;

        private font() {}
    }

    public static final class id {
        public static int add = 0x7f0a0047;
        public static int apiBase = 0x7f0a0051;
        public static int back = 0x7f0a005a;
        public static int backdrop = 0x7f0a005b;
        public static int badge = 0x7f0a005c;
        public static int bar = 0x7f0a005d;
        public static int chatInput = 0x7f0a0077;
        public static int chatLog = 0x7f0a0078;
        public static int chatSend = 0x7f0a0079;
        public static int chatSheet = 0x7f0a007a;
        public static int chatToggle = 0x7f0a007b;
        public static int chrome = 0x7f0a007e;
        public static int code = 0x7f0a0086;
        public static int codeLabel = 0x7f0a0087;
        public static int continueLabel = 0x7f0a0090;
        public static int continueList = 0x7f0a0091;
        public static int count = 0x7f0a0095;
        public static int createRoom = 0x7f0a0098;
        public static int delete = 0x7f0a00a2;
        public static int detail = 0x7f0a00aa;
        public static int dot = 0x7f0a00b3;
        public static int download = 0x7f0a00b4;
        public static int empty = 0x7f0a00c7;
        public static int error = 0x7f0a00cc;
        public static int friends = 0x7f0a0115;
        public static int genres = 0x7f0a0118;
        public static int greeting = 0x7f0a011e;
        public static int grid = 0x7f0a011f;
        public static int hero = 0x7f0a0124;
        public static int heroBadge = 0x7f0a0125;
        public static int heroDots = 0x7f0a0126;
        public static int heroDownload = 0x7f0a0127;
        public static int heroImage = 0x7f0a0128;
        public static int heroMeta = 0x7f0a0129;
        public static int heroOpen = 0x7f0a012a;
        public static int heroOverview = 0x7f0a012b;
        public static int heroTitle = 0x7f0a012c;
        public static int join = 0x7f0a0143;
        public static int kind = 0x7f0a0146;
        public static int latestList = 0x7f0a0148;
        public static int leave = 0x7f0a014a;
        public static int library = 0x7f0a014e;
        public static int list = 0x7f0a0152;
        public static int lock = 0x7f0a0155;
        public static int lockShield = 0x7f0a0156;
        public static int mark = 0x7f0a0158;
        public static int members = 0x7f0a0172;
        public static int meta = 0x7f0a0174;
        public static int name = 0x7f0a0196;
        public static int navBrowse = 0x7f0a0197;
        public static int navBrowseIcon = 0x7f0a0198;
        public static int navBrowseLabel = 0x7f0a0199;
        public static int navDownloads = 0x7f0a019a;
        public static int navDownloadsIcon = 0x7f0a019b;
        public static int navDownloadsLabel = 0x7f0a019c;
        public static int navHome = 0x7f0a019d;
        public static int navHomeIcon = 0x7f0a019e;
        public static int navHomeLabel = 0x7f0a019f;
        public static int navShared = 0x7f0a01a0;
        public static int navSharedIcon = 0x7f0a01a1;
        public static int navSharedLabel = 0x7f0a01a2;
        public static int newestList = 0x7f0a01ad;
        public static int notice = 0x7f0a01b3;
        public static int overview = 0x7f0a01cc;
        public static int panel = 0x7f0a01ce;
        public static int password = 0x7f0a01d4;
        public static int play = 0x7f0a01db;
        public static int player = 0x7f0a01dc;
        public static int poster = 0x7f0a01e0;
        public static int primary = 0x7f0a01e2;
        public static int profile = 0x7f0a01e3;
        public static int progress = 0x7f0a01e4;
        public static int qualities = 0x7f0a01e7;
        public static int query = 0x7f0a01e8;
        public static int ratedList = 0x7f0a01ea;
        public static int refresh = 0x7f0a01ed;
        public static int results = 0x7f0a01ef;
        public static int roomCode = 0x7f0a01f5;
        public static int rooms = 0x7f0a01f6;
        public static int roomsEmpty = 0x7f0a01f7;
        public static int rotate = 0x7f0a01f8;
        public static int rows = 0x7f0a01fb;
        public static int scrape = 0x7f0a0200;
        public static int secondary = 0x7f0a0211;
        public static int send = 0x7f0a0215;
        public static int share = 0x7f0a0216;
        public static int shared = 0x7f0a0217;
        public static int signIn = 0x7f0a021e;
        public static int signOut = 0x7f0a021f;
        public static int sites = 0x7f0a0221;
        public static int sort = 0x7f0a0229;
        public static int start = 0x7f0a0238;
        public static int startSlot = 0x7f0a023a;
        public static int status = 0x7f0a023f;
        public static int subtitle = 0x7f0a0244;
        public static int subtitles = 0x7f0a0245;
        public static int title = 0x7f0a026a;
        public static int toggle = 0x7f0a026d;
        public static int types = 0x7f0a027c;
        public static int unlock = 0x7f0a0280;
        public static int username = 0x7f0a0283;
        public static int video = 0x7f0a0286;
        public static int videoSlot = 0x7f0a0287;
        public static int voice = 0x7f0a0292;
        public static int voiceSlot = 0x7f0a0293;
        public static int web = 0x7f0a0294;

        private id() {}
    }

    public static final class layout {
        public static int activity_browse = 0x7f0d001c;
        public static int activity_downloads = 0x7f0d001d;
        public static int activity_friends = 0x7f0d001e;
        public static int activity_home = 0x7f0d001f;
        public static int activity_library = 0x7f0d0020;
        public static int activity_login = 0x7f0d0021;
        public static int activity_party = 0x7f0d0022;
        public static int activity_player = 0x7f0d0023;
        public static int activity_profile = 0x7f0d0024;
        public static int activity_title = 0x7f0d0025;
        public static int activity_tmdb = 0x7f0d0026;
        public static int include_bottomnav = 0x7f0d0043;
        public static int include_topbar = 0x7f0d0044;
        public static int item_download = 0x7f0d0045;
        public static int item_friend = 0x7f0d0046;
        public static int item_movie = 0x7f0d0047;
        public static int item_poster = 0x7f0d0048;
        public static int item_site = 0x7f0d0049;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int library_caption =
                0x7f11006b;
        public static int shared_play = 0x7f1100d9;

        private string() {}
    }

    public static final class style {
        public static int Theme_Rivu =
                0x7f120294;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f140000;

        private xml() {}
    }
}
