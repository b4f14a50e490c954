/*
 * Groups device facts into four sections, each a nested class of public fields; Platform holds a
 * Memory and Hardware holds a Screen, so the whole forms a small tree of plain values. Nothing
 * here fills or checks the fields.
 */
package com.jalvibex.library.serverapi.data;

import java.util.HashMap;

/**
 * Device, app and SDK facts sent with each session and issue request.
 */
public class Environment {
    public Platform platform;
    public App app;
    public Hardware hardware;
    public Sdk sdk;

    /**
     * Operating system, locale and storage sizes, plus the memory section.
     */
    public static class Platform {
        public String type;
        public String version;
        public String release_name;
        public String locale;
        public long disk_free;
        public long disk_total;
        public long sd_card_free;
        public long sd_card_total;
        public Memory mem;
    }

    /**
     * System-wide totals and free memory, and the memory figure for the app.
     */
    public static class Memory {
        public long system_total;
        public long system_free;
        public long app_total;
    }

    public static class App {
        public String package_id;
        public String version;
        public String build;
        public String installer;
        public String locale;
        public boolean debuggable;
        public boolean debugger_attached;
    }

    /**
     * Device model, network names, battery state and the screen section.
     */
    public static class Hardware {
        public String model;
        public String manufacturer;
        public String carrier;
        public String wifi;
        public String device_id;
        public String name;
        public float battery;
        public boolean charging;
        public Screen screen;
    }

    public static class Screen {
        public int width;
        public int height;
        public int density_dpi;
        public float scale;
        public float density;
        public float xdpi;
        public float ydpi;
        public float scaled_density;
        /**
         * A bucket name in the form DeviceInfoProvider.getDpiName produces, such as "xxhdpi".
         */
        public String density_dpi_name;
    }

    public static class Sdk {
        public String version;
        public String build;
        /**
         * Values are untyped Objects, so any kind of option value can be stored.
         */
        public HashMap<String, Object> options;
    }
}
