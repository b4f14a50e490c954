package com.jalvibex.library.events;

/**
 * Log levels, with the priority codes of android.util.Log and logcat's level letters.
 */
public enum JalvibexLogLevel {
    Verbose(2, 'V'),
    Debug(3, 'D'),
    Info(4, 'I'),
    Warning(5, 'W'),
    Error(6, 'E'),
    Assert(7, 'F');

    private final int mIntValue;
    private final char mLogcatSymbol;

    JalvibexLogLevel(int intValue, char logcatSymbol) {
        mIntValue = intValue;
        mLogcatSymbol = logcatSymbol;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public char getLogcatSymbol() {
        return mLogcatSymbol;
    }

    /**
     * Takes the letter in either case; an unknown letter gives Verbose.
     */
    public static JalvibexLogLevel fromLogcatSymbol(char symbol) {
        char upper = Character.toUpperCase(symbol);
        for (JalvibexLogLevel level : values()) {
            if (level.mLogcatSymbol == upper) {
                return level;
            }
        }
        return upper == 'A' ? Assert : Verbose;
    }
}
