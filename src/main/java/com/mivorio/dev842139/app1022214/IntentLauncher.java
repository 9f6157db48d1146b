package com.mivorio.dev842139.app1022214;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
     * App links are opened only by this app's own screens; false when none of them takes the link.
     */
    static boolean openAppLink(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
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
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
