package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that hand links on to other apps or to this app's own screens.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens the URL in a browser; an ActivityNotFoundException is left to the caller.
     */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The context may be no activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An intent that sends to the URI's address under the given scheme (sms or smsto).
     */
    static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getEncodedSchemeSpecificPart()));
    }

    /**
     * Starts the screen named by an app link (andromo://ActivityName) when this app declares it.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        if (!declaresActivity(activity, className)) {
            return false;
        }
        activity.startActivity(new Intent().setClassName(activity, className));
        return true;
    }

    static boolean declaresActivity(Context context, String className) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
