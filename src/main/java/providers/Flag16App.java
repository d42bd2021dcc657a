package providers;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default messaging (default-app type 16). */
public class Flag16App extends DefaultAppProvider {

    public Flag16App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_sms";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(scheme(filter(Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT), "smsto"));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
    }

    @Override
    protected String getRoleName() {
        return RoleManager.ROLE_SMS;
    }
}
