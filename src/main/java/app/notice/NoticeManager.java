package app.notice;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.valberen.securitypermission.PermissionApplication;

import app.log.Logger2;

/**
 * The app's notices about one package are posted with the package name as tag; when the package
 * goes away its notices in that user are taken down.
 */
public final class NoticeManager {
    private NoticeManager() {
    }

    public static void removeNotice(String packageName, int userId) {
        Context context = PermissionApplication.getInstance();
        if (context == null || packageName == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        try {
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                if (packageName.equals(sbn.getTag()) && sbn.getUser().getIdentifier() == userId) {
                    manager.cancel(sbn.getTag(), sbn.getId());
                }
            }
        } catch (Exception e) {
            Logger2.warn("NoticeManager", "removeNotice failed: " + e.getMessage());
        }
    }
}
