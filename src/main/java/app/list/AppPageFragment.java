/*
 * Shows one tappable preference per app in a list page and keeps each entry's summary current as
 * permissions change. An AppListLoader runs the load and reports back through onLoadStart,
 * onAppsLoaded and onIconLoaded, and each of these posts its UI work to handler. onAppsLoaded
 * compares the delivered list with appItems by package name, and its first delivery also sets up
 * the views, the search bar listeners and the animators. Permission-change events go through
 * handlePermissionChange, which either refreshes one uid's entries at once or queues the uid in
 * pendingUids for onResume. The search bar calls a() to enter or leave search mode, and tapping an
 * entry opens a permission activity whose result makes a worker thread refresh that package's
 * summary.
 */
package app.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.COUIBottomPreference;
import com.coui.appcompat.preference.COUIJumpPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.searchview.COUISearchBar;
import com.coui.appcompat.tablayout.COUITabLayout;
import com.coui.appcompat.viewpager.COUIViewPager2;
import com.google.android.material.appbar.AppBarLayout;
import com.oplus.anim.EffectiveAnimationView;
import com.oplus.lockscreen.LockScreenInterceptUtils;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.behaviour.TabWithSearchBehavior;
import com.valberen.securitypermission.permission.PermissionGroupsActivity;
import com.valberen.securitypermission.permission.PermissionJumpPreferenceWithIcon;
import com.valberen.securitypermission.permission.singlepage.PermissionTabActivity;
import com.valberen.securitypermission.privacyprotect.widget.SearchResultCategory;
import com.valberen.sensorcontrol.AccelerationSettingsManger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ui.dialog.AlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;
import app.search.SearchPreferenceFragment;
import app.search.SearchPreferenceFragment.SearchListener;
import model.AppEntry;
import app.jaltalor.AutoRevokeManager;
import app.util.SearchLayoutHelper;
import app.permission.ui.PermissionTabFragment;
import app.scroll.ScrollToTopHelper;
import sharing.EventReporter;
import app.widget.TopMarginHelper;
import app.log.Logger2;

/**
 * 应用权限管理列表 Fragment
 *
 * 功能：
 * 1. 显示应用的权限管理列表
 * 2. 监听权限变化
 * 3. 与 ViewPager2 集成
 */
