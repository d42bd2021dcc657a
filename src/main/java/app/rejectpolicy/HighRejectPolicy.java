/*
 * Policy used for high-risk permissions. It approves every reject request and records nothing, so
 * whether a prompt appears depends only on the base class's suggestion check and the manager's
 * once-per-pair filter. showRejectPrompt hands its work to the main thread, where the app and
 * permission labels are turned into notice text and passed to RejectNotifier.
 */
package app.rejectpolicy;

import com.oplus.securitypermission.R;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.log.Logger2;
import permission.control.EventRecorder;
import permission.control.RejectNotifier;

import java.util.HashMap;

public class HighRejectPolicy extends RejectPolicy {
    private final String tag = "HighRejectPolicy";

    public static HashMap<String, RecordEntry<Long>>
            highPolicyRecords = new HashMap<>();

    public HighRejectPolicy(Context context, String packageName,
                               String permission, String extra) {
        super(context, packageName, permission, extra);
    }

    /**
     * Builds the notice text from the localized app and permission labels. If a label lookup
     * throws, for instance on an unknown package, the error is logged and null is returned. The
     * operation 3 report sits outside the try, so it is sent in both cases.
     */
    private String buildPromptText() {
        String content = null;
        try {
            String permissionLabel = PermissionRejectPromptManager
                    .getPermissionLabel(context, permission);
            content = context.getString(R.string.oppo_permission_reject_tips2, getAppLabel(),
                    permissionLabel);
        } catch (Exception e) {
            Logger2.errorWithTag(tag, e.getMessage());
        }
        reportOperation(3);
        return content;
    }

    public boolean checkHighReject(String packageName, String permission) {
        return true;
    }

    public void recordHighReject(String packageName, String permission) {
        // do nothing
    }

    @Override
    public boolean showRejectPrompt() {
        // Posting to the main looper means the text is built and the notice shown later on the UI
        // thread; true is returned at once, before either happens.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Context packageContext = EventRecorder.getPackageContext(context, packageName);
                        RejectNotifier
                                .showRejectNotice(buildPromptText(),
                                        packageName, permission,
                                        packageContext);
                    }
                });
        return true;
    }

    @Override
    public boolean isRejectNeeded(String packageName, String permission, String extra) {
        return checkHighReject(packageName, permission);
    }

    @Override
    public void onRejected(String packageName, String permission, String extra) {
        recordHighReject(packageName, permission);
    }

}
