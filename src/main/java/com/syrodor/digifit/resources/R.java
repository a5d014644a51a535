package com.syrodor.digifit.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int filepaths = 2131099648;

        private xml() {}
    }
}
