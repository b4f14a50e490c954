/*
 * One entry in a bundle's file list: a named file with a type string and optional video, log or
 * untyped attributes.
 */
package com.jalvibex.library.serverapi.data;

public class Stream {
    public String name;
    /**
     * A plain String; the Type constants below supply its values through toString.
     */
    public String type;
    public String filename;
    public VideoAttrs video_attrs;
    public LogAttrs log_attrs;
    /**
     * Attributes of any other kind, held as an untyped Object.
     */
    public Object attrs;

    /**
     * toString gives the lowercase wire string, for example "internal_log".
     */
    public enum Type {
        /**
         * Each constant carries its wire string, so the name and the stored value differ only
         * where needed, as with InternalLog.
         */
        Video("video"),
        Screenshot("screenshot"),
        Touch("touch"),
        Traces("traces"),
        Events("events"),
        Log("log"),
        InternalLog("internal_log"),
        Network("network"),
        Crash("crash");

        private final String mStringValue;

        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }
}