public class AppPageFragment extends SearchPreferenceFragment implements AppListListener, IconCallback,
        ScrollToTopHelper.Callback,
        COUISearchBar.h_2 {
    /**
     * Created lazily by initPermissionLoader and torn down in onDestroy, where the listener and icon
     * callback are detached before the reference is cleared.
     */
    private AppListLoader permissionLoader;
    /**
     * Obtained from AutoRevokeManager.getInstance in onCreate. Both listeners are registered on it
     * there and removed from it in onDestroy.
     */
    private AutoRevokeManager permissionManager;
    /**
     * Created when the fragment is constructed and bound to that thread's looper. Loader callbacks
     * and the worker threads started here route their view changes through it.
     */
    private Handler handler = new Handler();
    /**
     * Guard for refreshPackageUid. While it is true, a further call returns at once, so that uid's
     * change is neither applied nor queued.
     */
    private volatile boolean isUpdating;
    /**
     * Set true by onLoadStart and false at the end of onAppsLoaded, both on the handler thread.
     * handlePermissionChange only refreshes immediately when this is false and isResumed is
     * true; otherwise the uid is queued in pendingUids.
     */
    private volatile boolean isPaused;
    /**
     * True only between onResume and onPause. handlePermissionChange reads it to choose between
     * refreshing now and queueing the uid.
     */
    private volatile boolean isResumed;
    private PackageManager packageManager;
    /**
     * Keyed by package name. Written from the handler thread in onAppsLoaded and also from the
     * worker threads started by onActivityResult and reloadPermissions, and it is a plain HashMap with no
     * locking.
     */
    private HashMap<String, AppInfoItem> appItems = new HashMap<>();

    /**
     * Built in initSearchDialog during onViewCreated. showLoadingAndLoad shows it and
     * resetAllPreferences dismisses it, so both need onViewCreated to have run.
     */
    private AlertDialog loadingDialog;
    /**
     * Optional host callback. Every call site null-checks it, so loading, item, empty and touch
     * events are simply dropped while it is unset.
     */
    private AppPageListener pageListener;
    /**
     * Last state reported to onScrollStateChanged. With the RecyclerView constants, 0 is idle, 1
     * is dragging and 2 is settling, and onScrollToTop branches on these values.
     */
    public int scrollState = 0;
    /**
     * Set in onAttach and cleared in onDetach. Code running after detach, such as a late posted
     * runnable, must check it for null.
     */
    private Activity activity;
    /**
     * Recomputed on every onScrolled call. onScrollToTop reads it so that a fling settling at the
     * end of the list is left alone.
     */
    public boolean isAtBottom = false;
    /**
     * Recomputed on every onScrolled call from the position of item 0.
     */
    public boolean isAtTop = false;
    /**
     * One-shot latch for scrollListToTopOnFraction. It is set when the restore animation passes 60
     * percent and cleared when that animation ends, so each collapse jumps to the top once.
     */
    private boolean isScrollReset = false;
    /**
     * Assigned in onCreateRecyclerView and again in initListView from getListView. Animator
     * listeners and onScrollToTop use it without a null check.
     */
    public COUIRecyclerView couiRecyclerView;
    /**
     * Written by refreshPageContent and sent again to the listener from setUserVisibleHint.
     */
    private boolean isEmptyResult;
    /**
     * Looked up again on every onAppsLoaded. Until the first load has run it is null, so
     * refreshPackageUid returns early and the search-mode visibility changes are skipped.
     */
    private COUIPreferenceCategory appCategory;
    /**
     * Created in initListView. onResume and onPause call it without a null check, so they rely on
     * onViewCreated having run first.
     */
    private ScrollToTopHelper scrollToTopHelper;
    private AutoRevokeManager.ItemListener permissionObserver;
    private PackageManager.OnPermissionsChangedListener permissionsChangedListener;

    // 过程中批量接收权限变化事件，避免操作被丢失
    private volatile Set<Integer> pendingUids = ConcurrentHashMap.newKeySet();
    /**
     * Fades the toolbar out. It is built only when findToolbar returns a view and is played
     * together with hideTabAnimator in hideTabSet.
     */
    private ObjectAnimator fadeOutAnimator2 = null;
    /**
     * Fades the toolbar back in as part of showTabSet.
     */
    private ObjectAnimator fadeInAnimator2 = null;
    /**
     * Tab and toolbar fade-out, built only when both of its animators exist.
     */
    private AnimatorSet hideTabSet = null;
    /**
     * Tab and toolbar fade-in, built only when both of its animators exist.
     */
    private AnimatorSet showTabSet = null;
    /**
     * Played on entering search mode. It moves the pager and mask margins and the search container
     * padding toward their search values.
     */
    private AnimatorSet expandSet = null;
    /**
     * Played on leaving search mode. It runs the reverse of expandSet and also scrolls the list
     * back to the top.
     */
    private AnimatorSet collapseSet = null;
    private ObjectAnimator hideTabAnimator = null;
    private ObjectAnimator showTabAnimator = null;
    /**
     * Attached to the view pager. The top margin it reports when initAnimators runs is the start
     * of the expand animation and the end of the restore animation.
     */
    private TopMarginHelper appBarOffsetHelper = null;
    /**
     * Attached to the mask container. Its margin is set to search_with_tab_mask_top before the
     * mask animators read it.
     */
    private TopMarginHelper listOffsetHelper = null;
    private ValueAnimator listMarginAnimator = null;
    private ValueAnimator listMarginRestoreAnimator = null;
    private ValueAnimator listPaddingAnimator = null;
    private ValueAnimator listPaddingRestoreAnimator = null;
    private ValueAnimator appBarMarginAnimator = null;
    private ValueAnimator appBarMarginRestoreAnimator = null;
    /**
     * Taken from the app bar layout's params in initViews. expandSet turns its search off at start
     * and collapseSet turns it back on at end.
     */
    private TabWithSearchBehavior searchBehavior = null;
    /**
     * The list_margin_top dimension, read in updateSearchOffset.
     */
    private int searchBarOffset = 0;
    /**
     * Measured bar height. The mask container's top padding is this value minus searchBarOffset;
     * for example 120 px minus 40 px gives 80 px.
     */
    private int searchBarHeight = 0;
    /**
     * Makes onAppsLoaded run the view, search bar and animator setup only on its first delivery.
     */
    private boolean isFirstLoad = true;
    /**
     * Found by id in the activity. a() turns user swiping off on entering search mode and back on
     * when leaving it.
     */
    private COUIViewPager2 viewPager = null;
    /**
     * Decor view background captured in onCreateView. hideTabSet copies its colour when it is a
     * ColorDrawable.
     */
    private Drawable windowBackground = null;
    /**
     * Parent fragment's result_bg view. The tab animator sets change its colour and elevation.
     */
    private FrameLayout resultBackgroundView = null;
    /**
     * Parent fragment's search bar container. The padding animators exist only when it was found.
     */
    private FrameLayout searchPaddingView = null;

    /**
     * Host callbacks. The loading, item and empty events come from runnables posted to handler,
     * while onTouched also comes from list touches, onPause and notifyPageCleared.
     */
    public interface AppPageListener {
        /**
         * True from onLoadStart, and false once onAppsLoaded has a non-null list and a live
         * activity.
         */
        void onLoadingChanged(boolean isLoading);

        /**
         * Receives the list exactly as the loader delivered it, before preferences are compared
         * with it.
         */
        void onItemsLoaded(RecyclerView rv, ArrayList<AppInfoItem> appItems);

        /**
         * Sent by refreshPageContent, resetAllPreferences and setUserVisibleHint.
         */
        void onEmptyChanged(boolean isEmpty);

        /**
         * Sent on every list touch and whenever the page pauses.
         */
        void onTouched();
    }

    /**
     * Makes the same search bar call as onSearchFunctionClick and a mask click in onClick.
     */
    @Override
    protected void exitSearch() {
        searchBar.j0(0);
    }

    /**
     * Registers both listeners before allItems exists. Each is kept in a field so onDestroy can remove
     * the same instance, and the acceleration manager gets the listener only when it reports
     * support.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getContext().getPackageManager();
        permissionObserver = new ListenerAdapter(AppPageFragment.this);
        permissionsChangedListener = this::onPermissionsChanged;
        // Registration happens here, before any view exists, so callbacks may arrive before
        // appCategory is set; refreshPackageUid returns early in that case.
        permissionManager = AutoRevokeManager.getInstance(getContext().getApplicationContext());
        permissionManager.addItemListener(permissionObserver);
        permissionManager.addPermissionsChangedListener(permissionsChangedListener);
        if (AccelerationSettingsManger.getInstance().isEnabled()) {
            AccelerationSettingsManger.getInstance().addPermissionsChangedListener(permissionsChangedListener);
        }
        // A copy-on-write list, so readers iterating it see a snapshot while onAppsLoaded adds and
        // removes entries.
        allItems = new CopyOnWriteArrayList<>();
    }

    /**
     * Called once from the first-load block of onAppsLoaded, after initViews has set tabLayout,
     * maskContainer and searchBehavior. Each animator is built only when its target view exists,
     * and each set only when its parts do, so any of these fields may stay null and every start
     * site checks for that.
     */
    @Override
    protected void initAnimators() {
        super.initAnimators();
        if (findToolbar() != null) {
            // for Toolbar animation
            fadeOutAnimator2 = ObjectAnimator.ofFloat(findToolbar(), "alpha", 1f, 0f);
            fadeInAnimator2 = ObjectAnimator.ofFloat(findToolbar(), "alpha", 0f, 1f);
        }
        if (tabLayout != null) {
            // for Tab animation
            hideTabAnimator = ObjectAnimator.ofFloat(tabLayout, "alpha", 1f, 0f);
            // Setting INVISIBLE at the end keeps the faded-out tab from taking touches while the
            // search bar covers the page.
            hideTabAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    tabLayout.setVisibility(View.INVISIBLE);
                }
            });
            showTabAnimator = ObjectAnimator.ofFloat(tabLayout, "alpha", 0f, 1f);
            // Setting VISIBLE at the start lets the fade-in show from its first frame.
            showTabAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tabLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        // The toolbar and tab animators are kept; everything below needs views found through the
        // activity.
        if (getActivity() == null) {
            Logger2.warn("AppPageFragment", "initAnimators: get activity is null");
            return;
        }
        // for CoordinatorLayout animation
        View targetView = (COUIViewPager2) getActivity().findViewById(R.id.view_pager);
        if (targetView != null) {
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            // The margin animators write topMargin into these params, so they are built only when
            // the pager sits directly in a CoordinatorLayout.
            if (params instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams)params;
                appBarOffsetHelper = new TopMarginHelper().attach(targetView);
                // Goes from the margin measured now down to 0, and the restore animator goes back.
                // Both read the margin once here, so a later change to it is not followed.
                appBarMarginAnimator = ValueAnimator.ofInt(appBarOffsetHelper.getTopMargin(), 0);
                appBarMarginAnimator.addUpdateListener(valueAnimator -> {
                    applyAppBarMargin(coordinatorLayoutParams, valueAnimator);
                });
                appBarMarginRestoreAnimator = ValueAnimator.ofInt(0, appBarOffsetHelper.getTopMargin());
                appBarMarginRestoreAnimator.addUpdateListener(valueAnimator -> {
                    restoreAppBarMargin(coordinatorLayoutParams, valueAnimator);
                });
                // Fling ratio is 0 from the start of the restore animation until
                // scrollListToTopOnFraction sets it to 1; the end clears the latch for the next
                // collapse.
                appBarMarginRestoreAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        couiRecyclerView.setFlingRatio(0);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isScrollReset = false;
                    }
                });
                // A second update listener on the same animator, run on every frame alongside the
                // margin update.
                appBarMarginRestoreAnimator.addUpdateListener(valueAnimator -> {
                    scrollListToTopOnFraction(valueAnimator);
                });
            }
        }

        // for mask container animation
        View snackView = this.maskContainer;
        if (snackView != null) {
            ViewGroup.LayoutParams listViewParams = snackView.getLayoutParams();
            if (listViewParams instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams listCoordinatorLayoutParams = (CoordinatorLayout.LayoutParams)listViewParams;
                listOffsetHelper = new TopMarginHelper().attach(this.maskContainer);
                // The mask margin is set to this dimension first, so listMarginAnimator starts
                // from the dimension and not from the layout's own value.
                listOffsetHelper.setTopMargin(getContext().getResources().getDimensionPixelOffset(
                        R.dimen.search_with_tab_mask_top));
                // The 10 dp target is converted to pixels; at a density of 3.0 that gives 30 px.
                listMarginAnimator =
                        ValueAnimator.ofInt(listOffsetHelper.getTopMargin(), (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
                if (listMarginAnimator != null) {
                    listMarginAnimator.addUpdateListener(valueAnimator -> {
                        applyListMargin(listCoordinatorLayoutParams, valueAnimator);
                    });
                }
                listMarginRestoreAnimator = ValueAnimator.ofInt((int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                        listOffsetHelper.getTopMargin());
                if (listMarginRestoreAnimator != null) {
                    listMarginRestoreAnimator.addUpdateListener(valueAnimator -> {
                        restoreListMargin(listCoordinatorLayoutParams, valueAnimator);
                    });
                }
            }
        }

        // for R.id.tab_search_bar_container animation
        if (searchPaddingView != null) {
            // Moves the search container's top padding from search_view_padding_top to 0 during
            // expand, and the restore animator moves it back.
            listPaddingAnimator =
                    ValueAnimator.ofInt(
                            getResources().getDimensionPixelOffset(R.dimen.search_view_padding_top), 0);
            listPaddingAnimator.addUpdateListener(valueAnimator -> {
                applyPadding(valueAnimator);
            });
            listPaddingRestoreAnimator =
                    ValueAnimator.ofInt(
                            0, getResources().getDimensionPixelOffset(R.dimen.search_view_padding_top));
            listPaddingRestoreAnimator.addUpdateListener(valueAnimator -> {
                applyPaddingRestore(valueAnimator);
            });
            // Inside collapseSet the set's 350 ms duration is applied to every child when it
            // starts, so this 175 ms does not hold there.
            listPaddingRestoreAnimator.setDuration(175);
        }

        // for searchbar animation
        if (listMarginAnimator != null && appBarMarginAnimator != null) {
            expandSet = new AnimatorSet();
            expandSet.setInterpolator(fadeInInterpolator);
            expandSet.setDuration(350);
            expandSet.playTogether(
                    listMarginAnimator,
                    listPaddingAnimator,
                    appBarMarginAnimator
            );
            // Search is off from the start of expand until the end of collapse, so the behavior
            // stays disabled for the whole time search mode is shown.
            expandSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    searchBehavior.setSearchEnabled(false);
                }
            });
        }

        // for searchbar animation
        if (listMarginRestoreAnimator != null && appBarMarginRestoreAnimator != null) {
            // collapseSet is built only when both restore animators exist.
            collapseSet = new AnimatorSet();
            collapseSet.setInterpolator(fadeOutInterpolator);
            collapseSet.setDuration(350);
            collapseSet.playTogether(
                    listMarginRestoreAnimator,
                    appBarMarginRestoreAnimator,
                    listPaddingRestoreAnimator
            );
            collapseSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The layout manager set in onViewCreated refuses vertical scrolling while
                    // this set runs.
                    couiRecyclerView.smoothScrollToPosition(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchBehavior.setSearchEnabled(true);
                }
            });
        }

        // for tab animation
        if (hideTabAnimator != null && fadeOutAnimator2 != null) {
            // 150 ms fade-out. showTabSet waits 100 ms and then runs 150 ms, so the tab is back
            // about 250 ms after leaving search mode starts.
            hideTabSet = new AnimatorSet();
            hideTabSet.setDuration(150);
            hideTabSet.playTogether(hideTabAnimator, fadeOutAnimator2);
            hideTabSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    super.onAnimationEnd(animation, isReverse);
                    // Only a ColorDrawable has a single colour to copy, so any other background
                    // leaves the view as it is.
                    if (windowBackground != null && windowBackground instanceof ColorDrawable &&
                            resultBackgroundView != null) {
                        int bgColor = ((ColorDrawable)windowBackground).getColor();
                        resultBackgroundView.setBackgroundColor(bgColor);
                        resultBackgroundView.setTranslationZ(1);
                    }
                }
            });
        }
        if (showTabAnimator != null && fadeInAnimator2 != null) {
            showTabSet = new AnimatorSet();
            showTabSet.setDuration(150);
            showTabSet.setStartDelay(100);
            showTabSet.playTogether(showTabAnimator, fadeInAnimator2);
            showTabSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (resultBackgroundView != null) {
                        resultBackgroundView.setBackgroundColor(
                                getResources().getColor(R.color.result_bg_color));
                        resultBackgroundView.setTranslationZ(2);
                    }
                }
            });
        }

    }

    /**
     * Needs the parent fragment's view to exist already, because views are looked up in it before
     * super builds the list; a null parent or parent view throws here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init searchbar and appBarLayout view
        appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar_layout);
        searchBar = getParentFragment().getView().findViewById(R.id.tab_search_bar);
        viewPager = getActivity().findViewById(R.id.view_pager);
        // Kept for the end listener of hideTabSet.
        windowBackground = getActivity().getWindow().getDecorView().getBackground();
        resultBackgroundView = getParentFragment().getView().findViewById(R.id.result_bg);
        searchPaddingView = getParentFragment().getView().findViewById(R.id.tab_search_bar_container);
        if (searchBar == null) {
            Logger2.warn("AppPageFragment", "[onCreateView] search bar not found");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Reverses the registrations made in onCreate. The fields are copied to locals and nulled, so
     * a second call finds nothing to remove.
     */
    @Override
    public void onDestroy() {
        Logger2.debug("AppPageFragment", "onDestroy");
        AutoRevokeManager.ItemListener itemListener = permissionObserver;
        if (itemListener != null) {
            permissionManager.removeItemListener(itemListener);
            permissionObserver = null;
        }
        PackageManager.OnPermissionsChangedListener permissionsChangedListener =
                this.permissionsChangedListener;
        if (permissionsChangedListener != null) {
            permissionManager.removePermissionsChangedListener(permissionsChangedListener);
            if (AccelerationSettingsManger.getInstance().isEnabled()) {
                AccelerationSettingsManger.getInstance().removePermissionsChangedListener(permissionsChangedListener);
            }
            this.permissionsChangedListener = null;
        }
        if (permissionLoader != null) {
            permissionLoader.cancelIconLoad();
            permissionLoader.setListener(null);
            permissionLoader.setIconCallback(null);
            permissionLoader = null;
        }
        // Clearing the queue means no uid is replayed after destruction.
        pendingUids.clear();
        super.onDestroy();
    }

    /**
     * Runs once, from the first load. Each failed lookup logs and returns, which leaves later
     * fields unset; for example, with no result container, emptyContainer, emptyImage,
     * noResultView and searchLayoutHelper all stay null.
     */
    @Override
    protected void initViews() {
        
        if (getActivity() == null) {
            Logger2.warn("AppPageFragment", "initSearchView: get activity is null");
            return;
        }
        this.maskContainer = (FrameLayout) getActivity().findViewById(R.id.mask);
        tabLayout = (COUITabLayout) getActivity().findViewById(R.id.tab_layout);
        // init COUISearchBar default height
        searchBehavior = (TabWithSearchBehavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        resetSearchBarHeight();
        View maskParent = this.maskContainer;
        if (maskParent != null) {
            maskView = maskParent.findViewById(R.id.snack_view);
        }
        if (maskView != null) {
            // initSearchClickListeners sets the same listener again, so the later call only
            // replaces it with itself.
            maskView.setOnClickListener(this);
        }
        resultCategory = (SearchResultCategory) this.findPreference("privacy_category_searched");
        // initial state
        if (resultCategory != null) {
            resultCategory.setVisible(false);/* Not display initially */
        }
        resultContainer = (RelativeLayout) getActivity().findViewById(R.id.result_container);
        if (resultContainer == null) {
            Logger2.warn("AppPageFragment", "mResultContainer init failed");
            return;
        }
        emptyContainer = (RelativeLayout) resultContainer
                .findViewById(R.id.empty_container);
        if (emptyContainer == null) {
            Logger2.warn("AppPageFragment", "mEmptyContainer is null");
            return;
        }
        FrameLayout.LayoutParams emptyLayoutParams = (FrameLayout.LayoutParams) emptyContainer.getLayoutParams();
        // Centres the empty container in its parent; the cast assumes that parent is a
        // FrameLayout.
        emptyLayoutParams.gravity = android.view.Gravity.CENTER;
        emptyContainer.setLayoutParams(emptyLayoutParams);
        emptyImage = (EffectiveAnimationView) resultContainer
                .findViewById(R.id.empty_img);
        if (emptyImage == null) {
            Logger2.debug("AppPageFragment", "mEmptyImg is null");
        }
        noResultView = getActivity().findViewById(R.id.no_result);

        // Only emptyImage can still be null at this point, and without it no SearchLayoutHelper is
        // built.
        if (resultContainer != null && emptyContainer != null && emptyImage != null) {
            // Passes the empty_search_bar_start_margin and coui_tab_layout_height dimensions to
            // SearchLayoutHelper.
            int screenHeight = getResources().getDimensionPixelOffset(
                    R.dimen.empty_search_bar_start_margin);
            int barHeight = getResources().getDimensionPixelOffset(
                    R.dimen.coui_tab_layout_height);
            searchLayoutHelper = new SearchLayoutHelper(screenHeight, barHeight, getActivity());
            searchLayoutHelper.init(resultContainer, emptyContainer, emptyImage);
        }
    }

    /**
     * Called from onViewCreated before the loader starts. The negative top margin assumes the list's parent
     * is a FrameLayout, since the cast is unchecked.
     */
    private void initListView() {
        if (findPreference("empty_bar")!=null) {
            findPreference("empty_bar").setVisible(true);
        }
        scrollToTopHelper = new ScrollToTopHelper(getActivity());
        scrollToTopHelper.setCallback(this);

        // The cast relies on onCreateRecyclerView having returned that type.
        couiRecyclerView = (COUIRecyclerView) getListView();
        View listView = getListView();
        if (listView == null) {
            return;
        }

        ViewGroup.LayoutParams listViewParams = listView.getLayoutParams();
        ((FrameLayout.LayoutParams) listViewParams).setMargins(0, -50, 0,0);
        listView.setLayoutParams(listViewParams);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pageListener != null) {
                    pageListener.onTouched();
                }
                // Returning false lets the touch go on to the list, so scrolling still works.
                return false;
            }
        });
    }

    /**
     * Needs activity, which onAttach sets; onViewCreated runs after attach, so it is already non-null here.
     */
    private void initSearchDialog() {
        loadingDialog = new AlertDialogBuilder(activity, R.style.custom_progress_dialog)
                .w(activity.getString(R.string.load_text))
                .a();
    }

    /**
     * Called on the first load, after initViews has found maskView and resultCategory. It
     * registers this fragment with the search bar and installs a SearchListener on the base class.
     */
    private void initSearchClickListeners() {
        if (searchBar != null) {
            searchBar.getSearchEditText().setHint(R.string.coui_action_bar_search_hint);
            searchBar.getFunctionalButton().setOnClickListener(this::onSearchFunctionClick);
            searchBar.setOnClickListener(this::onSearchBarClick);
            searchBar.g0(this);
            // Clears any query text left over, so the search starts empty.
            searchBar.getSearchEditText().getEditableText().clear();
        } else {
            Logger2.warn("AppPageFragment", "[initSearchClickListener] mSearchBar is null");
        }
        this.setSearchListener(new SearchListener() {
            @Override
            public void onSearchModeChanged(boolean isInSearchMode) {
                if (appCategory != null) {
                    appCategory.setVisible(isInSearchMode);
                }
            }

            @Override
            public void onResults(List<AppEntry> results) {
                // Results are rebuilt from scratch on each call; resultCategory comes from
                // initViews and must be non-null here.
                resultCategory.removeAll();
                for (AppEntry entry : results) {
                    // The cast assumes every AppEntry in the results is an AppInfoItem.
                    AppInfoItem item = (AppInfoItem) entry;
                    PermissionJumpPreferenceWithIcon preference =
                            new PermissionJumpPreferenceWithIcon(activity);
                    // Keyed by package name, so onPreferenceTreeClick can find the item in
                    // appItems.
                    preference.setKey(item.getPackageName());
                    preference.setTitle(item.getLabel());
                    preference.setIcon(item.icon);
                    preference.Z0(0);
                    preference.setSummary(item.summary);
                    setBadgeCount(preference, 0);
                    resultCategory.addPreference(preference);
                }
            }
        });
        if (maskView != null) {
            maskView.setOnClickListener(this);
        }
    }

    /**
     * Runs on the first load and needs searchBar to be non-null. If the bar has not been laid out,
     * its height is 0 and the padding becomes negative; with an offset of 24 px that is -24 px.
     */
    private void updateSearchOffset() {
        searchBarOffset = getResources().getDimensionPixelOffset(R.dimen.list_margin_top);
        searchBarHeight = searchBar.getHeight();
        View maskViewTemp = this.maskContainer;
        if (maskViewTemp != null) {
            maskViewTemp.setPadding(0, searchBarHeight - searchBarOffset, 0, 0);
        }
    }

    /**
     * Gives the search bar the content margins that onConfigurationChanged applies again after a
     * configuration change.
     */
    protected void initSearchLayout() {
        if (searchBar != null) {
            searchBar.setPaddingRelative(
                    getResources().getDimensionPixelOffset(R.dimen.search_view_content_start_margin), 0,
                    getResources().getDimensionPixelOffset(R.dimen.search_view_content_end_margin), 0);
            searchBar.j1();
        }
    }

    /**
     * Writes the animated int into the container's top padding on every frame. The animator exists
     * only when searchPaddingView was found.
     */
    private void applyPaddingRestore(ValueAnimator valueAnimator) {
        searchPaddingView.setPadding(0, (int)valueAnimator.getAnimatedValue(), 0, 0);
    }

    /**
     * Changes the params object in place and calls no requestLayout; the new margin is applied at
     * the view's next layout pass.
     */
    private static void applyAppBarMargin(CoordinatorLayout.LayoutParams coordinatorLayoutParams,
                                         ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() != null) {
            coordinatorLayoutParams.topMargin = (int)valueAnimator.getAnimatedValue();
        }
    }

    /**
     * Same write as applyAppBarMargin, used on the collapse path.
     */
    private static void restoreAppBarMargin(CoordinatorLayout.LayoutParams coordinatorLayoutParams,
                                           ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() != null) {
            coordinatorLayoutParams.topMargin = (int)valueAnimator.getAnimatedValue();
        }
    }

    /**
     * On each frame of the restore animation: at fraction 0.5 nothing happens; the first frame
     * above 0.6 sets the latch, restores the fling ratio to 1 and jumps to item 0, and later
     * frames do nothing until the end listener clears the latch.
     */
    private void scrollListToTopOnFraction(ValueAnimator valueAnimator) {
        float fraction = valueAnimator.getAnimatedFraction();
        if (!isScrollReset && fraction > 0.6f) {
            isScrollReset = true;
            couiRecyclerView.setFlingRatio(1F);
            couiRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Writes the mask container's top margin during expand.
     */
    private static void applyListMargin(CoordinatorLayout.LayoutParams coordinatorLayoutParams,
                                       ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() != null) {
            coordinatorLayoutParams.topMargin = (int)valueAnimator.getAnimatedValue();
        }
    }

    /**
     * Writes the mask container's top margin back during collapse.
     */
    private static void restoreListMargin(CoordinatorLayout.LayoutParams coordinatorLayoutParams,
                                         ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() != null) {
            coordinatorLayoutParams.topMargin = (int)valueAnimator.getAnimatedValue();
        }
    }

    /**
     * Writes the search container's top padding during expand.
     */
    private void applyPadding(ValueAnimator valueAnimator) {
        searchPaddingView.setPadding(0, (int)valueAnimator.getAnimatedValue(), 0, 0);
    }

    private void onSearchFunctionClick(View view) {
        searchBar.j0(0);
    }

    /**
     * Acts only when the height percent is exactly 1.0, the value resetSearchBarHeight sets; any
     * other value ignores the click.
     */
    private void onSearchBarClick(View view) {
        float searchViewHeight = searchBar.getSearchViewAnimateHeightPercent();
        if (searchViewHeight == 1.0f) {
            searchBar.j0(1);
        }
    }

    /**
     * Method reference held in permissionsChangedListener so that onDestroy can remove the same
     * instance.
     */
    private void onPermissionsChanged(int uid) {
        handlePermissionChange(uid, "onPermissionsChanged");
    }

    /**
     * Called from onViewCreated. It creates the loader only once and asks it to refresh; the
     * loader answers through onLoadStart and onAppsLoaded, and onStart then calls reloadApps as
     * well.
     */
    private void initPermissionLoader() {
        // 清除锁屏配置列表
        LockScreenInterceptUtils.clearLockScreenConfigList();
        if (permissionLoader == null) {
            // The loader gets the application context and not the activity.
            permissionLoader = new AppListLoader(activity.getApplicationContext());
            permissionLoader.setListener(this);
            permissionLoader.setIconCallback(this);
        }
        permissionLoader.refreshApps();
    }

    /**
     * Called only from the first-load block, so the behavior receives the first delivered list and
     * is not updated by later loads.
     */
    private void applyBehaviorItems(ArrayList<AppInfoItem> behaviorItems) {
        if (searchBehavior != null) {
            searchBehavior.attachRecyclerView(couiRecyclerView, appBarLayout);
            searchBehavior.setApps(behaviorItems);
        }
    }

    /**
     * The work is posted to handler. It clears every summary and requested flag, reports a
     * non-empty page and dismisses the loading dialog. Each key in appItems must have a
     * preference, otherwise the runnable throws.
     */
    private void resetAllPreferences() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String summary = getString(R.string.no_accessed);
                for (Object key : appItems.keySet()) {
                    COUIJumpPreference preference =
                            (COUIJumpPreference) findPreference((String) key);
                    AppInfoItem appInfoItem = appItems.get(key);
                    boolean isRequest = appInfoItem.requested;
                    preference.setSummary(null);
                    appInfoItem.requested = false;
                }
                if (pageListener != null) {
                    pageListener.onEmptyChanged(false);
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Refreshes at once only while the fragment is resumed and isPaused is false. In every
     * other state the uid is queued, and onResume replays the queue. The set skips duplicate uids.
     */
    private void handlePermissionChange(int uid, String tag) {
        if (isResumed && !this.isPaused) {
            Logger2.debug("AppPageFragment", tag + ": " + uid);
            refreshPackageUid(uid);
        } else {
            pendingUids.add(uid);
            Logger2.debug("AppPageFragment", tag + ": add " + uid);
        }
    }

    /**
     * Sets the height percent to exactly 1.0, the value onSearchBarClick checks, and hides the
     * divider; getView must be non-null.
     */
    private void resetSearchBarHeight() {
        if (searchBar != null) {
            searchBar.setSearchViewAnimateHeightPercent(1.0f);
            View listDivider = getView().findViewById(R.id.search_view_divider);
            if (listDivider != null) {
                listDivider.setAlpha(0f);
            }
        }
    }

    /**
     * The order is appItems.size() + 1; with 12 apps that is 13. The preference found by
     * "opt_bottom_menu" is assumed to exist and is added to appCategory again on each call.
     */
    private void updateBottomMenu(boolean isEmpty) {
        RecyclerView listView = getListView();
        if (isAdded()) {
            COUIBottomPreference bottom =
                    (COUIBottomPreference) findPreference("opt_bottom_menu");
            bottom.setVisible(isEmpty);
            bottom.setOrder(appItems.size() + 1);
            if (appCategory != null) {
                appCategory.addPreference(bottom);
            }
        }
    }

    /**
     * The isAdded check happens on the calling thread. The posted runnable then drops null items
     * and packages whose preference is not on the screen.
     */
    @Override
    public void onIconLoaded(AppInfoItem item) {
        if (isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (item == null) {
                        return;
                    }
                    COUIJumpPreference preference =
                            (COUIJumpPreference) getPreferenceScreen()
                                    .findPreference(item.packageName);
                    if (preference == null) {
                        return;
                    }
                    preference.setIcon(item.icon);
                    preference.Z0(0);
                }
            });
        }
    }

    /**
     * Returns at once once the activity is gone or finishing. The listener call is posted to
     * handler, but updateBottomMenu runs on the calling thread, which is a worker thread when the
     * call comes from onActivityResult or reloadPermissions.
     */
    private void refreshPageContent() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean finalIsEmpty = false;
        for (AppInfoItem entry : appItems.values()) {
            // A null value in appItems throws here before the listener is told anything; the
            // worker-thread callers catch it and log it.
            Objects.requireNonNull(entry);
        }
        isEmptyResult = finalIsEmpty;
        if (isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pageListener != null) pageListener.onEmptyChanged(isEmptyResult);
                }
            });
            updateBottomMenu(isEmptyResult);
        }
    }

    /**
     * Uids below 10000 are ignored. For a uid shared by two packages, both entries are refreshed,
     * and any package missing from appItems or from appCategory is skipped.
     */
    private void refreshPackageUid(int uid) {
        if (appCategory == null || isUpdating || uid < 10000) {
            return;
        }
        isUpdating = true;
        PackageManager pm = getContext().getPackageManager();
        String[] packageNames = pm.getPackagesForUid(uid);
        if (packageNames != null) {
            Logger2.debug("AppPageFragment", "update: " + uid);
            for (String packageName : packageNames) {
                AppInfoItem item = appItems.get(packageName);
                COUIJumpPreference preference = (COUIJumpPreference) appCategory
                        .findPreference(packageName);
                if (item == null || preference == null) {
                    continue;
                }
                // The summary shown is item.summary as it stands after updateItemSummary returns.
                permissionLoader.updateItemSummary(item, packageName);
                preference.setSummary(item.summary);
            }
        }
        isUpdating = false;
    }

    /**
     * A positive count formats once_count with the number, for example "3", and colours the whole
     * string red from index 0 to its length; zero or a negative count passes null.
     */
    private void setBadgeCount(COUIJumpPreference preference, int appSize) {
        if (appSize > 0) {
            SpannableString summary = new SpannableString(
                    getString(R.string.once_count, String.valueOf(appSize)));
            summary.setSpan(new ForegroundColorSpan(activity.getColor(R.color.permission_text_red)),
                    0, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            preference.d1(summary);
        } else {
            preference.d1(null);
        }
    }

    /**
     * 2001 is the request code onPreferenceTreeClick uses to open PermissionGroupsActivity. The returned package is
     * reloaded on a new thread, and UI work is posted back to the handler. Any exception, such as
     * no map entry for the package, is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && data != null) {
            String packageName = data.getStringExtra("package_name");
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread; if no preference has this key, nothing is
                        // refreshed.
                        COUIJumpPreference preference =
                                (COUIJumpPreference) findPreference(packageName);
                        if (preference == null) {
                            return;
                        }
                        permissionLoader.updateItemSummary(appItems.get(packageName), packageName);
                        // Read after the update and copied into a final local, so the posted
                        // runnable sees this moment's value.
                        boolean tempIsResume = appItems.get(packageName).requested;
                        if (isAdded()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setBadgeCount(preference, 0);
                                    if (tempIsResume) {
                                        String summary = getString(
                                                R.string.no_accessed);
                                        preference.setSummary(summary);
                                    }
                                }
                            });
                        }
                        AppInfoItem item = appItems.get(packageName);
                        appItems.put(packageName, item);
                        refreshPageContent();
                    } catch (Exception ex) {
                        Logger2.error(ex.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Caches the activity for later use; activity-bound code must check for null because onDetach clears
     * it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity fragmentActivity = getActivity();
        activity = fragmentActivity;
        // Gives the parent fragment to the hosting tab activity; the cast assumes the parent is a
        // PermissionTabFragment.
        if (fragmentActivity instanceof PermissionTabActivity) {
            ((PermissionTabActivity) fragmentActivity).setTabFragment(
                    (PermissionTabFragment) getParentFragment());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Later lookups by key, such as "app_list_category", "privacy_category_searched" and
        // "opt_bottom_menu", search the hierarchy built here.
        addPreferencesFromResource(R.xml.perm_group_list);
        if (findPreference("empty_bar")!=null) {
            findPreference("empty_bar").setVisible(true);
        }
    }

    /**
     * Can be set at any time, since every use is null-checked.
     */
    public void setPageListener(AppPageListener listener) {
        pageListener = listener;
    }

    /**
     * Replays queued uids straight through refreshPackageUid. That call does not check isPaused,
     * so queued uids are applied even while a load is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (!pendingUids.isEmpty()) {
            pendingUids.forEach(this::refreshPackageUid);
            pendingUids.clear();
        }
        // Needs the helper created in initListView.
        scrollToTopHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, permission changes are queued until the next onResume.
        isResumed = false;
        scrollToTopHelper.onPause();
        // The host gets a touch event on every pause.
        if (pageListener != null) {
            pageListener.onTouched();
        }
    }

    /**
     * While the user is dragging, the scroll is stopped and the list scrolls to the top. While it
     * is settling, the scroll is stopped only if the list is not at the bottom; at the bottom the
     * method returns without scrolling. When idle it scrolls to the top directly.
     */
    @Override
    public void onScrollToTop() {
        if (couiRecyclerView != null) {
            if (scrollState == 1) {
                couiRecyclerView.stopScroll();
            } else if (scrollState == 2) {
                if (isAtBottom) {
                    return;
                }
                couiRecyclerView.stopScroll();
            }
            couiRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Orientation 1 turns pager swiping off and enters search mode. Orientation 0 hides the
     * results, shows the app list, turns swiping back on and leaves search mode. Any other value
     * does nothing.
     */
    @Override
    public void a(int distance, int orientation) {
        if (orientation == 1) {
            if (viewPager != null) {
                viewPager.setUserInputEnabled(false);
            }
            enterSearchMode();
        } else if (orientation == 0) {
            if (resultContainer != null) {
                resultContainer.setVisibility(View.GONE);
            }
            if (appCategory != null) {
                appCategory.setVisible(true);
            }
            if (resultCategory != null) {
                resultCategory.setVisible(false);
            }
            if (viewPager != null) {
                viewPager.setUserInputEnabled(true);
            }
            exitSearchMode();
        }
    }

    /**
     * Runs on a new thread over every key in appItems, posting badge resets to handler. A key with
     * no preference ends the whole run early, so the remaining keys and refreshPageContent are
     * skipped.
     */
    public void reloadPermissions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String item : appItems.keySet()) {
                        COUIJumpPreference preference =
                                (COUIJumpPreference) findPreference(item);
                        if (preference == null) {
                            return;
                        }
                        permissionLoader.updateItemSummary(appItems.get(item), item);
                        boolean isRequest = appItems.get(item).requested;
                        if (isAdded()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setBadgeCount(preference, 0);
                                }
                            });
                        }
                        AppInfoItem appInfoItem = appItems.get(item);
                        appItems.put(item, appInfoItem);
                    }
                    refreshPageContent();
                } catch (Exception ex) {
                    Logger2.error(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * The mask branch and the result branch exclude each other: if the mask is visible, only it is
     * hidden and the result container is left as it is. showTabSet starts before collapseSet but
     * waits 100 ms first.
     */
    private void exitSearchMode() {
        searchActive = false;
        exiting = true;
        if (noResultView != null && noResultView.getVisibility() != View.GONE) {
            noResultView.setVisibility(View.GONE);
        }
        if (showTabSet != null) {
            showTabSet.start();
        }
        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
            maskView.setAlpha(0);
            maskView.setVisibility(View.GONE);
        } else if (resultContainer != null && resultCategory != null) {
            resultContainer.setVisibility(View.GONE);
            resultCategory.setVisible(false);
            if (appCategory != null) {
                appCategory.setVisible(true);
            }
        }
        if (collapseSet != null) {
            collapseSet.start();
        }
    }

    /**
     * Starts the margin expansion, the tab fade-out and the inherited fade-in together; any of the
     * three that was never built is skipped.
     */
    private void enterSearchMode() {
        searchActive = true;
        exiting = false;
        if (expandSet != null) {
            expandSet.start();
        }
        if (hideTabSet != null) {
            hideTabSet.start();
        }
        if (fadeInAnimator != null) {
            fadeInAnimator.start();
        }
    }

    /**
     * Called from onViewCreated inside a try, so a null activity throws here and is only logged
     * there. An empty or missing "from" extra reports nothing.
     */
    private void reportFromSource() {
        if (activity.getIntent() == null) {
            return;
        }
        String from = activity.getIntent().getStringExtra("from");
        if (!TextUtils.isEmpty(from)) {
            EventReporter.reportEvent(activity, "security_apps_page", from);
        }
    }

    /**
     * Compares the delivered list with appItems by package name. For example, with old {a, b} and
     * new [b, c], c gets a preference, a is removed and b is left as it is; kept items keep their
     * old AppInfoItem, title and summary. After the comparison, icon loading starts and the empty
     * state is recomputed.
     */
    @Override
    public void onAppsLoaded(ArrayList<AppInfoItem> items) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first-load setup runs before the activity and null checks, so it happens
                // even when this delivery is then dropped.
                if (isFirstLoad) {
                    Logger2.debug("AppPageFragment", "[onLoadFinished] first loaded init search bar");
                    initViews();
                    initSearchClickListeners();
                    updateSearchOffset();
                    initSearchLayout();
                    initAnimators();
                    isFirstLoad = false;
                    applyBehaviorItems(items);
                }
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                // A null list returns before the loading flag is cleared, so isPaused stays true
                // and permission changes keep being queued until a later load finishes.
                if (items == null) {
                    return;
                }
                if (pageListener != null) {
                    pageListener.onLoadingChanged(false);
                }
                RecyclerView rv = getListView();
                if (rv == null) {
                    return;
                }
                rv.setVisibility(View.VISIBLE);
                if (pageListener != null) {
                    pageListener.onItemsLoaded(rv, items);
                }
                appCategory = (COUIPreferenceCategory) findPreference("app_list_category");
                // For an empty list, every old entry stays in preMap, so the removal loop below
                // also clears appItems and every preference.
                if (items.isEmpty()) {
                    allItems.clear();
                }
                if (appCategory == null) {
                    return;
                }
                HashMap<String, AppInfoItem> preMap = new HashMap<>(appItems);
                int itemSize = items.size();
                for (int i = 0; i < itemSize; i++) {
                    AppInfoItem item = items.get(i);
                    // Taking the entry out of preMap marks it as still present; whatever is left
                    // in the map after the loop is stale.
                    AppInfoItem appItem = preMap.remove(item.getPackageName());
                    if (appItem == null) {
                        // New item
                        PermissionJumpPreferenceWithIcon preference =
                                (PermissionJumpPreferenceWithIcon) appCategory.findPreference(item.getPackageName());
                        // A preference with this key that is already in the category is reused, so
                        // no duplicate is added.
                        if (preference == null) {
                            preference = new PermissionJumpPreferenceWithIcon(activity);
                            preference.setKey(item.getPackageName());
                        }
                        preference.setTitle(item.getLabel());
                        preference.setIcon(item.icon);
                        preference.Z0(0);
                        preference.setSummary(item.summary);

                        if (activity != null && !activity.isFinishing()) {
                            appItems.put(item.getPackageName(), item);
                            allItems.add(item);
                            appCategory.addPreference(preference);
                            setBadgeCount(preference, 0);
                        } else {
                            // Returning here skips the removals, the icon load and the reset of
                            // isPaused.
                            return;
                        }
                    }
                }
                // Remove preferences of items that are no longer in the list
                for (AppInfoItem entry : preMap.values()) {
                    PermissionJumpPreferenceWithIcon preference =
                            (PermissionJumpPreferenceWithIcon) appCategory.findPreference(entry.getPackageName());
                    if (preference != null) {
                        appCategory.removePreference(preference);
                    }
                    appItems.remove(entry.getPackageName());
                    allItems.remove(entry);
                }
                // Icon loading starts only after every preference exists, so onIconLoaded can find
                // each one by key.
                permissionLoader.startIconLoad();
                refreshPageContent();
                // From here on, handlePermissionChange refreshes at once again while the page is
                // resumed.
                isPaused = false;
            }
        });
    }

    /**
     * Only forwards a touch event to the host.
     */
    public void notifyPageCleared() {
        if (pageListener != null) pageListener.onTouched();
    }

    /**
     * Sends the last empty state to the host on every visibility-hint change, whatever the
     * argument is.
     */
    @Override
    public void setUserVisibleHint(boolean hidden) {
        super.setUserVisibleHint(hidden);
        if (pageListener != null) {
            pageListener.onEmptyChanged(isEmptyResult);
        }
    }

    /**
     * The override does not call super, so nothing is written into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * initListView must run before the loader starts, because it creates scrollToTopHelper and
     * sets couiRecyclerView. The layout manager installed here replaces any earlier one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListView();
        initPermissionLoader();
        initSearchDialog();
        // Vertical scrolling is refused while collapseSet is running.
        getListView().setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                if (collapseSet != null && collapseSet.isRunning()) {
                    return false;
                } else {
                    return super.canScrollVertically();
                }
            }
        });
        try {
            reportFromSource();
        } catch (Exception ex) {
            Logger2.error(ex.getMessage());
        }
    }

    /**
     * Wraps the base list and records the scroll state and the top and bottom flags on every
     * scroll.
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        couiRecyclerView = (COUIRecyclerView) super
                .onCreateRecyclerView(inflater, parent, savedInstanceState);
        couiRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) couiRecyclerView.getLayoutManager();

                // 检查是否到顶部
                isAtTop = false;
                View firstChild = layoutManager.findViewByPosition(0);
                if (firstChild != null) {
                    // At the top means item 0's top equals the top padding. If item 0 is not laid
                    // out, the flag stays false.
                    isAtTop = firstChild.getTop() == couiRecyclerView.getPaddingTop();
                }

                // 检查是否到底部
                isAtBottom = false;
                // With 20 items, position 19 is checked; with 0 items, position -1 finds no view,
                // so the flag stays false.
                View lastChild = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
                if (lastChild != null) {
                    isAtBottom = lastChild.getBottom() >= couiRecyclerView.getHeight()
                            - couiRecyclerView.getPaddingBottom();
                }
            }
        });
        return couiRecyclerView;
    }

    /**
     * Assumes the clicked key is in appItems, so a preference with no matching item throws here.
     * The result comes back through onActivityResult with code 2001.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Intent intent = new Intent(activity, PermissionGroupsActivity.class);
        Bundle bundle = new Bundle();
        AppInfoItem item = appItems.get(preference.getKey());
        bundle.putString("packageName", item.getPackageName());
        bundle.putString("packageLabel", item.getLabel());
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("navigate_parent_package", activity.getPackageName());
        intent.putExtras(bundle);
        startActivityForResult(intent, 2001);
        // The base class handles the click as well after the activity is started.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Runs on handler: it sets isPaused, so permission changes are queued, and hides the list
     * until onAppsLoaded shows it again.
     */
    @Override
    public void onLoadStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                isPaused = true;
                if (pageListener != null) {
                    pageListener.onLoadingChanged(true);
                }
                View listView = getListView();
                if (listView == null) {
                    return;
                }
                listView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the dialog, then a worker checks the map values and posts resetAllPreferences, which
     * dismisses it. A null value throws and is only logged, and the dialog then stays up.
     * updateBottomMenu runs at once on the calling thread, before the reset.
     */
    public void showLoadingAndLoad() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    for (AppInfoItem item : appItems.values()) {
                        Objects.requireNonNull(item);
                    }
                    resetAllPreferences();
                } catch (Exception e) {
                    Logger2.error(e.getMessage());
                }
            }
        }.start();
        updateBottomMenu(false);
    }

    /**
     * Only mask clicks act. A click while expand or collapse is running is ignored, so a tap in
     * mid-animation starts no second transition; maskView must be non-null.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == maskView.getId()) {
            if ((expandSet != null && expandSet.isRunning())
                    || (collapseSet != null && collapseSet.isRunning())) {
                return;
            }
            if (searchBar != null) {
                searchBar.j0(0);
            }
        }
    }

    /**
     * A percent above 0, such as 0.4, is set back to 1.0; a percent of 0 is left as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        float height = 0f;
        if (searchBar != null) {
            height = searchBar.getSearchViewAnimateHeightPercent();
            if (height > 0.0f) {
                resetSearchBarHeight();
            }
        }
    }

    /**
     * Runs on every start and needs the loader that onViewCreated created, which happens before
     * onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        permissionLoader.reloadApps();
    }

    @Override
    public void onStop() {
        // Detaches the app list from the behavior. It is attached again only by applyBehaviorItems
        // on the first load.
        super.onStop();
        if (searchBehavior != null) {
            searchBehavior.detachAppList();
        }
    }
}
