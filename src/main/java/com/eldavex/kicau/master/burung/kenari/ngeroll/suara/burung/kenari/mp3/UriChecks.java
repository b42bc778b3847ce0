package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells what kind of link a URI is and how to name it to the user.
 */
final class UriChecks {
    private static final Set<String> WEBVIEW_SCHEMES = new HashSet<>(Arrays.asList(
            "http", "https", "file", "about", "data", "javascript"));
    private static final int DISPLAY_LENGTH = 40;

    private UriChecks() {
    }

    static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * The tel: URI with the number alone; a tel:// form loses its slashes.
     */
    static Uri phoneUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    static boolean loadsInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && WEBVIEW_SCHEMES.contains(scheme.toLowerCase());
    }

    /**
     * The host, else the whole URI.
     */
    static String displayName(Uri uri) {
        String host = uri.getHost();
        return host != null && host.length() > 0 ? host : uri.toString();
    }

    /**
     * The name cut to the display length, with an ellipsis where it was cut.
     */
    static String displayText(String name) {
        if (name == null || name.length() <= DISPLAY_LENGTH) {
            return name;
        }
        return name.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}
