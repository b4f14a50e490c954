package com.db;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * A base abstract class for commands.<br>
 * Call the command execution with a {@link java.util.Map} object, this class
 * will keep the map reference and call its own {@link #run} method.
 */
public abstract class Command<T> implements Runnable {
    /**
     * {@link java.util.Map} of string to any type to hold command input.
     */
    protected Map<String, T> values;

    /**
     * Gets the value from the internal map using the provided key.
     */
    public T get(String s) {
        // Before the first setMapAndExecute, values is null and this throws NullPointerException.
        return values.get(s);
    }

    /**
     * Assigns the given map object to the command and calls {@link #run}.
     */
    public void setMapAndExecute(Map<String, T> map) {
        // The caller's map reference is stored, not copied, so later changes to it are visible
        // through get.
        values = map;
        run();
    }

    /**
     * An instance of {@link com.fasterxml.jackson.databind.ObjectMapper} to be used as json helper tool.
     */
    protected final ObjectMapper objectMapper = new ObjectMapper();
}
