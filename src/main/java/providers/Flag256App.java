package providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default email (default-app type 256). */
public class Flag256App extends DefaultAppProvider {

    public Flag256App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_email";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(scheme(filter(Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT), "mailto"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }
}
