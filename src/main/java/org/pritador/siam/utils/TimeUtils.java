/*
 * Turns a month/day/year string, optionally with a time, into epoch milliseconds read as UTC, and
 * rethrows java.time parse failures as java.text.ParseException.
 */
package org.pritador.siam.utils;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;

import org.apache.log4j.Logger;

/**
 * Date and time utilities.
 */
public class TimeUtils {

    protected static Logger _log4j = Logger.getLogger(TimeUtils.class);

    /**
     * Hour and minute default to zero when the optional time is absent, and STRICT resolving with
     * the "uuuu" year rejects impossible dates such as February 30 instead of moving them to the
     * month's last day.
     */
    static final DateTimeFormatter DATE_TIME_FORMAT = new DateTimeFormatterBuilder()
        .appendPattern("MM/dd/uuuu['T'HH:mm[:ss]]")
        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
        .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
        .toFormatter()
        .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Reads 'mm/dd/yyyy[Thh:mm[:ss]]' as UTC and returns milliseconds since 1970.
     */
    public static long parseDateTime(String dateTime) throws ParseException {
        try {
            return LocalDateTime.parse(dateTime, DATE_TIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            // The formatter's error index becomes the ParseException's offset.
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }
}
