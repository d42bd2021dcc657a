package providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default document reader (default-app type 512). */
public class Flag512App extends DefaultAppProvider {

    public Flag512App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_reader";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(type(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "application/pdf"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(typed(Intent.ACTION_VIEW, "application/pdf"));
    }
}
