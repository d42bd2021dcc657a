/*
 * Loads app icons through the package manager and rescales them to the list-item icon size,
 * falling back to a default icon when a package cannot be found. getAppIconForUser picks a context
 * for the requested user, fetches the icon and passes it to resizeIcon, which calls scaleDrawable,
 * which draws the icon into a bitmap through drawableToBitmap and scales that bitmap with a
 * Matrix. getSettingsIcon instead maps a package or permission name to a drawable resource through
 * the icon map in PermissionConstants. The default icon is a static field that all calls share,
 * built on first use.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

import com.oplus.securitypermission.R;

import app.log.Logger2;
import app.jaltalor.PermissionConstants;

public final class AppIconUtils {
    /**
     * Built on the first getAppIconForUser call. It is never returned itself: each fallback gets a
     * new Drawable made from its constant state, so callers never share this one instance.
     */
    private static Drawable defaultIcon;

    /**
     * Only a ColorDrawable, which has no intrinsic size, is drawn at the passed width and height.
     * Any other drawable is drawn at its intrinsic size, and scaleDrawable's matrix applies the
     * target size afterwards.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap;
        if (!(drawable instanceof ColorDrawable)) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }

        // PixelFormat.OPAQUE needs no alpha and takes the 16-bit RGB_565 config.
        if (drawable.getOpacity() != PixelFormat.OPAQUE) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints within its bounds, so without this it would draw into whatever bounds
        // it had before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        return getAppIconForUser(context, packageName, context.getUserId());
    }

    public static Drawable getAppIconForUser(Context context, String packageName, int userId) {
        if (defaultIcon == null) {
            // The default icon is resized with the first caller's context and then reused for
            // every later user and package.
            defaultIcon = resizeIcon(context, context.getDrawable(R.drawable.sym_def_app_icon));
        }

        Context userContext;
        // A different user needs a context created as that user, so that getPackageManager
        // resolves the package in that user's space.
        if (context.getUserId() != userId) {
            userContext = context.createContextAsUser(UserHandle.of(userId), 0);
        } else {
            userContext = context;
        }
        try {
            return resizeIcon(userContext, userContext.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught here; other failures propagate to the caller.
            return defaultIcon.getConstantState().newDrawable();
        }
    }

    public static Drawable resizeIcon(Context context, Drawable drawable) {
        // getDimension gives pixels as a float, and the cast truncates it; the icon is scaled to a
        // square of that size.
        int dimension = (int) context.getResources().getDimension(R.dimen.app_list_item_icon_dimens);
        Drawable newDrawable;
        try {
            newDrawable = scaleDrawable(context, drawable, dimension, dimension);
        } catch (Exception e) {
            // If scaling throws, the error is logged and the unscaled drawable is returned.
            newDrawable = drawable;
            Log.e("OplusIconUtils", "zoomDrawable error.");
            Logger2.error("OplusIconUtils", e.getMessage());
        }
        return newDrawable;
    }

    public static Drawable getSettingsIcon(Context context, String packageName) {
        String key = null;
        // A name that is itself a key of the icon map wins. Otherwise the first group whose
        // permission list contains the name supplies the key, in the iteration order of the group
        // map. If neither matches, the method returns null.
        if (PermissionConstants.iconResMap.keySet().contains(packageName)) {
            key = packageName;
        } else {
            for (String s: PermissionConstants.getPermissionsByGroup().keySet()) {
                if (((List) PermissionConstants.getPermissionsByGroup().get(s)).contains(packageName)) {
                    key = s;
                    break;
                }
            }
        }

        if (key != null) {
            return context.getDrawable(PermissionConstants.iconResMap.get(key));
        } else {
            return null;
        }
    }

    /**
     * Example: a 192x192 icon with a target of 96x96 gives scale factors of 0.5 each. Because the
     * source bitmap has the intrinsic size, the rectangle 0,0,192,192 covers all of it, and the
     * filtered result is 96x96.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable, int newWidth, int newHeight) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = drawableToBitmap(drawable, newWidth, newHeight);
        Matrix matrix = new Matrix();
        float scaleWidth = (float)newWidth / (float)width;
        float scaleHeight = (float)newHeight / (float)height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return new BitmapDrawable(context.getResources(), dstbmp);
    }
}
