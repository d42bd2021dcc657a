/*
 * Moves media files that an app asked to delete into a per-user gallery recycle bin, and removes
 * stray .nomedia files, all on one background handler thread. A dialog service attaches itself
 * first and supplies the Context. Recycle requests arrive as Bundles and run on a thread pool
 * under a shared lock; that step filters candidate paths and hands the list back to the service.
 * moveToGalleryRecycler either posts a worker message at once or, when no live gallery binder
 * exists for the user, parks the files in pendingFiles and binds the service, whose connection
 * callback posts them later.
 */
package app.recycler;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.securitypermission.R;
import com.valberen.securitypermission.permission.dialog.PermissionDialogService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger2;
import analytics.Analytics;
import gallery.ISyncGallery;
import permission.guard.FloatPermissionWindow;

/**
 * Singleton reached through getInstance. attachService must run before anything that touches
 * context or dialogService, because both start null and are dereferenced without checks in
 * getAppLabel, processRecycleBundle and the bind methods.
 */
public class RecyclerManager {
    private Context context;
    private PackageManager packageManager;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Default wait of three seconds. setDelayMs overwrites it as delayUnitMs times a unit count,
     * and here it is only read back through getDelayMs.
     */
    private long delayMs = 3000;
    private long delayUnitMs = 1000;
    /**
     * A cached pool may run several RecycleTasks on separate threads, so the lock below is what
     * keeps processRecycleBundle calls from overlapping.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private PermissionDialogService dialogService;
    /**
     * Keyed "userId/package", for example "10/some.app". Each value holds paths that are waiting
     * for a gallery binder for that user, and onServiceConnected drains the matching keys.
     */
    private Map<String, ArrayList<String>> pendingFiles = new ConcurrentHashMap<String, ArrayList<String>>();
    /**
     * One gallery interface per user id. The connection callback fills it; binder death, a
     * stale-binder check or unbindGallerySync empties it.
     */
    private Map<Integer, ISyncGallery> galleryServices = new ConcurrentHashMap<Integer, ISyncGallery>();
    /**
     * The user most recently handled, shared across threads. moveToGalleryRecycler and
     * processRecycleBundle write it, and deathRecipient reads it to pick which entry to drop.
     */
    private int userId = 0;
    private final Object lock = new Object();
    private static RecyclerManager sInstance;

    private RecyclerManager() {
    }

    /**
     * Runs on workThread's looper, so recycle and .nomedia messages are handled one at a time in
     * the order they were sent. The repeat-tracking fields are touched only from that thread.
     */
    private class GalleryWorkHandler extends Handler {
        /**
         * These three fields detect the same .nomedia path arriving again and again within a short
         * window.
         */
        private String lastFilePath;
        private long lastTime = 0;
        private int repeatCount = 0;


