/*
 * An error code with its message; toString shows both as Error{code=..., message=...}.
 */
package com.jalvibex.library.serverapi.data;

public class Error {
    public int code;
    public String message;

    @Override
    public String toString() {
        return "Error{code=" + code + ", message=" + message + "}";
    }
}
