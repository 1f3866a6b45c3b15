/*
 * Reads what the broker needs to know about the calling app from the package manager: the app's
 * version name, and the broker redirect URI, msauth://<package>/<URL-encoded Base64 SHA-1 of the
 * app's first signing certificate>.
 */
package com.microsoft.identity.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AndroidSystemUtils {
    private AndroidSystemUtils() {
    }

    /**
     * Both a missing package and a null versionName give "", so callers get a string back in
     * either case.
     */
    public static String getApplicationVersion(final Context context) {
        try {
            final String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getRedirectUriForBroker(final Context context) {
        final String packageName = context.getPackageName();
        String signatureHash = "";
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            final Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                // "SHA" is the JCA name for SHA-1, so the digest is 20 bytes, which Base64 turns
                // into 28 characters.
                final MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signatures[0].toByteArray());
                // URLEncoder turns the Base64 characters '+', '/' and '=' into %2B, %2F and %3D;
                // for example "ab+c/d=" becomes "ab%2Bc%2Fd%3D".
                signatureHash = URLEncoder.encode(Base64.encodeToString(digest.digest(), Base64.NO_WRAP), "UTF-8");
            }
        } catch (final PackageManager.NameNotFoundException | NoSuchAlgorithmException
                       | UnsupportedEncodingException e) {
            signatureHash = "";
        }
        return "msauth://" + packageName + "/" + signatureHash;
    }
}
