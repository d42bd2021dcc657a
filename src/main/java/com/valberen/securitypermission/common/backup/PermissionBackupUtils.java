/*
 * Reads and writes runtime-permission backup XML and applies restored grants. On backup,
 * getAllUsersAllAppsAllPermissions gathers a package-to-permissions map per profile, and
 * writeBackupStateNew writes each map to its own file. On restore, readBackupStateNew turns such a
 * file back into a map of PermissionEntry lists, and setAffectPermissions takes one such list for
 * one installed package. readBackupState handles the older single-file format as
 * PermissionBackupInfo records. Only permissions that the local package manager reports as runtime
 * are kept, both when gathering and when reading, through getRuntimePermissionInfo.
 */
package com.valberen.securitypermission.common.backup;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.util.Xml;

import app.log.Logger2;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import permission.PermissionEntry;
import permission.control.EventRecorder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionBackupUtils {

    public static final String PKG_NAME_BACKUP = "com.coloros.backuprestore";
    public static final String PKG_NAME_CLOUD = "com.heytap.cloud";
    public static final String CLOUD_BACKUP_RESTORE = "CloudBackupRestore";
    /**
     * Relative folder under the backup root that PermissionBackupPlugin uses for every file it
     * writes.
     */
    public static final String FOLDER_INFO = "SafeCenter" + File.separator + "PermissionInfo";
    /**
     * File names of the older format and the per-user format; the plugin writes the per-user name
     * as a literal rather than through this constant.
     */
    public static final String FILE_INFO = "permissionInfo.xml";
    public static final String FILE_INFO_NEW = "permissionInfo_new.xml";
    private static final String TAG = "PermissionBackupUtils";

    /**
     * Element and attribute names shared by writeBackupStateNew and readBackupStateNew; changing
     * them on one side breaks reading of files the other side wrote.
     */
    private static final String XML_TAG_PACKAGES = "packages";
    private static final String XML_TAG_PACKAGE = "package";
    private static final String XML_TAG_PERMISSION = "permission";
    private static final String XML_ATTR_NAME = "name";
    private static final String XML_ATTR_GRANTED = "granted";
    private static final String XML_ATTR_FLAGS = "flags";
    /** The flags a user's choice sets: they go back with the grant, others stay as this device has them. */
    private static final int USER_FLAGS = PackageManager.FLAG_PERMISSION_USER_SET
            | PackageManager.FLAG_PERMISSION_USER_FIXED | PackageManager.FLAG_PERMISSION_ONE_TIME;

    /**
     * Reads the older permissionInfo.xml: one <package name accept reject prompt readapps/> per
     * package, its pp_permission masks and its read-apps state. Empty for a null descriptor; what
     * was read before an error otherwise.
     */
    public static ArrayList<PermissionBackupInfo> readBackupState(FileDescriptor fileDescriptor) {
        ArrayList<PermissionBackupInfo> list = new ArrayList<>();
        if (fileDescriptor == null) {
            return list;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileDescriptor);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, StandardCharsets.UTF_8.name());
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Any element other than <package> is passed over, whatever its nesting.
                if (type == XmlPullParser.START_TAG && XML_TAG_PACKAGE.equals(parser.getName())) {
                    String packageName = parser.getAttributeValue(null, XML_ATTR_NAME);
                    if (packageName != null) {
                        // All four numeric attributes must be present: a missing one makes
                        // parseLong or parseInt throw NumberFormatException on null, which ends
                        // the whole read at this package.
                        list.add(new PermissionBackupInfo(packageName,
                                Long.parseLong(parser.getAttributeValue(null, "accept")),
                                Long.parseLong(parser.getAttributeValue(null, "reject")),
                                Long.parseLong(parser.getAttributeValue(null, "prompt")),
                                Integer.parseInt(parser.getAttributeValue(null, "readapps"))));
                    }
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Logger2.error(TAG, "readBackupState: " + e.getMessage());
        } finally {
            // Closing a stream built on a FileDescriptor closes that descriptor as well.
            IoUtils.closeQuietly(fis);
        }
        return list;
    }

    /**
     * Writes one user's apps as <packages><package name><permission name granted flags/></package>
     * </packages>. A null descriptor or map writes nothing.
     */
    public static void writeBackupStateNew(FileDescriptor fileDescriptor, ArrayMap<String, ArrayList<PermissionEntry>> allAppsAllPermissions) {
        if (fileDescriptor == null || allAppsAllPermissions == null) {
            Logger2.warn(TAG, "no data.");
            return;
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileDescriptor), StandardCharsets.UTF_8));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            // Indentation only changes the file's layout; the readers in this class skip the
            // whitespace text events it adds.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument(null, true);
            serializer.startTag(null, XML_TAG_PACKAGES);
            for (int i = 0; i < allAppsAllPermissions.size(); i++) {
                serializer.startTag(null, XML_TAG_PACKAGE);
                serializer.attribute(null, XML_ATTR_NAME, allAppsAllPermissions.keyAt(i));
                for (PermissionEntry entry : allAppsAllPermissions.valueAt(i)) {
                    serializer.startTag(null, XML_TAG_PERMISSION);
                    serializer.attribute(null, XML_ATTR_NAME, entry.getName());
                    // Written as "true"/"false" and a decimal int, the forms that
                    // Boolean.parseBoolean and Integer.parseInt read back in readBackupStateNew.
                    serializer.attribute(null, XML_ATTR_GRANTED, String.valueOf(entry.isGranted()));
                    serializer.attribute(null, XML_ATTR_FLAGS, String.valueOf(entry.getFlags()));
                    serializer.endTag(null, XML_TAG_PERMISSION);
                }
                serializer.endTag(null, XML_TAG_PACKAGE);
            }
            serializer.endTag(null, XML_TAG_PACKAGES);
            serializer.endDocument();
            // Flushed before closeQuietly so that a write error reaches the catch instead of being
            // swallowed on close.
            writer.flush();
        } catch (IOException e) {
            Logger2.error(TAG, "writeBackupStateNew: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Each user's apps with the runtime permissions they request: granted as the package manager
     * has it (apps built before runtime permissions: as this app recorded it, when it did) and the
     * permission flags. Users without such apps are left out.
     */
    public static SparseArray<ArrayMap<String, ArrayList<PermissionEntry>>> getAllUsersAllAppsAllPermissions(Context oplusContext) {
        SparseArray<ArrayMap<String, ArrayList<PermissionEntry>>> allUsers = new SparseArray<>();
        // getUserProfiles lists the calling user and its profiles, so only those users appear in
        // the result.
        for (UserHandle user : oplusContext.getSystemService(UserManager.class).getUserProfiles()) {
            // The calling user reuses the given context; each other profile gets a context created
            // as that user, so its packages and flags are its own.
            Context userContext = user.getIdentifier() == oplusContext.getUserId() ? oplusContext
                    : oplusContext.createContextAsUser(user, 0);
            PackageManager pm = userContext.getPackageManager();
            ArrayMap<String, ArrayList<PermissionEntry>> apps = new ArrayMap<>();
            for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
                // Packages that request nothing, or that lack application info, give no entry.
                if (info.requestedPermissions == null || info.applicationInfo == null) {
                    continue;
                }
                ArrayList<PermissionEntry> entries = new ArrayList<>();
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    String name = info.requestedPermissions[i];
                    // Non-runtime permissions are dropped: an app requesting INTERNET and CAMERA
                    // keeps only CAMERA, since INTERNET is a normal permission.
                    PermissionInfo permissionInfo = getRuntimePermissionInfo(pm, name);
                    if (permissionInfo == null) {
                        continue;
                    }
                    // requestedPermissionsFlags runs parallel to requestedPermissions, so index i
                    // gives this permission's grant bit.
                    boolean granted = (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                    // For target SDK 22 or lower, EventRecorder's recorded state overrides the
                    // package manager's bit: -1 keeps the bit, 0 means granted and any other value
                    // means not granted.
                    if (info.applicationInfo.targetSdkVersion <= 22) {
                        int state = EventRecorder.getPermissionState(userContext, info, name);
                        if (state != -1) {
                            granted = state == 0;
                        }
                    }
                    // Flags are read per user, so each profile's entry carries that profile's
                    // flags.
                    entries.add(new PermissionEntry(name, permissionInfo, granted, null, AppOpsManager.MODE_DEFAULT,
                            pm.getPermissionFlags(name, info.packageName, user)));
                }
                if (!entries.isEmpty()) {
                    apps.put(info.packageName, entries);
                }
            }
            if (!apps.isEmpty()) {
                allUsers.put(user.getIdentifier(), apps);
            }
        }
        return allUsers;
    }

    /**
     * Gives the package the backed-up grants of the permissions it requests, as this app's own
     * pages set them: granted or revoked (apps built before runtime permissions: the recorded
     * state), and the user's flags. Permissions fixed by policy or the system here are left alone.
     */
    public static void setAffectPermissions(Context context, PackageInfo packageInfo, ArrayList<PermissionEntry> affectPermissions) {
        if (affectPermissions == null || packageInfo.requestedPermissions == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        // The user comes from the app's uid, so grants go to the user that owns the given package.
        UserHandle user = UserHandle.getUserHandleForUid(packageInfo.applicationInfo.uid);
        List<String> requested = Arrays.asList(packageInfo.requestedPermissions);
        for (PermissionEntry entry : affectPermissions) {
            String name = entry.getName();
            if (!requested.contains(name)) {
                continue;
            }
            int flags = pm.getPermissionFlags(name, packageInfo.packageName, user);
            if ((flags & (PackageManager.FLAG_PERMISSION_SYSTEM_FIXED | PackageManager.FLAG_PERMISSION_POLICY_FIXED)) != 0) {
                continue;
            }
            if (packageInfo.applicationInfo.targetSdkVersion <= 22) {
                // Apps built before runtime permissions get the state written through
                // EventRecorder instead of a grant change: 0 for granted and 1 for denied,
                // matching how getAllUsersAllAppsAllPermissions reads 0 as granted.
                EventRecorder.setPermissionState(context, packageInfo, name, entry.isGranted() ? 0 : 1);
            } else if (entry.isGranted()) {
                pm.grantRuntimePermission(packageInfo.packageName, name, user);
            } else {
                pm.revokeRuntimePermission(packageInfo.packageName, name, user);
            }
            // Runs for both legacy and newer apps, after the grant change, and with USER_FLAGS as
            // the mask only those three bits move. For example, backed-up flags USER_SET plus
            // REVIEW_REQUIRED set USER_SET, clear USER_FIXED and ONE_TIME, and leave
            // REVIEW_REQUIRED as this device has it.
            pm.updatePermissionFlags(name, packageInfo.packageName, USER_FLAGS, entry.getFlags() & USER_FLAGS, user);
        }
    }

    /**
     * Reads one user's file written by writeBackupStateNew into allAppsAllPermissions; permissions
     * this device does not know as runtime permissions are skipped. Nothing for a null descriptor.
     */
    public static void readBackupStateNew(Context context, FileDescriptor fileDescriptor, ArrayMap<String, ArrayList<PermissionEntry>> allAppsAllPermissions) {
        if (fileDescriptor == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileDescriptor);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, StandardCharsets.UTF_8.name());
            // Null until the first <package>, so <permission> elements before any package are
            // ignored.
            ArrayList<PermissionEntry> entries = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if (XML_TAG_PACKAGE.equals(parser.getName())) {
                    // A new list for each package. If the name is missing, the list is never
                    // stored and its permissions are dropped; a repeated name replaces the earlier
                    // list.
                    entries = new ArrayList<>();
                    String packageName = parser.getAttributeValue(null, XML_ATTR_NAME);
                    if (packageName != null) {
                        allAppsAllPermissions.put(packageName, entries);
                    }
                } else if (XML_TAG_PERMISSION.equals(parser.getName()) && entries != null) {
                    String name = parser.getAttributeValue(null, XML_ATTR_NAME);
                    // A package whose permissions are all unknown here stays in the map with an
                    // empty list.
                    PermissionInfo permissionInfo = getRuntimePermissionInfo(pm, name);
                    if (permissionInfo != null) {
                        // A missing flags attribute makes parseInt throw on null, which ends the
                        // read; packages already put keep what they had collected.
                        entries.add(new PermissionEntry(name, permissionInfo,
                                Boolean.parseBoolean(parser.getAttributeValue(null, XML_ATTR_GRANTED)), null, AppOpsManager.MODE_DEFAULT,
                                Integer.parseInt(parser.getAttributeValue(null, XML_ATTR_FLAGS))));
                    }
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Logger2.error(TAG, "readBackupStateNew: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns null both for names this device does not define and for defined permissions that are
     * not runtime.
     */
    private static PermissionInfo getRuntimePermissionInfo(PackageManager pm, String name) {
        try {
            PermissionInfo info = pm.getPermissionInfo(name, 0);
            return info.isRuntime() ? info : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
