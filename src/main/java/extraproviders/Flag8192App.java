package extraproviders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default calendar (default-app type 8192). */
public class Flag8192App extends DefaultAppProvider {

    public Flag8192App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_calendar";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(type(filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT), "vnd.android.cursor.item/event"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(typed(Intent.ACTION_VIEW, "vnd.android.cursor.item/event"));
    }
}
