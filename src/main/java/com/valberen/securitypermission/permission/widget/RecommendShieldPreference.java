/*
 * Shows a preference row in one of three shield states (loading, safety, optimized), each drawn by
 * its own group of title, icon and animation views, with a subtitle for safety and optimized.
 * onBindViewHolder looks these views up in the bound layout and then calls setState with the
 * initial state. setState hides every view, fades out the group of the previous state and fades in
 * the group of the new one with staggered timings, then records the new state. setState writes
 * animationResId before calling fadeIn, and fadeIn reads that field only once its animation
 * actually starts.
 */
package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.anim.EffectiveAnimationView;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.privacycenter.widget.MarqueeText;

import util.ShieldUtil;

import anim.AnimationAdapter;

public class RecommendShieldPreference extends COUIPreference {

    private EffectiveAnimationView loadingAnimation;
    private ImageView loadingIcon;
    private MarqueeText loadingTitle;

    private EffectiveAnimationView optimizedAnimation;
    private ImageView optimizedIcon;
    private MarqueeText optimizedTitle;
    private TextView optimizedSubtitle;

    private EffectiveAnimationView safetyAnimation;
    private ImageView safetyIcon;
    private MarqueeText safetyTitle;
    private TextView safetySubtitle;

    /**
     * Null until the first setState that passes the transitionsEnabled check; setState compares
     * against it to pick which group to fade out.
     */
    private RecommendShieldState currentState;
    /**
     * Only ever LOADING here, so each bind asks for the loading state.
     */
    private RecommendShieldState initialState = RecommendShieldState.LOADING;
    // Raw animation resource played by the animation view of the current state
    private int animationResId = R.raw.shield_loading;
    /**
     * Read once, from ShieldUtil.isShieldSupported, in the constructor; when false, setState never
     * animates and never updates currentState.
     */
    private boolean transitionsEnabled;

