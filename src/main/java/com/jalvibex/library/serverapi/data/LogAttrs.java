/*
 * Attributes of a log stream: its format, set through the chainable withFormat.
 */
package com.jalvibex.library.serverapi.data;

public class LogAttrs {
    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
