package com.valberen.securitypermission.screenshareprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.securitypermission.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The seedling host creates, shows and fills the card of a sensitive app, and the assistant unhides the app from it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenProtectionCardProviderTest {
    private static final Uri CARDS = Uri.parse("content://com.oplus.securitypermission.ScreenProtectionCardProvider");
    private static final String ASSISTANT = "com.oplus.permission.safe.ASSISTANT";

    @Test
    public void cardsCarryEachSensitiveAppsDataAndOnlyTheAssistantUnhidesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver host = app.getContentResolver();
        AppStart.settled();
        for (String[] sensitive : new String[][]{{"com.example.bank", "10201", "Bank is hidden"},
                {"com.example.wallet", "10202", "Wallet is hidden"}}) {
            Bundle data = card(sensitive[0], sensitive[1]);
            data.putString("description", sensitive[2]);
            host.call(CARDS, "onCardCreate", sensitive[0], null);
            host.call(CARDS, "onShow", sensitive[0], null);
            host.call(CARDS, "onUpdateData", sensitive[0], data);
            assertEquals("no seedling host, not updated: SeedlingCard(cardId=" + sensitive[0] + ") {\"pkgName\":\""
                    + sensitive[0] + "\",\"uid\":\"" + sensitive[1] + "\",\"description\":\"" + sensitive[2]
                    + "\"} SeedlingCardOptions(milestone=true, grade=4, remindType=12)", lastSeedlingLog());
        }

        host.call(CARDS, "onUnhidden", null, card("com.example.wallet", "10202"));
        assertTrue(lastSeedlingLog().startsWith("no seedling host, not updated"));
        shadowOf(app).grantPermissions(ASSISTANT);
        host.call(CARDS, "onUnhidden", null, card("com.example.wallet", "10202"));
        assertTrue(lastSeedlingLog().contains("flag=END"));
    }

    private static Bundle card(String packageName, String uid) {
        Bundle data = new Bundle();
        data.putString("pkgName", packageName);
        data.putString("uid", uid);
        return data;
    }

    private static String lastSeedlingLog() {
        var logs = ShadowLog.getLogsForTag("SeedlingTool");
        return logs.get(logs.size() - 1).msg;
    }
}
