/*
 * Two static helpers that rewrite a URI before it goes to another app: one puts the scheme in
 * lower case, the other swaps an intent: URI for its fallback web address.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The URIs the web screen hands to other apps.
 */
class IntentFactory {

    /**
     * Intent filters match schemes case-sensitively, so the scheme is put in lower case. The
     * number is unused.
     */
    static Uri prepare(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * An intent: URI names its browser fallback in the S.browser_fallback_url extra. A URI
     * without one is refused, so the caller reports the link as failed.
     */
    static Uri toFallbackUri(Uri uri) throws URISyntaxException {
        // Parsing with URI_INTENT_SCHEME throws URISyntaxException for a malformed intent: URI, so
        // bad syntax and a missing fallback reach the caller as the same exception.
        String fallbackUrl = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
        if (fallbackUrl == null) {
            throw new URISyntaxException(uri.toString(), "no browser_fallback_url");
        }
        return Uri.parse(fallbackUrl);
    }
}
