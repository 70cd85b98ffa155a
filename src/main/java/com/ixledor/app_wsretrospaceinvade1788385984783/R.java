package com.ixledor.app_wsretrospaceinvade1788385984783;

/**
 * Resource class definitions.
 */
public final class R {
    public static final class drawable {
        public static final int generated_app_icon = 2130771968;
    }

    public static final class string {
        public static final int app_name = 2130837504;
        public static final int display_text = 2130837505;
    }
}
