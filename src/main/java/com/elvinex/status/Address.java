/*
 * Trims and lowercases a typed server address, returning it only if it is a host with an optional
 * port from 1 to 65535, else an empty string.
 */
package com.elvinex.status;

import java.util.Locale;
import java.util.regex.Pattern;

final class Address {
    private static final Pattern VALID =
            Pattern.compile("[a-z0-9]([a-z0-9.\\-]{0,251}[a-z0-9])?(:\\d{1,5})?");

    static String clean(String input) {
        String address = (input == null ? "" : input.trim()).toLowerCase(Locale.ROOT);
        if (!VALID.matcher(address).matches()) {
            return "";
        }
        int colon = address.indexOf(':');
        if (colon >= 0) {
            // The pattern allows at most five digits, so parsing never overflows.
            int port = Integer.parseInt(address.substring(colon + 1));
            if (port < 1 || port > 65535) {
                return "";
            }
        }
        return address;
    }
}
