package com.example.signalweather;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int md_theme_light_onPrimary = 0x7f040014;
        public static int md_theme_light_primary = 0x7f040015;
        public static int md_theme_light_surface = 0x7f040016;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0001;
        public static int permission_rationale = 0x7f0a0054;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SignalWeather = 0x7f0b0008;
    }
}