    public RecommendShieldPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        transitionsEnabled = ShieldUtil.isShieldSupported(context);
        setLayoutResource(R.layout.recommend_shield_preference);
    }

    /**
     * Each reference is null-checked because it stays null before the first bind and findViewById
     * yields null when the layout lacks that id.
     */
    private void hideAllViews() {
        if (optimizedTitle != null) {
            optimizedTitle.setVisibility(View.INVISIBLE);
        }
        if (optimizedSubtitle != null) {
            optimizedSubtitle.setVisibility(View.INVISIBLE);
        }
        if (loadingTitle != null) {
            loadingTitle.setVisibility(View.INVISIBLE);
        }
        if (safetyTitle != null) {
            safetyTitle.setVisibility(View.INVISIBLE);
        }
        if (safetySubtitle != null) {
            safetySubtitle.setVisibility(View.INVISIBLE);
        }
        if (loadingIcon != null) {
            loadingIcon.setVisibility(View.INVISIBLE);
        }
        if (optimizedIcon != null) {
            optimizedIcon.setVisibility(View.INVISIBLE);
        }
        if (safetyIcon != null) {
            safetyIcon.setVisibility(View.INVISIBLE);
        }
        if (loadingAnimation != null) {
            loadingAnimation.setVisibility(View.INVISIBLE);
        }
        if (optimizedAnimation != null) {
            optimizedAnimation.setVisibility(View.INVISIBLE);
        }
        if (safetyAnimation != null) {
            safetyAnimation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades a view from opaque to transparent after startOffset milliseconds; a null view is
     * skipped so callers need not check.
     */
    private void fadeOut(View view, long duration, long startOffset) {
        if (view == null) {
            return;
        }

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(duration);
        // Fill-after keeps the view at alpha 0 once the animation ends, so it does not flash back
        // to full opacity before onAnimationEnd hides it.
        alpha.setFillAfter(true);
        alpha.setFillEnabled(true);
        alpha.setStartOffset(startOffset);

        alpha.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // Marks the view INVISIBLE at the end so it stays hidden once the animation is
                // over.
                view.setVisibility(View.INVISIBLE);
            }
        });

        view.startAnimation(alpha);
    }

    /**
     * Makes the view VISIBLE first so the alpha animation has something to draw; the view then
     * ramps from alpha 0 to 1.
     */
    private void fadeIn(View view, long duration, long startOffset) {
        if (view == null) {
            return;
        }

        view.setVisibility(View.VISIBLE);

        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(duration);
        alpha.setFillAfter(true);
        alpha.setFillEnabled(true);
        alpha.setStartOffset(startOffset);

        alpha.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Runs after the start offset, so the resource comes from animationResId as it
                // stands then, not at call time; a second setState inside the offset would switch
                // which raw animation plays.
                if (view instanceof EffectiveAnimationView) {
                    ((EffectiveAnimationView)view).setAnimation(animationResId);
                    ((EffectiveAnimationView)view).u();
                }
            }
        });

        view.startAnimation(alpha);
    }

    /**
     * Asking for the current state again does nothing; otherwise all views are hidden first, and
     * the new group is then faded in.
     */
    private void setState(RecommendShieldState state) {
        if (currentState != null && currentState == state) {
            return;
        }

        hideAllViews();
        // With transitions disabled every view is left hidden and currentState stays unchanged, so
        // a later call for the same state runs this path again.
        if (!transitionsEnabled) {
            return;
        }

        // The previous group is chosen from currentState; when it is null (first call) no fade-out
        // runs and the new group just fades in.
        switch(state) {
            case OPTIMIZED: {
                animationResId = R.raw.shield_optimized;
                if (currentState == RecommendShieldState.LOADING) {
                    fadeOut(loadingTitle, 200, 0);
                    fadeOut(loadingIcon, 400, 0);
                    fadeOut(loadingAnimation, 200, 0);
                } else if (currentState == RecommendShieldState.SAFETY) {
                    fadeOut(safetyTitle, 200, 0);
                    fadeOut(safetySubtitle, 200, 0);
                    fadeOut(safetyIcon, 400, 0);
                    fadeOut(safetyAnimation, 200, 0);
                }

                fadeIn(optimizedTitle, 200, 100);
                fadeIn(optimizedSubtitle, 200, 100);
                // Example: with offset 200 and duration 400, the icon starts appearing at 200 ms
                // and is fully shown at 600 ms, after the title and animation (100 to 300 ms).
                fadeIn(optimizedIcon, 400, 200);
                fadeIn(optimizedAnimation, 200, 100);
                break;
            }

            case LOADING: {
                animationResId = R.raw.shield_loading;

                if (currentState == RecommendShieldState.OPTIMIZED) {
                    fadeOut(optimizedTitle, 200, 0);
                    fadeOut(optimizedSubtitle, 200, 0);
                    fadeOut(optimizedIcon, 400, 0);
                    fadeOut(optimizedAnimation, 400, 200);
                } else if (currentState == RecommendShieldState.SAFETY) {
                    fadeOut(safetyTitle, 200, 0);
                    fadeOut(safetySubtitle, 200, 0);
                    fadeOut(safetyIcon, 400, 0);
                    fadeOut(safetyAnimation, 200, 0);
                }

                fadeIn(loadingTitle, 200, 0);
                fadeIn(loadingIcon, 400, 0);
                fadeIn(loadingAnimation, 400, 0);
                break;
            }

            case SAFETY: {
                animationResId = R.raw.shield_safety;
                if (currentState == RecommendShieldState.OPTIMIZED) {
                    fadeOut(optimizedTitle, 200, 0);
                    fadeOut(optimizedSubtitle, 200, 0);
                    fadeOut(optimizedIcon, 400, 0);
                    fadeOut(optimizedAnimation, 400, 200);
                } else if (currentState == RecommendShieldState.LOADING) {
                    fadeOut(loadingTitle, 200, 0);
                    fadeOut(loadingIcon, 400, 0);
                    fadeOut(loadingAnimation, 200, 0);
                }

                fadeIn(safetyTitle, 200, 100);
                fadeIn(safetySubtitle, 200, 100);
                fadeIn(safetyIcon, 400, 200);
                fadeIn(safetyAnimation, 400, 200);
                break;
            }

            default:
                break;
        }
        // Set only after the fades are started, so the branches above still see the previous
        // state.
        currentState = state;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        optimizedTitle = (MarqueeText)holder.findViewById(R.id.optimized_title);
        optimizedSubtitle = (TextView)holder.findViewById(R.id.optimized_subtitle);
        optimizedIcon = (ImageView)holder.findViewById(R.id.optimized_icon);
        optimizedAnimation = (EffectiveAnimationView)holder.findViewById(R.id.optimized_animation);

        loadingTitle = (MarqueeText)holder.findViewById(R.id.loading_title);
        loadingIcon = (ImageView)holder.findViewById(R.id.loading_icon);
        loadingAnimation = (EffectiveAnimationView)holder.findViewById(R.id.loading_animation);

        safetyTitle = (MarqueeText)holder.findViewById(R.id.safety_title);
        safetySubtitle = (TextView)holder.findViewById(R.id.safety_subtitle);
        safetyIcon = (ImageView)holder.findViewById(R.id.safety_icon);
        safetyAnimation = (EffectiveAnimationView)holder.findViewById(R.id.safety_animation);

        // After the first successful bind currentState is already LOADING, so a rebind returns
        // early here and the newly bound views keep their layout visibility.
        setState(initialState);
    }

    /**
     * setState switches on this value, so passing null would throw there unless currentState is
     * also null.
     */
    public enum RecommendShieldState {
        SAFETY,
        LOADING,
        OPTIMIZED,
    }
}
