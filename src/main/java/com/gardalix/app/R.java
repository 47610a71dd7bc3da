package com.gardalix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int androidNavigationBarColor = 2131034139;
        public static int androidStatusBarColor = 2131034140;
        public static int colorAccent = 2131034157;
        public static int colorBackground = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int colorSurface = 2131034161;
        public static int ic_launcher_background = 2131034183;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_price_alert = 2131165303;
        public static int splash = 2131165318;
        public static int widget_background = 2131165322;
        public static int widget_chip_negative = 2131165323;
        public static int widget_chip_positive = 2131165324;
        public static int widget_icon_background = 2131165325;
        public static int widget_market_background = 2131165326;
        public static int widget_market_pulse_card = 2131165327;
        public static int widget_market_row_card = 2131165328;
        public static int widget_market_stat_card = 2131165329;
        public static int widget_metal_gold_card = 2131165330;
        public static int widget_metal_silver_card = 2131165331;
        public static int widget_metals_background = 2131165332;
        public static int widget_portfolio_feature_card = 2131165333;
        public static int widget_portfolio_stat_card = 2131165334;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_holding_1_change = 2131230923;
        public static int widget_holding_1_chart = 2131230924;
        public static int widget_holding_1_icon = 2131230925;
        public static int widget_holding_1_icon_fallback = 2131230926;
        public static int widget_holding_1_meta = 2131230927;
        public static int widget_holding_1_name = 2131230928;
        public static int widget_holding_1_value = 2131230929;
        public static int widget_holding_2_change = 2131230930;
        public static int widget_holding_2_chart = 2131230931;
        public static int widget_holding_2_icon = 2131230932;
        public static int widget_holding_2_icon_fallback = 2131230933;
        public static int widget_holding_2_meta = 2131230934;
        public static int widget_holding_2_name = 2131230935;
        public static int widget_holding_2_value = 2131230936;
        public static int widget_holding_3_change = 2131230937;
        public static int widget_holding_3_chart = 2131230938;
        public static int widget_holding_3_icon = 2131230939;
        public static int widget_holding_3_icon_fallback = 2131230940;
        public static int widget_holding_3_meta = 2131230941;
        public static int widget_holding_3_name = 2131230942;
        public static int widget_holding_3_value = 2131230943;
        public static int widget_holding_4_change = 2131230944;
        public static int widget_holding_4_chart = 2131230945;
        public static int widget_holding_4_icon = 2131230946;
        public static int widget_holding_4_icon_fallback = 2131230947;
        public static int widget_holding_4_meta = 2131230948;
        public static int widget_holding_4_name = 2131230949;
        public static int widget_holding_4_value = 2131230950;
        public static int widget_holding_5_change = 2131230951;
        public static int widget_holding_5_chart = 2131230952;
        public static int widget_holding_5_icon = 2131230953;
        public static int widget_holding_5_icon_fallback = 2131230954;
        public static int widget_holding_5_meta = 2131230955;
        public static int widget_holding_5_name = 2131230956;
        public static int widget_holding_5_value = 2131230957;
        public static int widget_holding_change = 2131230958;
        public static int widget_holding_chart = 2131230959;
        public static int widget_holding_icon = 2131230960;
        public static int widget_holding_icon_fallback = 2131230961;
        public static int widget_holding_meta = 2131230962;
        public static int widget_holding_name = 2131230963;
        public static int widget_holding_row_1 = 2131230964;
        public static int widget_holding_row_2 = 2131230965;
        public static int widget_holding_row_3 = 2131230966;
        public static int widget_holding_row_4 = 2131230967;
        public static int widget_holding_row_5 = 2131230968;
        public static int widget_holding_value = 2131230969;
        public static int widget_large_asset_count = 2131230970;
        public static int widget_large_content = 2131230971;
        public static int widget_large_empty = 2131230972;
        public static int widget_large_holdings_empty = 2131230973;
        public static int widget_large_last_updated = 2131230974;
        public static int widget_large_pnl_chip = 2131230975;
        public static int widget_large_pnl_percent = 2131230976;
        public static int widget_large_pnl_value = 2131230977;
        public static int widget_large_portfolio_pulse_change = 2131230978;
        public static int widget_large_portfolio_pulse_chart = 2131230979;
        public static int widget_large_portfolio_pulse_label = 2131230980;
        public static int widget_large_top_holding_label = 2131230981;
        public static int widget_large_top_holding_meta = 2131230982;
        public static int widget_large_top_holding_value = 2131230983;
        public static int widget_large_total_invested = 2131230984;
        public static int widget_large_total_value = 2131230985;
        public static int widget_market_advancers = 2131230986;
        public static int widget_market_btc_dominance = 2131230987;
        public static int widget_market_coin_1 = 2131230988;
        public static int widget_market_coin_1_change = 2131230989;
        public static int widget_market_coin_1_chart = 2131230990;
        public static int widget_market_coin_1_icon = 2131230991;
        public static int widget_market_coin_1_icon_fallback = 2131230992;
        public static int widget_market_coin_1_price = 2131230993;
        public static int widget_market_coin_1_rank = 2131230994;
        public static int widget_market_coin_1_symbol = 2131230995;
        public static int widget_market_coin_2 = 2131230996;
        public static int widget_market_coin_2_change = 2131230997;
        public static int widget_market_coin_2_chart = 2131230998;
        public static int widget_market_coin_2_icon = 2131230999;
        public static int widget_market_coin_2_icon_fallback = 2131231000;
        public static int widget_market_coin_2_price = 2131231001;
        public static int widget_market_coin_2_rank = 2131231002;
        public static int widget_market_coin_2_symbol = 2131231003;
        public static int widget_market_coin_3 = 2131231004;
        public static int widget_market_coin_3_change = 2131231005;
        public static int widget_market_coin_3_chart = 2131231006;
        public static int widget_market_coin_3_icon = 2131231007;
        public static int widget_market_coin_3_icon_fallback = 2131231008;
        public static int widget_market_coin_3_price = 2131231009;
        public static int widget_market_coin_3_rank = 2131231010;
        public static int widget_market_coin_3_symbol = 2131231011;
        public static int widget_market_coin_4 = 2131231012;
        public static int widget_market_coin_4_change = 2131231013;
        public static int widget_market_coin_4_chart = 2131231014;
        public static int widget_market_coin_4_icon = 2131231015;
        public static int widget_market_coin_4_icon_fallback = 2131231016;
        public static int widget_market_coin_4_price = 2131231017;
        public static int widget_market_coin_4_rank = 2131231018;
        public static int widget_market_coin_4_symbol = 2131231019;
        public static int widget_market_coin_5 = 2131231020;
        public static int widget_market_coin_5_change = 2131231021;
        public static int widget_market_coin_5_chart = 2131231022;
        public static int widget_market_coin_5_icon = 2131231023;
        public static int widget_market_coin_5_icon_fallback = 2131231024;
        public static int widget_market_coin_5_price = 2131231025;
        public static int widget_market_coin_5_rank = 2131231026;
        public static int widget_market_coin_5_symbol = 2131231027;
        public static int widget_market_content = 2131231028;
        public static int widget_market_decliners = 2131231029;
        public static int widget_market_empty = 2131231030;
        public static int widget_market_last_updated = 2131231031;
        public static int widget_market_leader_change = 2131231032;
        public static int widget_market_leader_label = 2131231033;
        public static int widget_market_loser_change = 2131231034;
        public static int widget_market_loser_label = 2131231035;
        public static int widget_market_pulse_chart = 2131231036;
        public static int widget_market_volume = 2131231037;
        public static int widget_medium_asset_count = 2131231038;
        public static int widget_medium_content = 2131231039;
        public static int widget_medium_empty = 2131231040;
        public static int widget_medium_last_updated = 2131231041;
        public static int widget_medium_pnl_chip = 2131231042;
        public static int widget_medium_pnl_percent = 2131231043;
        public static int widget_medium_pnl_value = 2131231044;
        public static int widget_medium_top_meta = 2131231045;
        public static int widget_medium_top_symbol = 2131231046;
        public static int widget_medium_top_value = 2131231047;
        public static int widget_medium_total_value = 2131231048;
        public static int widget_metals_gold_gram_value = 2131231049;
        public static int widget_metals_gold_ounce_value = 2131231050;
        public static int widget_metals_label = 2131231051;
        public static int widget_metals_last_updated = 2131231052;
        public static int widget_metals_silver_gram_value = 2131231053;
        public static int widget_metals_silver_ounce_value = 2131231054;
        public static int widget_metals_small_content = 2131231055;
        public static int widget_metals_small_empty = 2131231056;
        public static int widget_small_asset_count = 2131231057;
        public static int widget_small_content = 2131231058;
        public static int widget_small_empty = 2131231059;
        public static int widget_small_last_updated = 2131231060;
        public static int widget_small_pnl_chip = 2131231061;
        public static int widget_small_pnl_percent = 2131231062;
        public static int widget_small_pnl_value = 2131231063;
        public static int widget_small_top_meta = 2131231064;
        public static int widget_small_top_symbol = 2131231065;
        public static int widget_small_top_value = 2131231066;
        public static int widget_small_total_value = 2131231067;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_market_large = 2131427373;
        public static int widget_metals_small = 2131427374;
        public static int widget_portfolio_large = 2131427375;
        public static int widget_portfolio_large_item = 2131427376;
        public static int widget_portfolio_medium = 2131427377;
        public static int widget_portfolio_small = 2131427378;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623992;
        public static int title_activity_main = 2131623995;
        public static int widget_market_large_description = 2131623996;
        public static int widget_market_large_label = 2131623997;
        public static int widget_metals_small_description = 2131623998;
        public static int widget_metals_small_label = 2131623999;
        public static int widget_portfolio_large_description = 2131624000;
        public static int widget_portfolio_large_label = 2131624001;
        public static int widget_portfolio_medium_description = 2131624002;
        public static int widget_portfolio_medium_label = 2131624003;
        public static int widget_portfolio_small_description = 2131624004;
        public static int widget_portfolio_small_label = 2131624005;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
        public static int portfolio_widget_large_info = 2131820547;
        public static int portfolio_widget_medium_info = 2131820548;
        public static int portfolio_widget_small_info = 2131820549;
        public static int widget_market_large_info = 2131820550;
        public static int widget_metals_small_info = 2131820551;

        private xml() {
        }
    }
}
