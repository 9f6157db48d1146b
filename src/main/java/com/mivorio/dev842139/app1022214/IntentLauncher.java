/*
 * Static helpers for handing links to other apps: plain URLs are started with ACTION_VIEW at once,
 * android-app: links are resolved against installed apps first, and sms links are turned into an
 * ACTION_SENDTO intent the caller starts.
 */
package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts the apps that the web screen hands its links to.
 */
class IntentLauncher {

    /**
     * Throws ActivityNotFoundException when no app opens the URL.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The app link opens in the app that it names; false when the link is malformed or no
     * screen of that app takes it.
     */
    static boolean openAppLink(Context context, Uri uri) {
        Intent intent;
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_ANDROID_APP_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // Checking resolveActivity first turns a missing app into a false result instead of the
        // ActivityNotFoundException that openUrl lets through.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * An sms: or smsto: link ("sms:123?body=Hi") becomes a message to the number under the same
     * scheme, with the body as the messaging apps' sms_body extra.
     */
    static Intent createIntent(Uri uri, String scheme) {
        // The limit of 2 splits only at the first "?", so "sms:123?body=a?b" keeps "body=a?b"
        // whole, and a link with no "?" gives one part and no extras.
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        // The number is decoded, e.g. "%2B123" becomes "+123", before fromParts builds the new URI
        // from it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            // Parameters other than body are ignored, and when body= appears more than once the
            // last one wins.
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
