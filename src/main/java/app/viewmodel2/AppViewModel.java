/*
 * Gives a view model whose app list is an AppListDataSource, created on the first getAppList call
 * and reused afterwards, so every caller observes the same live data. The nested factory builds
 * the view model with the Context it was given.
 */
package app.viewmodel2;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.livedata.ValueTrackingLiveData;

import java.util.List;

import app.screenshare.ProtectAppItem;

import app.permission5.PermissionStatusResolver;

import appdata.AppListDataSource;

public class AppViewModel extends PermissionStatusResolver {
    private Context context;
    private AppListDataSource dataSource;

    public AppViewModel(Context context) {
        this.context = context;
    }

    public ValueTrackingLiveData<List<ProtectAppItem>> getAppList() {
        if (dataSource == null) {
            dataSource = new AppListDataSource(context);
        }
        return dataSource;
    }

    public static class AppViewModelFactory implements ViewModelProvider.Factory {
        private Context context;

        public AppViewModelFactory(Context context) {
            this.context = context;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> cls) {
            // cls is not checked: an AppViewModel is returned for any request, so callers must ask
            // for AppViewModel or a supertype of it.
            return (T) new AppViewModel(context);
        }
    }
}
