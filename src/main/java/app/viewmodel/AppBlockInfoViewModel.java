/*
 * Exposes blocking history and risk state for one package to a screen, and offers actions on that
 * package: whitelisting it, uninstalling it and purging block records. The factory passes a
 * context and package name into the constructor. The getters create the LiveData holders lazily.
 * The refresh methods queue queries on the shared PermissionInfoHandler, which publishes results
 * into those holders with postValue. The block-info holder also loads daily counts itself through
 * loadBlockInfos.
 */
package app.viewmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.blockrecord.BlockRecordingDataPump;
import app.blockrecord.ControlledAppInfoManager;
import app.blockrecord.WhiteListDao;

import app.permission5.PermissionStatusResolver;

import appinfo.AppState;
import appinfo.IdCountKey;

import permission.livedata.BlockRecordingLivedata;

import permission.ui.PermissionInfoHandler;

import app.log.Logger2;

public class AppBlockInfoViewModel extends PermissionStatusResolver {

    private Context context;
    private String packageName;
    private BlockRecordingLivedata<IdCountKey> blockInfoList;
    private MutableLiveData<Long> blockedCount;
    private MutableLiveData<AppState> appInfo;

    /**
     * Supplies the per-day block counts for this package and serves as the loader of the LiveData
     * built in getBlockInfos.
     */
    private List loadBlockInfos() {
        return BlockRecordingDataPump.getDailyBlockCounts(context, packageName);
    }

    /**
     * Runs on the PermissionInfoHandler and posts the latest block time and the daily counts. Only
     * getBlockCount and getBlockInfos create these two fields, so call those getters before
     * refreshBlockData.
     */
    private void refreshBlockInfo() {
        Long time = BlockRecordingDataPump.getLatestBlockTime(context, packageName);
        List<IdCountKey> countKeys = BlockRecordingDataPump.getDailyBlockCounts(context, packageName);
        blockedCount.postValue(time);
        blockInfoList.postValue(countKeys);
    }

    /**
     * Queries risk state for a one-element package set and posts this package's entry, or null
     * when the result map has none.
     */
    private void refreshAppInfo() {
        Set<String> packageNames = new HashSet<>();
        packageNames.add(packageName);
        Map<String, AppState> appStateMap = ControlledAppInfoManager.getRiskApps(context, packageNames, false);
        appInfo.postValue(appStateMap.get(packageName));
    }

    public AppBlockInfoViewModel(Context context, String packageName, String sourceTag) {
        this.packageName = packageName;
        this.context = context;
    }

    public static class AppBlockInfoFactory implements ViewModelProvider.Factory {
        private Context context;
        private String packageName;
        private String sourceTag;

        public AppBlockInfoFactory(Context context, String packageName, String sourceTag) {
            this.packageName = packageName;
            this.context = context;
            this.sourceTag = sourceTag;
        }

        /**
         * Ignores modelClass and always builds an AppBlockInfoViewModel from the stored arguments.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new AppBlockInfoViewModel(context, packageName, sourceTag);
        }
    }

    /**
     * Adds this package to the whitelist, stamped with the current time in milliseconds, and
     * returns true only when the DAO returns 1.
     */
    public boolean hasBlockRecords() {
        List<String> whiteList = new ArrayList<>();
        whiteList.add(packageName);
        long value = System.currentTimeMillis();
        return WhiteListDao.addToWhiteList(context, whiteList, value) == 1;
    }

    /**
     * Created once, with a loader that calls loadBlockInfos, so later calls return the same
     * instance.
     */
    public BlockRecordingLivedata<IdCountKey> getBlockInfos() {
        if (blockInfoList == null) {
            blockInfoList = new BlockRecordingLivedata<>(context, false, () -> loadBlockInfos());
        }
        return blockInfoList;
    }

    public MutableLiveData<Long> getBlockCount() {
        if (blockedCount == null) {
            blockedCount = new MutableLiveData<>();
        }
        return blockedCount;
    }

    public MutableLiveData<AppState> getAppInfo() {
        if (appInfo == null) {
            appInfo = new MutableLiveData<>();
        }
        return appInfo;
    }

    /**
     * Queues refreshBlockInfo rather than querying on the calling thread.
     */
    public void refreshBlockData() {
        PermissionInfoHandler.getInstance().post(() -> refreshBlockInfo());
    }

    /**
     * Creates appInfo first, so the queued refreshAppInfo always has a holder to post to, even if
     * getAppInfo was never called.
     */
    public void refreshAppInfoData() {
        if (appInfo == null) {
            appInfo = new MutableLiveData<>();
        }
        PermissionInfoHandler.getInstance().post(() -> refreshAppInfo());
    }

    /**
     * Requests uninstall of this package, and the observer receives the deletion result. Returns
     * false when the lookup gives null and true once deletion is requested. It also returns true,
     * after logging, when the package is not found.
     */
    @SuppressLint({"MissingPermission"})
    public boolean silentRemove(IPackageDeleteObserver observer) {
        PackageManager pm = context.getPackageManager();
        try {
            // 8192 also matches packages that are no longer installed
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(8192L));
            if (packageInfo == null) {
                return false;
            }
            // Flags value 0 passes no extra delete options.
            pm.deletePackage(packageName, observer, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("AppBlockInfoViewModel", "silentRemove NameNotFoundException = " + e.getMessage());
            return true;
        }
    }

    /**
     * filterRecordsAsync takes only the context, so the purge is not limited to this view model's
     * package.
     */
    public void washBlockRecords() {
        Logger2.debug("AppBlockInfoViewModel", "wash block recording datas");
        BlockRecordingDataPump.filterRecordsAsync(context);
    }
}
