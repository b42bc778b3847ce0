package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns a link into the URI the receiving app expects.
 */
final class UriConverter {
    private static final Set<String> OPAQUE_SCHEMES = new HashSet<>(Arrays.asList(
            "mailto", "geo", "sms", "smsto", "vnd.youtube"));

    private UriConverter() {
    }

    /**
     * An opaque scheme written with // after its colon (mailto://, geo://) loses the slashes;
     * anything else is returned as it is.
     */
    static Uri convert(Uri uri, int flags) {
        String scheme = uri.getScheme();
        String text = uri.toString();
        if (scheme != null && OPAQUE_SCHEMES.contains(scheme.toLowerCase())
                && text.startsWith("//", scheme.length() + 1)) {
            return Uri.parse(scheme + ":" + text.substring(scheme.length() + 3));
        }
        return uri;
    }

    /**
     * An intent: URI becomes its browser_fallback_url, else its data; any other URI stays.
     */
    static Uri toBrowserUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        return fallback != null ? Uri.parse(fallback) : intent.getData();
    }
}
