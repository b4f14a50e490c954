package com.jalvibex.library.serverapi.data.event;

/**
 * One step of a touch, in dp of the screen; the steps of one touch share its id.
 */
public class TouchEvent extends Event {
    public enum Type {
        Begin("begin"),
        Move("move"),
        End("end");

        private final String mStringValue;

        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    public String type;
    public String id;
    public int x;
    public int y;

    public TouchEvent(long timestamp) {
        super(timestamp);
    }
}
