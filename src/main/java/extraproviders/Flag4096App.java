package extraproviders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default contacts (default-app type 4096). */
public class Flag4096App extends DefaultAppProvider {

    public Flag4096App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_contacts";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(type(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "vnd.android.cursor.dir/contact"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(typed(Intent.ACTION_VIEW, "vnd.android.cursor.dir/contact"));
    }
}
