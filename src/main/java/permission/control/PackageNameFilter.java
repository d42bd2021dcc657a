package permission.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.log.Logger2;

/**
 * Package names as reports carry them, and SHA-256 digests of signing certificates for the
 * whitelists that pin a package to its signer.
 */
public final class PackageNameFilter {
    private static final String TAG = "PackageNameFilter";

    private PackageNameFilter() {
    }

    /**
     * The name a report carries for a package: the SHA-256 of the name in lower-case hex, so
     * reports do not carry the name unchanged. Null or empty names give null.
     */
    public static String filter(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        return toHex(sha256(packageName.getBytes(StandardCharsets.UTF_8)));
    }

    /** SHA-256 digest of a certificate's encoded bytes. */
    public static byte[] hashCertificate(byte[] certificate) {
        return sha256(certificate);
    }

    /** SHA-256 of the text, in lower-case hex. */
    public static String getSignatureHash(String text) {
        return toHex(sha256(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * True when the installed package is signed by the certificate whose SHA-256 digest is
     * `certDigest` (hex, either case). With key rotation any certificate of the signing history
     * counts. A missing package or digest gives false.
     */
    public static boolean isSignatureMatch(Context context, String packageName, String certDigest) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(certDigest)) {
            return false;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.debugWithTag(TAG, "isSignatureMatch: " + packageName + " not installed");
            return false;
        }
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo == null) {
            return false;
        }
        Signature[] signatures = signingInfo.hasPastSigningCertificates()
                ? signingInfo.getSigningCertificateHistory()
                : signingInfo.getApkContentsSigners();
        if (signatures == null) {
            return false;
        }
        for (Signature signature : signatures) {
            if (signature != null
                    && certDigest.equalsIgnoreCase(toHex(hashCertificate(signature.toByteArray())))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
