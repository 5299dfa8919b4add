/*
 * Returns the name=value part of the first Set-Cookie header whose value lacks "domain", or null
 * if none matches.
 */
package com.altalin.altspacevr.utils;

import java.util.List;

import retrofit.client.Header;

public class ApiUtil {

    public static String getCookieFromHeaders(List<Header> headers) {
        String cookieString = null;

        for (Header header : headers) {
            if (header.getName() != null
                && !header.getValue().contains("domain")
                    && header.getName().equals("Set-Cookie")) {
                // Only the text before the first ';' is kept, so "sid=abc; Path=/" yields
                // "sid=abc".
                String[] cookie = header.getValue().split(";");
                cookieString = cookie[0];
                break;
            }
        }

        return cookieString;
    }
}
