/*
 * Manages an app whitelist screen with two sorted sets: apps already whitelisted and eligible apps
 * not yet whitelisted. Eligibility comes from the package names returned by getRiskApps.
 * initAllowedApps fills the first set from WhiteListDao, and initNotAllowedApps fills the second
 * from installed non-system packages not yet whitelisted, loading the first set beforehand. Users
 * tick items, then addSelectedToWhitelist or removeSelectedFromWhitelist queues the storage change
 * on a private HandlerThread and moves the items between the sets in memory at once. Icon-cache
 * changes and dark-mode switches reload item icons, and onCleared unregisters the listener and
 * stops the thread.
 */
package app.viewmodel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.ArraySet;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.util.AppIconUtils;
import app.util.IconCache;

import app.album.AlbumItem;

import app.blockrecord.ControlledAppInfoManager;
import app.blockrecord.WhiteListDao;

import app.util.PackageUtils;

import darkmode.DarkModeUtils;

import app.log.Logger2;

public class WhiteListViewModel extends ViewModel implements IconCache.OnChangeListener {

    private Context context;
    /**
     * Holds the screen's switch state; isSwitchOn treats a null value as off.
     */
    private MutableLiveData<Boolean> switchLiveData = new MutableLiveData<>();
    /**
     * Both TreeSets order and deduplicate items by AlbumItem's natural ordering, and getAllowedAt
     * indexes by that order.
     */
    private TreeSet<AlbumItem> allowedApps = new TreeSet<>();
    private TreeSet<AlbumItem> notAllowedApps = new TreeSet<>();
    /**
     * Starts empty and is replaced by the key set of getRiskApps on first load. Until then, every
     * membership test fails, so the add and move methods accept no item.
     */
    private Set<String> allowedPackageNames = new ArraySet<>();
    private boolean allowedLoaded = false;
    private boolean notAllowedLoaded = false;
    private boolean allowedNamesLoaded = false;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Dark-mode state as last seen; the init methods compare it with the current state to decide
     * whether icons must be reloaded.
     */
    private Boolean systemSwitchState;

    private boolean isNotInAllowedSet(AlbumItem i) {
        return !allowedPackageNames.contains(i.getName());
    }

    /**
     * Runs on the work thread when the icon cache reports a change.
     */
    private void refreshIcons() {
        refreshAppLabels();
    }

    public static class WhiteListViewModelFactory implements ViewModelProvider.Factory {
        private Context context;

        public WhiteListViewModelFactory(Context context) {
            this.context = context;
        }

