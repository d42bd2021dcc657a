// Stand-in for the seedling card SDK's com.oplus.pantanal.seedling.util.SeedlingTool; the seedling (fluid cloud) host service doesn't exist here, so nothing is sent (what would be is logged).
package com.oplus.pantanal.seedling.util;

import android.content.Context;

import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.bean.SeedlingIntent;
import com.oplus.pantanal.seedling.update.SeedlingCardOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class SeedlingTool {
    public static final SeedlingTool INSTANCE = new SeedlingTool();
    /** The system feature a device with the fluid cloud host declares. */
    private static final String FEATURE_FLUID_CLOUD = "oplus.software.fluid_cloud";

    private SeedlingTool() {
    }

    /** Answers through the callback whether this device has the fluid cloud host. */
    public static void isSupportFluidCloud(Context context, Function1<? super Boolean, Unit> callback) {
        callback.invoke(context.getPackageManager().hasSystemFeature(FEATURE_FLUID_CLOUD));
    }

    public void sendSeedling(Context context, SeedlingIntent intent, Function1<? super Boolean, Unit> callback) {
        Logger.INSTANCE.i("SeedlingTool", "no seedling host, not sent: " + intent);
    }

    public void updateData(SeedlingCard card, JSONObject data, SeedlingCardOptions options) {
        Logger.INSTANCE.i("SeedlingTool", "no seedling host, not updated: " + card + " " + data + " " + options);
    }
}
