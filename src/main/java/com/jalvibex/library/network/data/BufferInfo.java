package com.jalvibex.library.network.data;

/**
 * The first bytes that passed through a request or response stream. IsExceeded is set once more
 * than the limit has passed.
 */
public class BufferInfo {
    public byte[] Buffer;
    public boolean IsExceeded;
}
