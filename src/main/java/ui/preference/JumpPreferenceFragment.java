/*
 * Preference fragment that, on its first start, scrolls to the preference named by the launching
 * intent and flashes it. onStart calls navigateToPreference, which reads the key from the
 * ":settings:fragment_args_key" or "location" extra. To highlight, it registers this fragment as
 * listener and passes the adapter kept by onCreateAdapter. onItemHighlighted posts an 800 ms
 * delayed message to a HighlightHandler, which animates a card row's color or swaps in a colored
 * background; onDestroy drops pending messages.
 */
package ui.preference;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger2;
import app.search.SearchPreferenceFragment;
import theme.ThemeUtils;
import app.util.SettingsSearchUtils;

import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.privacyprotect.widget.IconJumpAndSwitchPreference;

import java.lang.ref.WeakReference;

public class JumpPreferenceFragment extends SearchPreferenceFragment implements SettingsSearchUtils.HighlightListener {
    private HighlightHandler highlightHandler;
    private PreferenceGroupAdapter preferenceScreen;
    /**
     * Starts true so only the first onStart call after creation jumps; later resumes leave the scroll
     * position alone.
     */
    private boolean pendingArgsJump = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.highlightHandler != null) {
            this.highlightHandler.removeCallbacksAndMessages(null);
            this.highlightHandler = null;
        }
    }

    public void navigateToArgsPreference() {
        navigateToPreference(true);
    }

    public void navigateToPreference(boolean highlight) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        BaseBundle arguments = intent.getExtras();
        String preferenceKey = "";
        // The key comes from the ":settings:fragment_args_key" extra; missing extras leave it
        // null.
        if (TextUtils.isEmpty("")) {
            preferenceKey = arguments == null ? null : arguments.getString(":settings:fragment_args_key");
        }
        // Rewrites the lower-case pin shortcut key to its upper-case form before lookup.
        if ("oplus.permission.pin_shortcut".equals(preferenceKey)) {
            preferenceKey = "oplus.permission.PIN_SHORTCUT";
        }
        // Falls back to the "location" extra when the args key is null or empty.
        if (TextUtils.isEmpty(preferenceKey)) {
            preferenceKey = intent.getStringExtra("location");
        }
        Logger2.debug("fragment_args_key=" + preferenceKey);
        if (preferenceKey != null) {
            if (highlight) {
                SettingsSearchUtils.setHighlightListener(this);
                SettingsSearchUtils.scrollToAndHighlightPreference(this, this.preferenceScreen, preferenceKey);
            } else {
                SettingsSearchUtils.scrollToPreference(this, preferenceKey);
            }
            // Only "location" is removed, so a later call can still find the args key extra.
            intent.removeExtra("location");
        }
    }

    /**
     * The cast requires the preference named by the args key to be an IconJumpAndSwitchPreference;
     * missing extras, key or preference end the call.
     */
    public void toggleArgsPreference() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        BaseBundle arguments = intent.getExtras();
        String preferenceKey = "";
        if (TextUtils.isEmpty("")) {
            preferenceKey = arguments == null ? null : arguments.getString(":settings:fragment_args_key");
        }
        if (arguments == null || preferenceKey == null) {
            return;
        }
        IconJumpAndSwitchPreference preference = (IconJumpAndSwitchPreference) findPreference(preferenceKey);
        if (preference == null) {
            Logger2.warn("the preference " + preferenceKey + " does not exist");
            return;
        }
        preference.openSelectDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.pendingArgsJump) {
            navigateToArgsPreference();
            this.pendingArgsJump = false;
        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Kept for scrollToAndHighlightPreference; null until this method runs.
        this.preferenceScreen = (PreferenceGroupAdapter) super.onCreateAdapter(preferenceScreen);
        return this.preferenceScreen;
    }

    @Override
    public void onItemHighlighted(View view) {
        // Each highlight replaces the previous handler, so onDestroy only cancels messages of the latest
        // one.
        this.highlightHandler = new HighlightHandler(getActivity(), view);
        Message msg = Message.obtain();
        msg.what = 1;
        this.highlightHandler.sendMessageDelayed(msg, 800L);
    }

    /**
     * Holds the activity weakly so a queued message does not keep it alive; the target view is
     * held strongly.
     */
    private static class HighlightHandler extends Handler {
        private Drawable savedBackground;
        private WeakReference<Context> contextRef;
        private View targetView;

        public HighlightHandler(Context context, View view) {
            this.contextRef = new WeakReference<>(context);
            this.targetView = view;
        }
        /**
         * Called for each frame of the animation from handleMessage; the cast holds because that
         * animation starts only for a COUICardListSelectedItemLayout.
         */
        private void updateHighlightColor(ValueAnimator animation) {
            COUICardListSelectedItemLayout layout = (COUICardListSelectedItemLayout) this.targetView;
            Object animatedValue = animation.getAnimatedValue();
            if (animatedValue != null) {
                layout.n((Integer) animatedValue);
            }
        }

        /**
         * Clears the saved reference after restoring so the drawable is no longer held.
         */
        private void restoreBackground() {
            this.targetView.setBackground(this.savedBackground);
            this.savedBackground = null;
        }

        private void scheduleRestore() {
            this.targetView.postDelayed(() -> HighlightHandler.this.restoreBackground(), 350L);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = this.contextRef.get();
            // Once the activity is collected, all queued messages are dropped and nothing is
            // drawn.
            if (context == null) {
                removeCallbacksAndMessages(null);
                return;
            }
            if (msg.what == 1) {
                int colorPrimary = ThemeUtils.getAttrColor(context, R.attr.couiColorPrimary);
                int colorSurface = ThemeUtils.getAttrColor(context, R.attr.couiColorSurface);
                View view = this.targetView;
                if (view instanceof COUICardListSelectedItemLayout) {
                    // Runs surface to primary and back over 1000 ms, ending on the surface color;
                    // the return skips the background swap.
                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorSurface, colorPrimary, colorSurface);
                    anim.setDuration(1000L);
                    anim.addUpdateListener(this::updateHighlightColor);
                    anim.start();
                    return;
                }
                // Other views get a solid primary background, swapped back to the saved one 350 ms
                // later.
                this.savedBackground = view.getBackground();
                this.targetView.setBackgroundColor(colorPrimary);
                scheduleRestore();
            }
        }
    }
}