        public GalleryWorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger2.d(TAG, "GalleryWorkHandler receive: " + msg.what);
            switch (msg.what) {
                // Sent by postRecycleMessage. The message is dropped if the Bundle or its file
                // list is missing.
                case 10003:
                    Bundle data = msg.getData();
                    if (data == null) {
                        return;
                    }
                    String packageName = data.getString("packageName");
                    ArrayList<String> fileList = data.getStringArrayList("files");
                    if (fileList == null) {
                        return;
                    }
                    // getInt yields 0 when the key is absent, so a bundle without "userId" is
                    // treated as user 0.
                    int userId = data.getInt("userId");
                    doMoveToGalleryRecyclerFianlly(packageName, fileList, userId);
                    break;
                // Sent by postNoMediaDelete, either locally or after handleNoMediaDelegate gets a
                // forwarded request.
                case 10004:
                    Bundle nomediaBundle = msg.getData();
                    if (nomediaBundle == null) {
                        return;
                    }
                    String nomediaFilePath = nomediaBundle.getString("filePath");
                    if (TextUtils.isEmpty(nomediaFilePath)) {
                        return;
                    }
                    // Only an instance running as user 0 forwards requests; instances for other
                    // users always delete locally.
                    if (context != null && context.getUserId() == 0) {
                        // the first path segment names the user the file belongs to
                        int start = nomediaFilePath.indexOf(File.separator);
                        // For "/10/Pictures/.nomedia", start is 0 and end is 3, so strUserId
                        // becomes "10". A path with only one separator gives end -1, and the
                        // delegation step is skipped.
                        int end = nomediaFilePath.indexOf(File.separator, start + 1);
                        if (end > 0) {
                            String strUserId = nomediaFilePath.substring(start + 1, end);
                            Logger2.d(TAG, "user->" + strUserId);
                            int iUserId;
                            try {
                                iUserId = Integer.parseInt(strUserId);
                            } catch (Exception e) {
                                Logger2.error(TAG, "failed to parse user");
                                iUserId = -1;
                            }
                            // A parse failure (-1), user 0 and user 999 all fall through to the
                            // local delete below.
                            if (iUserId > 0 && iUserId != 999) {
                                Intent intent = new Intent("valberen.safecenter.permission.PERMISSION_DIALOG_SERVICE");
                                intent.setPackage("com.oplus.securitypermission");
                                intent.putExtra("filePath", nomediaFilePath);
                                intent.putExtra("nomedia_command", "nomedia_delegate");
                                // The other user's instance receives this through
                                // handleNoMediaDelegate. The return that follows makes sure the
                                // file is not also deleted here.
                                try {
                                    context.startServiceAsUser(intent, UserHandle.of(iUserId));
                                } catch (Exception e) {
                                    Logger2.error(TAG, "failed to start service delegate");
                                }
                                return;
                            }
                        }
                    }

                    // The storage path is derived only after the delegation decision, so a
                    // forwarded intent carries the raw path.
                    String absolutePath = FileSystemUtils.toStoragePath(nomediaFilePath);
                    try {
                        File file = new File(absolutePath);
                        if (!file.exists()) {
                            Logger2.info(TAG, "deleteNoMedia not exist: " + absolutePath);
                            return;
                        } else if (!".nomedia".equals(file.getName())) {
                            Logger2.info(TAG, "deleteNoMedia skip: " + absolutePath);
                            return;
                        }
                        long now = System.currentTimeMillis();
                        // lastTime is set only on the first sighting, so the window runs five
                        // seconds from that point. For example, the first arrival and the next ten
                        // repeats are deleted. The eleventh repeat makes repeatCount 11, which
                        // resets the state and returns without deleting. The arrival after that
                        // counts as new again.
                        if (TextUtils.equals(absolutePath, lastFilePath) && now - lastTime < 5000) {
                            if (++repeatCount > 10) {
                                lastFilePath = null;
                                lastTime = 0;
                                repeatCount = 0;
                                Log.e(TAG, "nomedia is frequently created in: " + absolutePath);
                                return;
                            }
                        } else {
                            lastFilePath = absolutePath;
                            lastTime = now;
                            repeatCount = 0;
                        }
                        // The first matching suffix from DEFAULT_NOMEDIA_FILES decides. A regular
                        // file with that suffix is kept, while a directory with it is still
                        // removed.
                        boolean shouldDelete = true;
                        for (String suffix : NoMediaProtectConfig.DEFAULT_NOMEDIA_FILES) {
                            if (absolutePath.endsWith(suffix)) {
                                if (!file.isDirectory()) {
                                    shouldDelete = false;
                                }
                                break;
                            }
                        }
                        if (shouldDelete) {
                            // The result is only logged; a failed removal is not retried.
                            boolean result = FileSystemUtils.deleteOrRename(file);
                            Logger2.d(TAG, "deleteNoMedia->" + absolutePath + ": " + result);
                        } else {
                            Logger2.info(TAG, "deleteNoMedia->" + absolutePath + ", ignore for MediaProvider");
                        }
                    } catch (Exception e2) {
                        Logger2.error(TAG, "error in deleteNoMedia: " + absolutePath + ", " + e2.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Sends one analytics event per batch under a fixed permission name, with the image and video
     * counts as strings.
     */
    private void reportRecycleEvent(Context context, String packageName, int imageCount, int videoCount) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("permission", "android.permission.DCIM_PROTECT_RECYCLE");
        eventMap.put("pkgName", packageName);
        eventMap.put("eventType", "RECYCLER");
        eventMap.put("imageCount", Integer.toString(imageCount));
        eventMap.put("videoCount", Integer.toString(videoCount));
        Analytics.reportEvent(context, "QX_permission_dialog", eventMap);
    }

    /**
     * One recipient is shared by every user's binder. On death it unlinks and removes the entry
     * for whichever user the userId field holds at that moment.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            if (galleryServices.containsKey(userId)) {
                try {
                    ISyncGallery gallery = galleryServices.get(userId);
                    if (gallery != null) {
                        IBinder binder = gallery.asBinder();
                        if (binder != null) {
                            binder.unlinkToDeath(deathRecipient, 0);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "binderDied, Gallery e=" + e.getMessage());
                }
                galleryServices.remove(userId);
            }
        }
    };


    /**
     * One connection object per user is reused across binds, so unbindGallerySync can find and
     * unbind each of them.
     */
    private Map<Integer, ServiceConnection> galleryConnections = new ConcurrentHashMap<Integer, ServiceConnection>();

    /**
     * The connection captures userId, so each callback stores its binder and flushes pending files
     * for its own user only.
     */
    private ServiceConnection newGalleryConnection(final int userId) {
        return new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.d(TAG, "onServiceConnected, Gallery name=" + name);
            ISyncGallery gallery = ISyncGallery.Stub.asInterface(service);
            // The interface is stored before linkToDeath, so it stays registered even if linking
            // throws.
            galleryServices.put(userId, gallery);
            try {
                IBinder binder = gallery.asBinder();
                if (binder != null) {
                    binder.linkToDeath(deathRecipient, 0);
                }
                // The split uses limit 2, so everything after the first slash is kept as the
                // package. Entries for other users stay queued. ConcurrentHashMap allows remove
                // while iterating its entry set.
                if (pendingFiles.size() > 0) {
                    for (Map.Entry<String, ArrayList<String>> entry : pendingFiles.entrySet()) {
                        String[] userAndPackage = entry.getKey().split("/", 2);
                        // A key whose prefix is not a number throws here, and the catch then skips
                        // the rest of the flush.
                        if (Integer.parseInt(userAndPackage[0]) == userId) {
                            postRecycleMessage(userAndPackage[1], entry.getValue(), userId);
                            pendingFiles.remove(entry.getKey());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected, Gallery e=" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        };
    }

    /**
     * Lazily creates the one instance; synchronized so that concurrent first calls share it.
     */
    public static synchronized RecyclerManager getInstance() {
        if (sInstance == null) {
            sInstance = new RecyclerManager();
        }
        return sInstance;
    }

    /**
     * The notify flag reaches processRecycleBundle as isDeleteBackup. True takes the raw-file-path
     * branch; false queries MediaProvider from the contentUri and selection extras.
     */
    public void submitRecycleTask(Bundle extras, boolean notify) {
        RecycleTask task = new RecycleTask();
        task.setArgs(extras);
        task.setNotify(notify);
        executor.execute(task);
    }

    public long getDelayMs() {
        return delayMs;
    }

    /**
     * Falls back to the package name when the package is not found for that user, so the message
     * always has a label.
     */
    private String getAppLabel(String packageName, int userHandleId) {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        String label = null;
        try {
            PackageManager pm = packageManager;
            ApplicationInfo info = pm.getApplicationInfoAsUser(packageName, PackageManager.GET_META_DATA, userHandleId);
            label = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "PackageManager.NameNotFoundException " + packageName);
        }
        // Returns the application label, or the package name when none was found.
        return label == null ? packageName : label;
    }

    /**
     * Runs on the worker thread. If the user has no stored binder, or the remote call throws or
     * returns null, the batch is dropped without being queued again.
     */
    private void doMoveToGalleryRecyclerFianlly(String pkgName, List<String> fileList, int userId) {
        if (!galleryServices.containsKey(userId)) {
            return;
        }
        ISyncGallery gallery = galleryServices.get(userId);
        if (gallery == null) {
            return;
        }

        List<String> retSet = null;
        try {
            Logger2.d(TAG, "doMoveToGalleryRecyclerFianlly size: " + fileList.size());
            // The counts below come from the returned list, not from fileList, so only files the
            // gallery reports back are counted.
            retSet = gallery.moveToRecycleBin(fileList, "com.oplus.securitypermission");
        } catch (Exception e) {
            Log.e(TAG, "doRecycleFile exception: " + e.toString());
            return;
        }
        if (retSet == null) {
            return;
        }
        Logger2.d(TAG, "moveToGalleryRecycler back size: " + retSet.size());

        int imageCount = 0;
        int videoCount = 0;
        // Paths of any other type are not counted.
        for (String s : retSet) {
            // 1 = image, 2 = video
            int type = FileSystemUtils.getMimeType(s);
            if (type == 1) {
                imageCount++;
            } else if (type == 2){
                videoCount++;
            }
        }
        Logger2.d(TAG, "moveToGalleryRecycler packageName:" + pkgName + " imageCount " + imageCount + " videoCount " + videoCount);

        // With, say, 3 images and 0 videos, the images-only string is chosen and its plural
        // resource is formatted with 3. With both counts above zero, the combined string is used
        // instead.
        if (imageCount + videoCount > 0) {
            String label = getAppLabel(pkgName, userId);
            String msg = context.getString(R.string.safe_finalMsgContent, label);
            String suffix = context.getString(R.string.safe_finalMsgContent_suffix);
            if (imageCount > 0 && videoCount > 0) {
                msg = context.getString(R.string.safe_finalMsgContent_images_video,
                        label,
                        context.getResources().getQuantityString(R.plurals.safe_finalMsgContent_image, imageCount, imageCount),
                        context.getResources().getQuantityString(R.plurals.safe_finalMsgContent_video, videoCount, videoCount));
            } else {
                if (imageCount > 0) {
                    msg = context.getString(R.string.safe_finalMsgContent_images,
                            label,
                            context.getResources().getQuantityString(R.plurals.safe_finalMsgContent_image, imageCount, imageCount));
                } else if (videoCount > 0) {
                    msg = context.getString(R.string.safe_finalMsgContent_video,
                            label,
                            context.getResources().getQuantityString(R.plurals.safe_finalMsgContent_video, videoCount, videoCount));
                }
            }
            // The suffix string is always appended to the chosen message.
            new FloatPermissionWindow(context).showFloat(msg + suffix);
        }
        // Reported even when both counts are zero, so empty batches still produce an event.
        reportRecycleEvent(context, pkgName, imageCount, videoCount);
    }

    /**
     * Decides whether a live binder exists for the user. If one does, the files are posted to the
     * worker; otherwise they are queued and a bind is started.
     */
    public void moveToGalleryRecycler(final String pkgName, ArrayList<String> fileList, final int userId) {
        Logger2.d(TAG, "start moveToGalleryRecycler packageName:" +  pkgName);
        this.userId = userId;
        boolean serviceExist = galleryServices.containsKey(this.userId);
        if (serviceExist) {
            try {
                IBinder binder = galleryServices.get(this.userId).asBinder();
                // A dead binder is unlinked and removed, so the bind below can replace it. A null
                // binder counts as alive.
                if (binder != null && !binder.isBinderAlive()) {
                    Log.i(TAG, "gallery binder is invalid for user" + this.userId);
                    serviceExist = false;
                    binder.unlinkToDeath(deathRecipient, 0);
                    galleryServices.remove(this.userId);
                }
            } catch (Exception e) {
                Log.e(TAG, "error happens in check binder alive, " + e.getMessage());
            }
        }
        if (!serviceExist) {
            // The key must match the "userId/package" format that onServiceConnected splits.
            addPendingFiles(userId + "/" + pkgName, fileList);
            bindGallerySync(this.userId);
        } else {
            postRecycleMessage(pkgName, fileList, this.userId);
        }
    }

    /**
     * The parameter is the combined key, not a bare package. When an entry exists, the new paths
     * are added to the list already stored, which is the list object passed in by the first call
     * for that key. Duplicate paths are kept.
     */
    private void addPendingFiles(String packageName, ArrayList<String> files) {
        if (pendingFiles.containsKey(packageName)) {
            ArrayList<String> fileList = pendingFiles.get(packageName);
            fileList.addAll(files);
            pendingFiles.put(packageName, fileList);
        } else {
            pendingFiles.put(packageName, files);
        }
    }

    /**
     * Creates the worker on first use. The Bundle keys here must match the ones handleMessage
     * reads for 10003.
     */
    private void postRecycleMessage(String pkgName, ArrayList<String> files, int userId) {
        ensureWorkHandler();

        if (workHandler != null) {
            Message msg = new Message();
            msg.what = 10003;
            Bundle bundle = new Bundle();
            bundle.putString("packageName", pkgName);
            bundle.putStringArrayList("files", files);
            bundle.putInt("userId", userId);
            msg.setData(bundle);
            workHandler.sendMessage(msg);
        }
    }
    
    /**
     * Public entry for .nomedia removal. handleNoMediaDelegate also uses it to re-post forwarded
     * paths in another user's process.
     */
    public void postNoMediaDelete(String filePath) {
        ensureWorkHandler();

        if (workHandler != null) {
            Message msg = new Message();
            msg.what = 10004;
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            msg.setData(bundle);
            workHandler.sendMessage(msg);
        }
    }

    /**
     * The service doubles as the Context for resources, settings, binding and cross-user service
     * starts.
     */
    public void attachService(PermissionDialogService service) {
        dialogService = service;
        context = dialogService;
        packageManager = dialogService.getPackageManager();
    }


    /**
     * For example, setDelayMs(5) stores 5000 ms.
     */
    public void setDelayMs(int timeUnits) {
        /* the time unit is second */
        delayMs = delayUnitMs * timeUnits;
    }

    /**
     * Stores the flag as a string in per-user Settings.System under a fixed key.
     */
    public void setShowFileDeletingNotification(Context context, int userId, String val) {
        if (context == null) {
            Log.e(TAG, "error: setShowFileDeletingNotification -> context is null");
            return;
        }
        Settings.System.putStringForUser(context.getContentResolver(),
                SP_file_delete_notify_v2, val, userId);
        Log.d(TAG, "setShowFileDeletingNotification: " + userId + ", " + val);
    }

    /**
     * A missing value is written back as "true" and reported as true. Any stored value other than
     * exactly "false" also means true, so "0" gives true.
     */
    public boolean canShowFileDeletingNotification(Context context, int userId) {
        if (context == null) {
            Log.e(TAG, "error: canShowFileDeletingNotification -> context is null");
            return true; // default value
        }
        String value = Settings.System.getStringForUser(context.getContentResolver(),
                SP_file_delete_notify_v2, userId);
        if (value == null) {
            setShowFileDeletingNotification(context, userId, String.valueOf(true));
            return true;
        }

        boolean can = !"false".equals(value);
        Logger2.d(TAG, "canShowFileDeletingNotification: " + userId + ", " + can);
        return can;
    }

    /**
     * Starts the HandlerThread once and builds the worker handler on its looper; later calls reuse
     * them.
     */
    private void ensureWorkHandler() {
        if (workThread == null) {
            workThread = new HandlerThread(RecyclerManager.class.getSimpleName());
            workThread.start();
            workHandler = new GalleryWorkHandler(workThread.getLooper());
        }
    }

    /**
     * For "/storage/emulated/10/DCIM/a.jpg" with user 10, the prefix length is 20, so each
     * protected path is compared from that offset and must itself begin with a separator to match.
     * Paths under the two 999 roots are accepted for any user.
     */
    private boolean isInUserStorage(String path, int userId) {
        if (path == null) {
            return false;
        }
        String userAccessPath;
        if (path.startsWith("/storage/emulated/999")) {
            userAccessPath = "/storage/emulated/999";
        } else if (path.startsWith("/storage/ace-999/")) {
            userAccessPath = "/storage/ace-999";
        } else {
            userAccessPath = "/storage/emulated" + File.separator + userId;
            if (!path.startsWith(userAccessPath)) {
                return false;
            }
        }

        // Returns true as soon as one configured protected path matches at the offset; an empty
        // set gives false.
        Set<String> protectedPaths = DcimProtectConfig.getInstance().getProtectedPaths(context);
        for (String p : protectedPaths) {
            if (path.startsWith(p, userAccessPath.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the list of media paths to recycle for one request and hands it to dialogService. It
     * runs only under lock, because it writes the shared userId field.
     */
    private void processRecycleBundle(Bundle extras, boolean isDeleteBackup) {
        String packageName = extras.getString("packageName");
        final int uid;
        final ArrayList<String> recycleFileList = new ArrayList<String>();
        if (isDeleteBackup) {
            // This branch reads the key "UID", while the query branch reads "uid".
            uid = extras.getInt("UID");
            this.userId = UserHandle.getUserId(uid);
            String filePath = FileSystemUtils.toStoragePath(extras
                    .getString("rawFilePath"));
            File rawFile = new File(filePath);
            // For another user the isFile check is skipped. A path that is neither image nor video
            // is deleted right away instead of being recycled.
            if (rawFile.isFile() || this.userId != context.getUserId()) {
                int mimtype = FileSystemUtils.getMimeType(filePath);
                if (mimtype == 1 || mimtype == 2) {
                    recycleFileList.add(filePath);
                } else {
                    rawFile.delete();
                }
            }
        } else {
            uid = extras.getInt("uid");
            this.userId = UserHandle.getUserId(uid);
            String contentUri = null;
            String selection = null;
            String selectionArg = null;
            if (extras.containsKey("contentUri")) {
                contentUri = extras.getString("contentUri");
            }
            if (extras.containsKey("selection")) {
                selection = extras.getString("selection");
            }
            if (extras.containsKey("selectionArgs")) {
                selectionArg = extras.getString("selectionArgs");
            }
            // The result maps each matching path to its owning package.
            Map<String, String> files = MediaProviderUtils.queryFileOwners(
                    dialogService, contentUri, selection, selectionArg, this.userId);
            if (files.size() > 0) {
                List<String> skipFile = new ArrayList<String> ();
                for (String filePath : files.keySet()) {
                    Logger2.d(TAG, "filePath in fileList " + filePath);
                    // Thumbnail paths and paths outside the user's protected storage are never
                    // recycled.
                    if (filePath.contains(".thumbnails")) {
                        continue;
                    }

                    if (!isInUserStorage(filePath, this.userId)) {
                        continue;
                    }

                    int mimtype = FileSystemUtils.getMimeType(filePath);
                    if (mimtype == 1 || mimtype == 2) {
                        String owner = files.get(filePath);
                        // Files owned by the requesting package are held aside and added only if
                        // at least one file owned by another package was found. For example,
                        // deleting its own a.jpg and another app's b.jpg gives [b.jpg, a.jpg];
                        // deleting only a.jpg leaves the list empty.
                        if (packageName != null && packageName.equals(owner)) {
                            Logger2.d(TAG, "filePath is skipped for owner: " + filePath);
                            skipFile.add(filePath);
                            continue;
                        }
                        recycleFileList.add(filePath);
                    }
                }
                if (recycleFileList.size() > 0) {
                    recycleFileList.addAll(skipFile);
                    // A non-empty list leads to sendCancelResult; an empty list or an empty query
                    // leads to sendDefaultResult.
                    dialogService.sendCancelResult();
                } else {
                    dialogService.sendDefaultResult();
                }
            } else {
                dialogService.sendDefaultResult();
            }
        }
        // Both branches end here. recordPackageSwitch is called before the files are handed over
        // through addPendingPermissions with the uid.
        if (recycleFileList.size() > 0) {
            Logger2.d(TAG, "recycleFileList is not empty");
            dialogService.recordPackageSwitch(packageName);
            dialogService.addPendingPermissions(packageName, isDeleteBackup, recycleFileList, uid);
        }
    }

    private static final String TAG = "RecyclerManager";
    private static final String SP_file_delete_notify_v2 = "SP_file_delete_notify_v2";

    /**
     * Component bound by bindGallerySync for every user.
     */
    private static final String sendKeyGalleryServicePackage = "com.oplus.gallery3d";
    private static final String sendKeyGalleryServiceClass = "com.oplus.gallery3d.sync.SyncGallery3dService";
    
    /**
     * Carries one request Bundle and its flag from submitRecycleTask onto the pool.
     */
    private class RecycleTask implements Runnable {
        private Bundle args;
        private boolean showNotification;
        public void setArgs(Bundle args) {
            this.args = args;
        }

        public void setNotify(boolean isDeleteBackup) {
            this.showNotification = isDeleteBackup;
        }

        @Override
        public void run() {
            // Pool threads share this lock, so requests are processed one at a time even if they
            // arrive together.
            synchronized (lock) {
                processRecycleBundle(args, showNotification);
            }
        }
    }

    /**
     * Accepts only forwarded .nomedia requests and does nothing in user 0, which is the side that
     * sends them.
     */
    public void handleNoMediaDelegate(Intent intent) {
        if (intent == null || context == null || context.getUserId() == 0) {
            return;
        }
        String command = intent.getStringExtra("nomedia_command");
        if ("nomedia_delegate".equals(command)) {
            String filePath = intent.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                postNoMediaDelete(filePath);
            }
        }
    }

    public void unbindGallerySync() {
        Logger2.d(TAG, "-------unbindGallerySyncService--------");
        // galleryConnections.remove supplies the connection to unbind. The binder entry for the
        // same user is cleared as well, while pendingFiles is left as it is.
        for (Integer id : galleryConnections.keySet()) {
            try {
                context.unbindService(galleryConnections.remove(id));
                galleryServices.remove(id);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Binds only when no binder is stored for the user, reusing that user's connection object.
     * BIND_AUTO_CREATE starts the remote service if needed, and the result arrives in
     * onServiceConnected.
     */
    @SuppressLint("MissingPermission")
    public void bindGallerySync(int userId) {
        if (!galleryServices.containsKey(userId)) {
            try {
                Intent intent = new Intent("com.oplus.gallery3d.sync.action.SyncOperate");
                intent.setComponent(new ComponentName(
                    RecyclerManager.sendKeyGalleryServicePackage,
                    RecyclerManager.sendKeyGalleryServiceClass));
                ServiceConnection connection = galleryConnections.get(userId);
                if (connection == null) {
                    connection = newGalleryConnection(userId);
                    galleryConnections.put(userId, connection);
                }
                context.bindServiceAsUser(intent, connection,
                        Context.BIND_AUTO_CREATE, UserHandle.of(userId));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

}
