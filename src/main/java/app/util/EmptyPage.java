/*
 * Builds an empty-state page inside a FrameLayout the caller supplies, and later shows or hides
 * it. Builder wraps the context in a light or dark theme. build() inflates the layout, fills in
 * the message, image and animation, and removes any earlier page whose tag matches. It then adds
 * the new view, hides the container, and hands the container and animation view to a new
 * EmptyPage. EmptyPage only switches the container's visibility and works on the animation view;
 * it cannot change the content once built.
 */
package app.util;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.coui.appcompat.theme.COUIThemeOverlay;
import com.oplus.anim.EffectiveAnimationView;

import com.oplus.securitypermission.R;

import darkmode.DarkModeUtils;

public class EmptyPage {
    private EffectiveAnimationView animationView;
    private FrameLayout container;

    /**
     * Reached through Builder.build. A null builder leaves both fields null, so show and hide then
     * only log and return.
     */
    EmptyPage(Builder builder) {
        if (builder == null) {
            return;
        }

        container = Builder.getContainer(builder);
        animationView = Builder.getAnimationView(builder);
    }

    public void hide() {
        if (container == null || animationView == null) {
            Log.d("EmptyPageUtils", "pls init empty page.");
            return;
        }
        // This hides the whole container, so any other children it holds disappear as well.
        container.setVisibility(View.GONE);
        animationView.v();
    }

    public void show() {
        if (container == null || animationView == null) {
            Log.d("EmptyPageUtils", "pls init empty page.");
            return;
        }
        container.setVisibility(View.VISIBLE);
        animationView.v();
    }

    public static class Builder {
        private final Context context;
        private final FrameLayout container;
        private EffectiveAnimationView animationView;
        /**
         * -1 means unset, and build skips the image or animation for that value.
         */
        private int imageResId = -1;
        private int animationResId = -1;
        private int layoutResId = R.layout.oplus_empty_page_layout;
        private String message;

        /**
         * The theme is chosen from the current dark-mode state and then gets theme overlays, so
         * views inflated in build take this theme whatever the caller's own theme is.
         */
        public Builder(Context context,FrameLayout container) {
            int themeResId = R.style.TaskManagerTheme_Light_NoActionBar;
            if (DarkModeUtils.isDarkMode(context)) {
                themeResId = R.style.TaskManagerTheme_Dark_NoActionBar;
            }
            Context contextThemeWrapper = new ContextThemeWrapper(context, themeResId);
            COUIThemeOverlay.getInstance().applyThemeOverlays(contextThemeWrapper);
            this.context = contextThemeWrapper;
            this.container = container;
        }

        /**
         * Static accessors let EmptyPage read the builder's private fields. Only build sets
         * animationView, so a page made any other way has a null animation view.
         */
        static EffectiveAnimationView getAnimationView(Builder builder) {
            return builder.animationView;
        }

        static FrameLayout getContainer(Builder builder) {
            return builder.container;
        }

        public EmptyPage build() {
            // With a null parent, the root layout's XML layout params are dropped. addView then
            // gives the view default FrameLayout params.
            View view = LayoutInflater.from(this.context).inflate(this.layoutResId, null);
            // The tag is the animation id as a string. For example, every page built without an
            // animation is tagged "-1", so such pages replace one another in the same container.
            view.setTag(String.valueOf(this.animationResId));
            this.animationView = view.findViewById(R.id.oplus_empty_page_animation_view);
            TextView messageView = view.findViewById(R.id.oplus_empty_page_message_view);
            if (this.message != null) {
                messageView.setText(this.message);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }

            // The image is set before the animation, so when both ids are given the animation is
            // applied last to the same view.
            if (this.imageResId != -1) {
                this.animationView.setImageDrawable(ContextCompat.getDrawable(this.context, this.imageResId));
            }

            if (this.animationResId != -1) {
                this.animationView.setAnimation(this.animationResId);
                this.animationView.v();
            }

            // drop an earlier empty page that was built for the same animation
            for (int i = 0; i < this.container.getChildCount(); i += 1) {
                View child = this.container.getChildAt(i);
                Object tag = child.getTag();
                if (view.getTag().equals(tag)) {
                    this.container.removeViewAt(i);
                }
            }
            this.container.addView(view);
            // A new page starts hidden, and callers must call show to display it.
            this.container.setVisibility(View.GONE);
            return new EmptyPage(this);
        }

        public Builder setAnimationResId(int animationResId) {
            this.animationResId = animationResId;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setImageResId(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }
    }
}
