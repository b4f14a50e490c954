package com.jalvibex.library.network.data;

/**
 * Why a request or response body was not captured.
 */
public enum NoBodyReason {
    None,
    SizeTooLarge,
    CantReadData,
    NoContentType,
    UnsupportedContentType,
    UnsupportedCharset,
    EncodedContent
}
