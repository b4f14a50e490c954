package com.jalvibex.library.serverapi.data.event;

/**
 * Whether an internal log belongs to the current fragment or to the whole generation.
 */
public enum Scope {
    Fragment,
    Generation
}
