package extraproviders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default file manager (default-app type 16384). */
public class Flag16384App extends DefaultAppProvider {

    public Flag16384App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_files";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(type(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "resource/folder"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(typed(Intent.ACTION_VIEW, "resource/folder"));
    }
}
