package providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default gallery (default-app type 32). */
public class Flag32App extends DefaultAppProvider {

    public Flag32App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_gallery";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(type(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "image/*"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(typed(Intent.ACTION_VIEW, "image/*"));
    }
}