        /**
         * Ignores modelClass and always builds a WhiteListViewModel with the stored context.
         */
        @Override // androidx.lifecycle.ViewModelProvider.Factory
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new WhiteListViewModel(this.context);
        }
    }

    /**
     * Starts the work thread before taking its handler, and registers with the icon cache;
     * onCleared undoes both.
     */
    public WhiteListViewModel(Context context2) {
        this.context = context2;
        workThread = new HandlerThread("work thread");
        workThread.start();
        workHandler = workThread.getThreadHandler();
        systemSwitchState = DarkModeUtils.isDarkMode(context2);
        IconCache.getInstance().addListener(this);
    }

    private static boolean matchesPackage(final String packageName, AlbumItem item) {
        return item.getName().equals(packageName);
    }

    public MutableLiveData<Boolean> getSwitchLiveData() {
        return this.switchLiveData;
    }

    public TreeSet<AlbumItem> getNotAllowedApps() {
        return this.notAllowedApps;
    }

    /**
     * Matches by package name with a linear scan, independent of how AlbumItem orders items.
     */
    private boolean containsPackage(Collection<AlbumItem> sets, String name) {
        for (AlbumItem i : sets) {
            if (i.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ticked items in set order as a new list, so callers can change the sets while
     * holding it.
     */
    public List<AlbumItem> getSelectedAllowedApps() {
        List<AlbumItem> apps = new ArrayList<>();
        Iterator<AlbumItem> it = this.allowedApps.iterator();
        while (it.hasNext()) {
            AlbumItem i = it.next();
            if (i.isChecked()) {
                apps.add(i);
            }
        }
        return apps;
    }

    public List<AlbumItem> getSelectedNotAllowedApps() {
        List<AlbumItem> apps = new ArrayList<>();
        Iterator<AlbumItem> it = this.notAllowedApps.iterator();
        while (it.hasNext()) {
            AlbumItem i = it.next();
            if (i.isChecked()) {
                apps.add(i);
            }
        }
        return apps;
    }

    public Handler getWorkHandler() {
        return this.workHandler;
    }

    /**
     * Reports whether at least one eligible app is not yet whitelisted. Once the second set is
     * loaded, the answer is just whether it is non-empty. Before that, it loads the whitelist and
     * scans installed packages with the same test as initNotAllowedApps, stopping at the first
     * match without building items.
     */
    public boolean hasPendingChanges() {
        if (this.notAllowedLoaded) {
            return !this.notAllowedApps.isEmpty();
        }
        if (!this.allowedLoaded) {
            initAllowedApps();
        }
        for (PackageInfo pkg : this.context.getPackageManager().getInstalledPackages(0)) {
            String packageName = pkg.packageName;
            if (!containsPackage(this.allowedApps, packageName) && !pkg.applicationInfo.isSystemApp() && this.allowedPackageNames.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads only once. On later calls, it reloads icons if dark mode changed since the last check,
     * then flips the stored state to match.
     */
    public void initAllowedApps() {
        if (this.allowedLoaded) {
            if (DarkModeUtils.isDarkMode(this.context) != this.systemSwitchState.booleanValue()) {
                refreshAppLabels();
                // Negating is enough, because the stored value was just found to differ from the
                // current boolean state.
                this.systemSwitchState = Boolean.valueOf(!this.systemSwitchState.booleanValue());
                return;
            }
            return;
        }
        // The risk names must be loaded before filtering, since the whitelist is cut down to them.
        if (!this.allowedNamesLoaded) {
            this.allowedPackageNames = ControlledAppInfoManager.getRiskApps(this.context, null, false).keySet();
            this.allowedNamesLoaded = true;
        }
        List<AlbumItem> whiteList = WhiteListDao.getWhiteList(this.context);
        // Whitelist entries whose package is not among the risk names are dropped right after
        // being added.
        this.allowedApps.addAll(whiteList);
        this.allowedApps.removeIf(item -> this.isNotInAllowedSet(item));
        this.allowedLoaded = true;
        Logger2.debug("WhiteListViewModel", String.format("initAllowedApps, size: %d", Integer.valueOf(this.allowedApps.size())));
    }

    public void initNotAllowedApps() {
        if (this.notAllowedLoaded) {
            if (DarkModeUtils.isDarkMode(this.context) != this.systemSwitchState.booleanValue()) {
                refreshAppLabels();
                this.systemSwitchState = Boolean.valueOf(!this.systemSwitchState.booleanValue());
                return;
            }
            return;
        }
        // Loading the whitelist first lets containsPackage exclude apps that are already
        // whitelisted.
        if (!this.allowedLoaded) {
            initAllowedApps();
        }
        if (!this.allowedNamesLoaded) {
            this.allowedPackageNames = ControlledAppInfoManager.getRiskApps(this.context, null, false).keySet();
            this.allowedNamesLoaded = true;
        }
        for (PackageInfo pkg : this.context.getPackageManager().getInstalledPackages(0)) {
            String packageName = pkg.packageName;
            // An app qualifies only when it is not already whitelisted, is not a system app and is
            // in the risk set; its label and icon are fetched at this point.
            if (!containsPackage(this.allowedApps, packageName) && !pkg.applicationInfo.isSystemApp() && this.allowedPackageNames.contains(packageName)) {
                String label = PackageUtils.getAppLabel(this.context, packageName);
                Drawable icon = AppIconUtils.getAppIcon(this.context, packageName);
                this.notAllowedApps.add(new AlbumItem(packageName, label, icon));
            }
        }
        this.notAllowedLoaded = true;
        Logger2.debug("WhiteListViewModel", String.format("initNotAllowedApps, SIZE: %d", Integer.valueOf(this.notAllowedApps.size())));
    }

    public boolean isSwitchOn() {
        return Boolean.TRUE.equals(this.switchLiveData.getValue());
    }

    /**
     * Removes every item with that package name, whatever its checked state.
     */
    public void removeAllowedApp(final String packageName) {
        this.allowedApps.removeIf(item -> matchesPackage(packageName, item));
    }

    public void removeAllowedApps(List<AlbumItem> apps) {
        for (AlbumItem app : apps) {
            removeAllowedApp(app.getName());
        }
    }

    public void removeNotAllowedApp(final String packageName) {
        this.notAllowedApps.removeIf(item -> matchesPackage(packageName, item));
    }

    public void removeNotAllowedApps(List<AlbumItem> apps) {
        for (AlbumItem app : apps) {
            removeNotAllowedApp(app.getName());
        }
    }

    /**
     * Does nothing when no item is ticked. The DAO write is queued on the work thread while the
     * sets are updated immediately, so the screen shows the move before storage has it.
     */
    public void removeSelectedFromWhitelist() {
        List<AlbumItem> albumItems = this.getSelectedAllowedApps();
        final ArrayList<String> names = new ArrayList<>();
        albumItems.forEach(item -> names.add(item.getName()));
        if (names.isEmpty()) return;

        Logger2.debug("WhiteListViewModel", String.format("remove allowed apps, size: %d", names.size()));
        this.workHandler.post(new Runnable() {
            @Override
            public void run() {
                WhiteListDao.removeFromWhiteList(WhiteListViewModel.this.context, names);
            }
        });
        removeAllowedApps(albumItems);
        // Moving clears the checked and time flags; items outside the risk set are not added to
        // the second set.
        moveToNotAllowed(albumItems);
        Logger2.debug("WhiteListViewModel", "remove apps from whitelist.");
    }

    /**
     * Reloads only the icons of both sets; labels stay as first loaded.
     */
    public void refreshAppLabels() {
        Iterator<AlbumItem> allowedIterator2 = this.allowedApps.iterator();
        while (allowedIterator2.hasNext()) {
            AlbumItem item = allowedIterator2.next();
            item.setIcon(AppIconUtils.getAppIcon(this.context, item.getName()));
        }
        Iterator<AlbumItem> notAllowedIterator2 = this.notAllowedApps.iterator();
        while (notAllowedIterator2.hasNext()) {
            AlbumItem item2 = notAllowedIterator2.next();
            item2.setIcon(AppIconUtils.getAppIcon(this.context, item2.getName()));
        }
    }

    public void setAllowedChecked(boolean checked) {
        Iterator<AlbumItem> it2 = this.allowedApps.iterator();
        while (it2.hasNext()) {
            AlbumItem item = it2.next();
            item.setChecked(checked);
        }
    }

    public void setNotAllowedChecked(boolean checked) {
        Iterator<AlbumItem> it2 = this.notAllowedApps.iterator();
        while (it2.hasNext()) {
            AlbumItem item = it2.next();
            item.setChecked(checked);
        }
    }

    public void setSwitchValue(boolean value) {
        this.switchLiveData.setValue(value);
    }

    /**
     * Posts the reload to the work thread instead of doing it inside the callback.
     */
    @Override // app.util.IconCache.OnChangeListener
    public void onChanged() {
        getWorkHandler().post(() -> refreshIcons());
    }

    /**
     * Unregisters so the cache no longer holds this object, then quits the thread; quit discards
     * messages still waiting in its queue.
     */
    @Override // androidx.lifecycle.ViewModel
    protected void onCleared() {
        super.onCleared();
        IconCache.getInstance().removeListener(this);
        this.workThread.quit();
    }

    public boolean isAllowed(final String packageName) {
        return this.containsPackage(allowedApps, packageName);
    }

    /**
     * Each eligible item is stamped with the given time, unticked and marked as carrying a time
     * before joining the whitelist set; ineligible items are skipped.
     */
    public void addToAllowed(List<AlbumItem> apps, long value) {
        for (AlbumItem app : apps) {
            if (this.allowedPackageNames.contains(app.getName())) {
                app.setHasTime(true);
                app.setChecked(false);
                app.setTime(value);
                this.allowedApps.add(app);
            }
        }
    }

    /**
     * Builds a fresh item with its label and icon, but only for packages in the risk set.
     */
    public void addNotAllowedApp(String packageName) {
        if (!this.allowedPackageNames.contains(packageName)) {
            return;
        }
        String label = PackageUtils.getAppLabel(this.context, packageName);
        Drawable icon = AppIconUtils.getAppIcon(this.context, packageName);
        this.notAllowedApps.add(new AlbumItem(packageName, label, icon));
    }

    public void moveToNotAllowed(List<AlbumItem> apps) {
        for (AlbumItem app : apps) {
            if (this.allowedPackageNames.contains(app.getName())) {
                app.setChecked(false);
                app.setHasTime(false);
                this.notAllowedApps.add(app);
            }
        }
    }

    /**
     * Queues the DAO write even when nothing is ticked. Items are added to the whitelist set
     * before being removed by name from the other set, so an item outside the risk set is removed
     * but not added.
     */
    public void addSelectedToWhitelist(final long value) {
        final List<String> names = new ArrayList<>();
        List<AlbumItem> albumItems = this.getSelectedNotAllowedApps();
        for (AlbumItem item : albumItems) {
            names.add(item.getName());
        }
        this.workHandler.post(new Runnable() {
            @Override
            public void run() {
                WhiteListDao.addToWhiteList(WhiteListViewModel.this.context, names, value);
            }
        });
        addToAllowed(albumItems, value);
        removeNotAllowedApps(albumItems);
        Logger2.debug("WhiteListViewModel", "add apps to whitelist.");
    }

    public int getAllowedCount() {
        return this.allowedApps.size();
    }

    public int getNotAllowedCount() {
        return this.notAllowedApps.size();
    }

    public int getSelectedAllowedCount() {
        return getSelectedAllowedApps().size();
    }

    public int getSelectedNotAllowedCount() {
        return getSelectedNotAllowedApps().size();
    }

    /**
     * Walks the sorted set to the given position, so the cost grows with the set size. A negative
     * slot, or one at or past the size, gives null: for example, slot 2 with two items returns
     * null.
     */
    public AlbumItem getAllowedAt(int slot) {
        if (slot < 0) return null;

        int index = 0;
        for (AlbumItem i : this.allowedApps) {
            if (slot == index++) {
                return i;
            }
        }
        return null;
    }
}
