package com.briridor.virtuososdk.utility;

import java.util.HashMap;

/**
 * An HTTP Range header ("bytes=start-end", "bytes=start-", "bytes=-suffix") over a resource of
 * known length: the range it asks for, and the status and headers of the answer.
 */
public class RangeHeader {
    /** A byte range, both ends included. */
    public static class Range {
        public final long start;
        public final long end;

        Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long contentLength() {
            return end - start + 1;
        }
    }

    private final String header;
    private final long length;
    private Range range;
    private boolean present;
    private boolean satisfiable = true;

    public RangeHeader(String header, long length) {
        this.header = header == null ? "" : header.trim();
        this.length = length;
    }

    /** The range asked for; the whole resource without a (valid) header. */
    public Range parse() {
        range = new Range(0, length - 1);
        present = false;
        satisfiable = true;
        if (!header.startsWith("bytes=") || header.contains(",")) return range;
        String spec = header.substring(6).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return range;
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (first.isEmpty()) {
                long suffix = Long.parseLong(last);
                start = Math.max(0, length - suffix);
                end = length - 1;
            } else {
                start = Long.parseLong(first);
                end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
            present = true;
            if (start >= length || start > end) {
                satisfiable = false;
                return range;
            }
            range = new Range(start, end);
        } catch (NumberFormatException e) {
            present = false;
        }
        return range;
    }

    private Range range() {
        return range != null ? range : parse();
    }

    public boolean isSatisfiable() {
        range();
        return satisfiable;
    }

    /** Whether the answer is a part of the resource. */
    public boolean isPartial() {
        range();
        return present && satisfiable;
    }

    /** 206 for a part, 416 for a range outside the resource, else 200. */
    public int responseStatusCode() {
        range();
        return !satisfiable ? 416 : present ? 206 : 200;
    }

    public HashMap<String, String> rangeRelatedHeaders() {
        Range r = range();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        if (!satisfiable) headers.put("Content-Range", "bytes */" + length);
        else if (present) headers.put("Content-Range", "bytes " + r.start + "-" + r.end + "/" + length);
        return headers;
    }
}
