package com.dorveria.third.fabric.crashlytics;

public final class R {
    public static final class string {
        public static final int app_name = 2131623977;

        private string() {
        }
    }
}
