package permission.guard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/** Shows a short floating message over whatever is on screen. */
public class FloatPermissionWindow {
    private final Context context;

    public FloatPermissionWindow(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showFloat(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
