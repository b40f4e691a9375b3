package com.obvano.installer;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_installer = 2130771968;
    }

    public static final class font {

        private font() {}

        public static int outfit_regular = 2130837504;
    }

    public static final class style {

        private style() {}

        public static int InstallerCallbackTheme = 2130903040;

        public static int InstallerTheme = 2130903041;
    }

    public static final class xml {

        private xml() {}

        public static int data_extraction_rules = 2130968576;
    }
}
