package org.pritador.siam.utils;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Formats numbers as C's printf does, e.g. "%7.4f", with '.' as the decimal mark.
 */
public class PrintfFormat {

    protected static Logger _log4j = Logger.getLogger(PrintfFormat.class);

    String _format;

    public PrintfFormat(String format) {
        _format = format;
    }

    public String sprintf(double value) {
        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
        return String.format(Locale.ROOT, _format, value);
    }
}
