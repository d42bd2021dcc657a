package extraproviders;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import app.defaults3.DefaultAppProvider;

/** The default assistant (default-app type 2048). */
public class Flag2048App extends DefaultAppProvider {

    public Flag2048App(Context context) {
        super(context);
    }

    @Override
    public String getAppType() {
        return "default_app_assistant";
    }

    @Override
    public String getCategory() {
        return "android.intent.category.DEFAULT";
    }

    @Override
    protected List<IntentFilter> getIntentFilters() {
        return Collections.singletonList(filter(Intent.ACTION_ASSIST, Intent.CATEGORY_DEFAULT));
    }

    @Override
    protected List<Intent> getIntents() {
        return Collections.singletonList(new Intent(Intent.ACTION_ASSIST));
    }

    @Override
    protected String getRoleName() {
        return RoleManager.ROLE_ASSISTANT;
    }
}
