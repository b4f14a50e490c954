/*
 * String keys under which system traces are stored and reported; the lifecycle handler writes
 * CURRENT_VIEW, APP_STATE and CAPTURE.
 */
package com.jalvibex.library.events;

public class SystemTraces {

    /**
     * Kept separate from the keys below, none of which include it.
     */
    public static final String PREFIX = "system.";

    public static final String CURRENT_VIEW = "view";

    public static final String APP_STATE = "app_state";

    public final static String TOTAL_CPU_USAGE = "cpu";

    public static final String APP_CPU_USAGE = "app_cpu";

    public static final String NETWORK_STATUS = "network";

    public static final String CAPTURE = "capture";

    public static final String SCALED_DENSITY = "scaled_density";

    public static final String SD_CARD_FREE = "sd_card_free";
    public static final String SD_CARD_TOTAL = "sd_card_total";
    public static final String ORIENTATION = "orientation";
    public static final String DISK_MEMORY_FREE = "disk_mem_free";
    public static final String RAM_MEMORY_SYSTEM_FREE = "ram_mem_system_free";
}
