/*
 * Collects the UIDs whose permissions changed, as reported through AutoRevokeManager, and
 * publishes them as a batch list. UIDs pile up while no observer is active. They are flushed as
 * one list on activation, or at once on a callback while active. The constructor flags choose
 * which listener registrations are made; the one-argument constructor turns both on.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.livedata.ValueTrackingLiveData;

import app.jaltalor.AutoRevokeManager;

import app.log.Logger2;

public final class PermissionCallbackLiveData extends ValueTrackingLiveData<List<Integer>>
        implements AutoRevokeManager.ItemListener,
        PackageManager.OnPermissionsChangedListener {
    private final String tag = "PermissionCallbackLiveData";
    private Context context;
    private AutoRevokeManager manager;
    /**
     * Holds UIDs not yet published. Duplicates collapse, so a UID changed twice before a flush
     * appears once.
     */
    private volatile Set<Integer> pendingUids = ConcurrentHashMap.newKeySet();
    private boolean listenPermissions;
    private boolean listenChanges;

    public PermissionCallbackLiveData(Context context) {
        this(context, true, true);
    }

    @Override
    protected void onActive() {
        super.onActive();
        performUpdate();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
    }

    private void recordPermissionChange(int uid, String callName) {
        pendingUids.add(uid);
        if (hasActiveObservers()) {
            Logger2.debug(tag, callName + ": " + uid);
            performUpdate();
        } else {
            Logger2.debug(tag, callName + ": add " + uid);
        }
    }

    @Override
    public void onPermissionsChanged(int uid) {
        recordPermissionChange(uid, "onPermissionsChanged");
    }

    @Override
    protected void performUpdate() {
        if (!pendingUids.isEmpty()) {
            // The copy is made before clearing, so the published list does not change with later
            // additions.
            List<Integer> updatedValue = new ArrayList<>(pendingUids);
            pendingUids.clear();
            setValue(updatedValue);
        }
    }

    @Override
    public void setValue(List<Integer> newValue) {
        // Null or empty lists are never published, so observers only see non-empty batches.
        if (newValue == null || newValue.isEmpty()) {
            return;
        }
        super.setValue(newValue);
    }

    public PermissionCallbackLiveData(Context context, boolean listenPermissions,
            boolean listenChanges) {
        this.context = context;
        this.listenPermissions = listenPermissions;
        this.listenChanges = listenChanges;

        this.manager = AutoRevokeManager.getInstance(context);
        if (this.listenPermissions) {
            this.manager.addPermissionsChangedListener(this);
        }
        if (this.listenChanges) {
            this.manager.addItemListener(this);
        }
    }
}
