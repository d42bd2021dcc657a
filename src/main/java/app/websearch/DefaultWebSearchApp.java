/*
 * Sets a fixed search app as the default handler for web-search and voice-search intents. It
 * supplies the DefaultAppSetter parent with an app-type key and three parallel lists of five
 * entries each; index i of the filters, intents and priorities describes the same action.
 * applyDefaultWebSearch uses persisted flags, read and written through DefaultAppChecker, to
 * decide whether to call setDefaultApp. It then marks the job done so later calls stop early.
 */
package app.websearch;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import app.defaults2.DefaultAppChecker;
import app.defaults2.DefaultAppSetter;
import app.util.UserStateUtil;

import app.log.Logger2;

import app.defaults3.DefaultAppUtils;

public class DefaultWebSearchApp extends DefaultAppSetter {

    public DefaultWebSearchApp(Context context) {
        super(context);
    }

    @Override
    protected String getAppType() {
        return "default_app_websearch";
    }

    @Override
    protected List<IntentFilter> getFilters() {
        List<IntentFilter> filters = new ArrayList<>();

        IntentFilter filter0 = new IntentFilter("android.intent.action.WEB_SEARCH");
        filter0.addCategory("android.intent.category.DEFAULT");
        filters.add(filter0);
        IntentFilter filter1 = new IntentFilter("android.intent.action.SEARCH_LONG_PRESS");
        filter1.addCategory("android.intent.category.DEFAULT");
        filters.add(filter1);
        IntentFilter filter2 = new IntentFilter("android.intent.action.VOICE_COMMAND");
        filter2.addCategory("android.intent.category.DEFAULT");
        filters.add(filter2);
        IntentFilter filter3 = new IntentFilter("android.speech.action.WEB_SEARCH");
        filter3.addCategory("android.intent.category.DEFAULT");
        filters.add(filter3);
        IntentFilter filter4 = new IntentFilter("android.speech.action.VOICE_SEARCH_HANDS_FREE");
        filter4.addCategory("android.intent.category.DEFAULT");
        filters.add(filter4);
        return filters;
    }

    @Override
    protected List<Intent> getIntents() {
        List<Intent> intents = new ArrayList<>();
        Intent intent0 = new Intent("android.intent.action.WEB_SEARCH");
        intent0.addCategory("android.intent.category.DEFAULT");
        intents.add(intent0);
        Intent intent1 = new Intent("android.intent.action.SEARCH_LONG_PRESS");
        intent1.addCategory("android.intent.category.DEFAULT");
        intents.add(intent1);
        Intent intent2 = new Intent("android.intent.action.VOICE_COMMAND");
        intent2.addCategory("android.intent.category.DEFAULT");
        intents.add(intent2);
        Intent intent3 = new Intent("android.speech.action.WEB_SEARCH");
        intent3.addCategory("android.intent.category.DEFAULT");
        intents.add(intent3);
        Intent intent4 = new Intent("android.speech.action.VOICE_SEARCH_HANDS_FREE");
        intent4.addCategory("android.intent.category.DEFAULT");
        intents.add(intent4);
        return intents;
    }

    @Override
    protected List<Integer> getPriorities() {
        List<Integer> priorities = new ArrayList<>();
        Integer priority = 1048576;
        priorities.add(priority);
        priorities.add(priority);
        priorities.add(priority);
        priorities.add(priority);
        priorities.add(priority);
        return priorities;
    }

    /**
     * The checks run in a fixed order. The first two return without writing any flag, so a call
     * made while the checker conditions fail or the user is locked can be retried later. Once
     * set_websearch_on_boot is true, every call stops at the third check.
     */
    public void applyDefaultWebSearch() {
        if (!(DefaultAppChecker.getInstance(this.context).isAnyOfGroupTwo()
                || DefaultAppChecker.getInstance(this.context).isAnyOfGroupOne()
                || DefaultAppChecker.getInstance(this.context).isClientIdMatch()
                || DefaultAppChecker.getInstance(this.context).isRsa3Supported())) {
            Logger2.debug("GoogleSearch", "RSA is not working, return");
            return;
        }
        if (!UserStateUtil.isUserUnlocked(this.context)) {
            Logger2.debug("GoogleSearch", "not user unlocked, return");
            return;
        }
        if (DefaultAppChecker.getWebSearchFlag(this.context, "set_websearch_on_boot", false)) {
            Logger2.debug("GoogleSearch", "WebSearch was already set, return");
            return;
        }
        // Only a first boot grants permission to set the default. If no first boot ever granted
        // it, the method records itself as done and gives up.
        if (DefaultAppChecker.getInstance(this.context).isFirstBoot()) {
            DefaultAppChecker.setWebSearchFlag(this.context, "can_set_websearch", true);
        }
        if (!DefaultAppChecker.getWebSearchFlag(this.context, "can_set_websearch", false)) {
            DefaultAppChecker.setWebSearchFlag(this.context, "set_websearch_on_boot", true);
            Logger2.debug("GoogleSearch", "WebSearch can not be set, return");
            return;
        }
        // The done flag is written whether or not the package is installed, so a missing package
        // is not retried.
        if (DefaultAppUtils.isPackageInstalled(this.context, "com.google.android.googlequicksearchbox")) {
            setDefaultApp("com.google.android.googlequicksearchbox");
        } else {
            Logger2.debug("GoogleSearch", "GoogleQuickSearchBox is not installed");
        }
        DefaultAppChecker.setWebSearchFlag(this.context, "set_websearch_on_boot", true);
    }
}
