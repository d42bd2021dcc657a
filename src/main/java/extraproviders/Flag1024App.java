package extraproviders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default maps (default-app type 1024). */
public class Flag1024App extends DefaultAppProvider {

    public Flag1024App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_maps";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(scheme(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "geo"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")));
    }
}
