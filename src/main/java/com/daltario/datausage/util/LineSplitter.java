package com.daltario.datausage.util;

public class LineSplitter {
    private static final String DEFAULT_EOL = "\n";

    private String[] lines;
    private int lineIdx;

    public LineSplitter(String str, String eol) {
        // Runs of eol collapse, so blank lines vanish. A leading eol still leaves an empty first
        // element, which getNextSignificantLine() skips.
        this.lines = str.split(eol + "+"); // split treats eol as a regex, so eol+ means 1 or more eols
        this.lineIdx = 0;
    }

    public LineSplitter(String str) {
        this(str, DEFAULT_EOL);
    }

    public synchronized String getNextSignificantLine() {
        // returns the next non-commented, non-whitespace-only line w/o surrounding whitespace, or null if none is left
        String significantLine;
        final int lineCnt = lines.length;

        for (;;) {
            if (lineIdx >= lineCnt) {
                significantLine = null;
                break;
            }

            significantLine = lines[lineIdx++].trim();
            // The '#' test runs after trim(), so indented comment lines are skipped too.
            if (significantLine.length() == 0 || significantLine.charAt(0) == '#') {
                continue;
            }

            break;
        }

        return significantLine;
    }
}
