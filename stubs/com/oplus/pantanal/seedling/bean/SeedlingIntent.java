// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.bean.SeedlingIntent: a request to start or end a card of a business action.
package com.oplus.pantanal.seedling.bean;

import android.os.Bundle;

import com.oplus.pantanal.seedling.update.SeedlingCardOptions;

import org.json.JSONObject;

public class SeedlingIntent {
    private final long time;
    private final String action;
    private final SeedlingIntentFlagEnum flag;
    private final JSONObject data;
    private final Bundle extras;
    private final SeedlingCardOptions options;

    public SeedlingIntent(long time, String action, SeedlingIntentFlagEnum flag, JSONObject data,
            Bundle extras, SeedlingCardOptions options) {
        this.time = time;
        this.action = action;
        this.flag = flag;
        this.data = data;
        this.extras = extras;
        this.options = options;
    }

    @Override
    public String toString() {
        return "SeedlingIntent(time=" + time + ", action=" + action + ", flag=" + flag + ", data=" + data + ", extras=" + extras + ", options=" + options + ")";
    }
}
