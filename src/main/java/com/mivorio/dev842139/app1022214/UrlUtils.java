/*
 * Sorts links by scheme and rewrites them: app links and web links are told apart, tel links are
 * cut down to dialable characters, and addresses become display text.
 */
package com.mivorio.dev842139.app1022214;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Rules for the links the web screen meets.
 */
class UrlUtils {

    /**
     * Android's app links: android-app://<package>/<scheme>/<host>/<path>.
     */
    static boolean isAppLink(Uri uri) {
        return "android-app".equals(uri.getScheme());
    }

    static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        // equalsIgnoreCase accepts "HTTP" or "Https", and a null scheme, as on a relative URI,
        // gives false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Pages write numbers with spaces, dashes and brackets; the dialer gets only the dialable
     * characters.
     */
    static Uri toTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /**
     * The URI with its escapes decoded, as a reader would type it.
     */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A web address is shown without its scheme and trailing slash.
     */
    static String formatForDisplay(String url) {
        String text = url.replaceFirst("(?i)^https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
