package providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** A default-app type this build does not know: it has no intents, so no package and no default. */
public class FallbackApp extends DefaultAppProvider {

    public FallbackApp(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_unknown";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.emptyList();
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.emptyList();
    }
}
