package com.jalvibex.library.serverapi.data;

/**
 * Start and end of the bundle's recording, in ms.
 */
public class TimeStamps {
    public long start;
    public long end;
}
