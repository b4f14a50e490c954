package com.jalvibex.library.logs;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the header line of a record in logcat's long format, for example
 * "[ 03-15 14:02:07.123  1234: 5678 I/MyTag ]".
 */
public class LogcatMessageHelper {
    private static final Pattern sMetadataPattern = Pattern.compile("^\\[ +\\d+-\\d+ +\\d+:\\d+:\\d+\\.\\d+ .*]\\s*$");

    private LogcatMessageHelper() {}

    /**
     * The index of the record's header line, or -1 when it has none.
     */
    public static int getMetadataIndex(List<String> recordLines) {
        for (int i = 0; i < recordLines.size(); i++) {
            if (sMetadataPattern.matcher(recordLines.get(i)).matches()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips to the next run of digits from the given index and reads it; a run starting with "0x",
     * as some thread ids are printed, is read as hex.
     */
    public static void getNextNumber(char[] chars, int from, ParseResult result) {
        int i = from;
        while (i < chars.length && !Character.isDigit(chars[i])) {
            i++;
        }
        int radix = 10;
        if (i + 1 < chars.length && chars[i] == '0' && chars[i + 1] == 'x') {
            radix = 16;
            i += 2;
        }
        int start = i;
        while (i < chars.length && Character.digit(chars[i], radix) >= 0) {
            i++;
        }
        result.Value = i > start ? Integer.valueOf(Integer.parseInt(new String(chars, start, i - start), radix)) : null;
        result.Position = i;
    }

    /**
     * The header line without its date and time, which end at endOfMillis.
     */
    public static String removeTimestampFromMessage(String headerLine, int endOfMillis) {
        int start = 0;
        while (start < headerLine.length() && !Character.isDigit(headerLine.charAt(start))) {
            start++;
        }
        return headerLine.substring(0, start) + headerLine.substring(Math.min(endOfMillis, headerLine.length())).trim();
    }

    /**
     * The level letter, the one just before the "/" that starts the tag.
     */
    public static char getLogLevelSymbol(char[] chars, int from) {
        for (int i = Math.max(from, 1); i < chars.length; i++) {
            if (chars[i] == '/') {
                return chars[i - 1];
            }
        }
        return 'v';
    }
}
