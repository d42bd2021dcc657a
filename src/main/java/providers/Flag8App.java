package providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default camera (default-app type 8). */
public class Flag8App extends DefaultAppProvider {

    public Flag8App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_camera";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(filter(MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }
}
