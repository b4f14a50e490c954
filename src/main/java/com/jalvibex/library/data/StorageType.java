/*
 * Where a generation's data is stored: internal or external storage.
 */
package com.jalvibex.library.data;

public enum StorageType {
    Internal,
    External
}
