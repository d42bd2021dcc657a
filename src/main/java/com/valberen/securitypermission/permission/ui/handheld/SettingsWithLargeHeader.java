/*
 * Abstract settings fragment that fills a "large_header" preference category with a header (icon,
 * title, subtitle, detail text, footer), a sensor switch or a placeholder, a loading row and a row
 * of tab chips. It also keeps a floating copy of that chip row, which is pinned into the root view
 * while the inline row is scrolled above the root view's bottom edge. Callers push data through
 * setHeaderData, setTabsData and updateSensorSwitch, and the values are cached so they reach views
 * that are bound later. The nested preferences hand each newly bound item view back to the
 * fragment. A chip click in either row goes through allSelect, which keeps both rows' checked
 * state in step and reports the inline index to the onChipSelected hook.
 */
package com.valberen.securitypermission.permission.ui.handheld;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.chip.COUIChip;
import com.coui.appcompat.preference.COUIPreference;
import com.coui.appcompat.preference.COUIPreferenceCategory;
import com.coui.appcompat.preference.COUISwitchPreference;
import com.coui.appcompat.scrollview.COUIHorizontalScrollView;
import com.google.android.material.chip.ChipGroup;
import com.oplus.securitypermission.R;

import app.util.ScreenUtils;

import font.FontScaleCalculator;

import pritenix.FeatureFlags;

import permission.control.PackageInfoUtils;
import permission.control.PermissionIntentUtils;

import app.permission.data.PermissionsState;

/**
 * Subclasses react through the onSensorStateChanged and onChipSelected hooks, which do nothing
 * here. The header preferences are created only when the screen holds a category keyed
 * "large_header".
 */
public abstract class SettingsWithLargeHeader extends BaseRecyclerFragment {

    /**
     * Non-selectable row that shows the permission_loading layout. Its key lets setLoadingState
     * find it with findPreference, so it is never added twice.
     */
    public static class LoadingPreference extends PreferenceCategory {
        private LoadingPreference(Context context) {
            super(context);
            setSelectable(false);
            setLayoutResource(R.layout.permission_loading);
            setKey(PERMISSION_LOADING_TAG);
        }
    }

    /**
     * Category whose item view carries the header layout. On binding it gives that view's parts to
     * the owning fragment.
     */
    public static class PermissionLargeHeaderPreference extends PreferenceCategory {
        private SettingsWithLargeHeader settingsWithLargeHeader;

        private PermissionLargeHeaderPreference(Context context, SettingsWithLargeHeader settingsWithLargeHeader) {
            super(context);
            this.settingsWithLargeHeader = settingsWithLargeHeader;
            setLayoutResource(PERMISSION_LAYOUT_LARGE_HEADER);
            setKey(PERMISSION_HEADER_TAG);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            View view = holder.itemView;
            // RecyclerView can bind the same item view again. Views are looked up and the header
            // refreshed only when a different view arrives, and that view is then remembered in
            // privacyHeaderView.
            if (view != this.settingsWithLargeHeader.privacyHeaderView) {
                SettingsWithLargeHeader.setHeaderImage(this.settingsWithLargeHeader, (ImageView) view.findViewById(R.id.header_image));
                SettingsWithLargeHeader.setHeaderTitleView(this.settingsWithLargeHeader, (TextView) view.findViewById(R.id.header_title));
                SettingsWithLargeHeader.setHeaderSubtitleView(this.settingsWithLargeHeader, (TextView) view.findViewById(R.id.header_subtitle));
                SettingsWithLargeHeader.setHeaderDetailView(this.settingsWithLargeHeader, (TextView) view.findViewById(R.id.header_detail));
                SettingsWithLargeHeader.setFooterView(this.settingsWithLargeHeader, (TextView) view.findViewById(R.id.tab_footer));
                this.settingsWithLargeHeader.privacyHeaderView = view;
                // Runs after the view references are stored, so text and icon given to
                // setHeaderData before the header was bound appear now.
                SettingsWithLargeHeader.refreshHeaderViews(this.settingsWithLargeHeader);
            }
        }
    }

    /**
     * Non-selectable category whose item view is the horizontal scroll view holding the inline
     * chip group.
     */
    public static class PermissionTabsPreference extends PreferenceCategory {
        private SettingsWithLargeHeader settingsWithLargeHeader;

        private PermissionTabsPreference(Context context, SettingsWithLargeHeader settingsWithLargeHeader) {
            super(context);
            this.settingsWithLargeHeader = settingsWithLargeHeader;
            setSelectable(false);
            setLayoutResource(PERMISSION_LAYOUT_TABS_PREFERENCE);
            setKey(PERMISSION_TAB_TAG);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            View view = holder.itemView;
            // A new scroll view gets its own listeners and chips. A rebind of the same view keeps
            // the ones it already has.
            if (view != this.settingsWithLargeHeader.tabsScrollView) {
                SettingsWithLargeHeader.setTabChipGroup(this.settingsWithLargeHeader, (ChipGroup) view.findViewById(R.id.tabChipGroup));
                this.settingsWithLargeHeader.tabsScrollView = (COUIHorizontalScrollView) view;
                this.settingsWithLargeHeader.tabsScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view1, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Sets the fit flag when the first child fits inside the row's width minus
                        // its horizontal padding. Example: width 1080 with 48 padding on each side
                        // leaves 984, so content 900 wide fits and content 1100 wide does not.
                        SettingsWithLargeHeader.setTabsFitWidth(PermissionTabsPreference.this.settingsWithLargeHeader, PermissionTabsPreference.this.settingsWithLargeHeader.tabsScrollView.getChildAt(0).getWidth() <= (PermissionTabsPreference.this.settingsWithLargeHeader.tabsScrollView.getWidth() - PermissionTabsPreference.this.settingsWithLargeHeader.tabsScrollView.getPaddingLeft()) - PermissionTabsPreference.this.settingsWithLargeHeader.tabsScrollView.getPaddingRight());
                    }
                });
                // Returning true consumes touches that reach the scroll view itself, so a row
                // whose chips fit does not scroll. When the chips overflow, false leaves dragging
                // to the scroll view.
                this.settingsWithLargeHeader.tabsScrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return SettingsWithLargeHeader.isTabsFitWidth(PermissionTabsPreference.this.settingsWithLargeHeader);
                    }
                });
                // Chips from an earlier binding sat in the old group, so the new group is filled
                // again from the cached titles.
                SettingsWithLargeHeader.rebuildChips(this.settingsWithLargeHeader);
            }
        }
    }

    /**
     * Switch preference whose bound item view is recorded on the fragment. Its top and bottom
     * margins are both taken from the coui_divider_height dimension.
     */
    public static class SensorSwitchPreference extends COUISwitchPreference {
        private int horizontalMargin;
        private SettingsWithLargeHeader settingsWithLargeHeader;
        private int verticalMargin;

        public SensorSwitchPreference(Context context, SettingsWithLargeHeader settingsWithLargeHeader) {
            super(context);
            this.settingsWithLargeHeader = settingsWithLargeHeader;
            this.horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.coui_divider_height);
            this.verticalMargin = context.getResources().getDimensionPixelSize(R.dimen.coui_divider_height);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            View view = holder.itemView;
            // The margins are applied once for each new item view. The left and right margins are
            // kept as they are.
            if (view != SettingsWithLargeHeader.getSensorSwitchView(this.settingsWithLargeHeader)) {
                SettingsWithLargeHeader.setSensorSwitchView(this.settingsWithLargeHeader, view);
                ViewGroup.MarginLayoutParams sensorSwitchLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                sensorSwitchLayoutParams.setMargins(sensorSwitchLayoutParams.leftMargin, this.horizontalMargin, sensorSwitchLayoutParams.rightMargin, this.verticalMargin);
                view.setLayoutParams(sensorSwitchLayoutParams);
            }
        }
    }

    /**
     * Keys and layout ids below are shared by the nested preferences and by findPreference lookups
     * in setLoadingState.
     */
    public static final String PERMISSION_HEADER_TAG = "permission_header";
    public static final int PERMISSION_LAYOUT_LARGE_HEADER = R.layout.permission_large_header;
    public static final int PERMISSION_LAYOUT_TABS_PREFERENCE = R.layout.permission_tabs_preference;
    public static final String PERMISSION_LOADING_TAG = "permission_loading";
    public static final String PERMISSION_TAB_TAG = "permission_tab";
    /**
     * Fixed chips of the floating row, found in setupFloatingTabs. FourChip, OneChip, ThreeChip
     * and TwoChip stand for tab positions 4, 1, 3 and 2; position 0 uses mOneChip.
     */
    private COUIChip FourChip;
    private COUIChip OneChip;
    private COUIChip ThreeChip;
    private COUIChip TwoChip;
    /**
     * Tab titles by key. Chips read the values by position with valueAt, so a chip's index is its
     * position in the map, not its key.
     */
    private ArrayMap<Integer, String> itemPkgNameMapIndexTitleArray = null;

    private Drawable largeIcon;
    private String largeTitle;
    private CharSequence mDetailHeader;
    private TextView mFooter;
    private ImageView mHeaderIcon;
    private CharSequence mHeaderSubtitle;
    private TextView mHeaderSubtitleView;
    /**
     * Holds the footer text passed to setTabsData, which updateHeaderViews shows in mFooter.
     */
    private CharSequence mHeaderTitle;
    private TextView mHeaderTitleView;
    private TextView mHeaderViewForDetail;
    /**
     * Whether the inline chips fit without scrolling. The touch listener of the inline row reads
     * it.
     */
    private boolean mIsTabsFitWidthView = false;
    /**
     * The same fit flag for the floating row, read by that row's touch listener.
     */
    private boolean mIsTabsScrollViewFitsWidth = false;
    /**
     * Position-0 chip (chip_all) of the floating row.
     */
    private COUIChip mOneChip;
    private COUIPreferenceCategory mLargeHeaderCategory;
    /**
     * Inline chips keyed by position 0..n-1. buildChips clears and refills it, and allSelect walks
     * it.
     */
    private SparseArray<COUIChip> mTabChipViews = new SparseArray();
    private ChipGroup mTabChipsViewGroup;
    protected LoadingPreference loadingPreference;
    protected COUIPreference noSensorPrivacyPreference;
    /**
     * Last decision on whether the inline tabs sit above the pin line. It is passed to
     * attachFloatingScrollView on each scroll and after configuration changes.
     */
    protected boolean overflow = false;
    protected PermissionTabsPreference permissionTabsPreference;
    protected View privacyHeaderView;
    /**
     * Window Y of the root view's bottom edge. It stays -1 until setupFloatingTabs measures it,
     * and until then overflow keeps its earlier value.
     */
    protected int scrollViewPosY = -1;
    /**
     * Floating chip row, inflated unattached. attachFloatingScrollView inserts it into and removes
     * it from rootView.
     */
    protected COUIHorizontalScrollView scrollViewSave;
    protected COUISwitchPreference sensorSwitchPreference;
    protected COUIHorizontalScrollView tabsScrollView;
    private View viewSensorSwitch;

    /**
     * Scrolls the list back to the first item and marks the chip selected. allSelect also detaches
     * the floating row.
     */
    private void selectTabsAndToTop(int index, View view) {
        getListView().smoothScrollToPosition(0);
        allSelect(index);
    }

    /**
     * Pushes the cached header values into whichever views are bound; 0 is View.VISIBLE and 8 is
     * View.GONE. A null icon or empty title hides that view. Subtitle, detail and footer are
     * touched only when their text is non-empty, so an empty value leaves the view's earlier text
     * and visibility in place.
     */
    private void updateHeaderViews() {
        int i = 8;
        TextView textView;
        if (this.mHeaderIcon != null) {
            this.mHeaderIcon.setImageDrawable(this.largeIcon);
            ImageView imageView = this.mHeaderIcon;
            int i2 = this.largeIcon != null ? 0 : 8;
            imageView.setVisibility(i2);
        }
        if (this.mHeaderTitleView != null) {
            this.mHeaderTitleView.setText(this.largeTitle);
            textView = this.mHeaderTitleView;
            int i3 = TextUtils.isEmpty(this.largeTitle) ? 8 : 0;
            textView.setVisibility(i3);
        }
        if (!(this.mHeaderSubtitleView == null || TextUtils.isEmpty(this.mHeaderSubtitle))) {
            // A SpannableStringBuilder subtitle may hold clickable spans, and LinkMovementMethod
            // makes them respond to taps.
            if (this.mHeaderSubtitle instanceof SpannableStringBuilder) {
                this.mHeaderSubtitleView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            this.mHeaderSubtitleView.setText(this.mHeaderSubtitle);
            textView = this.mHeaderSubtitleView;
            int i4 = TextUtils.isEmpty(this.mHeaderSubtitle) ? 8 : 0;
            textView.setVisibility(i4);
        }
        if (!(this.mHeaderViewForDetail == null || TextUtils.isEmpty(this.mDetailHeader))) {
            this.mHeaderViewForDetail.setText(this.mDetailHeader);
            textView = this.mHeaderViewForDetail;
            int i5 = TextUtils.isEmpty(this.mDetailHeader) ? 8 : 0;
            textView.setVisibility(i5);
        }
        // The footer view shows mHeaderTitle, which setTabsData sets, not largeTitle.
        if (!(this.mFooter == null || TextUtils.isEmpty(this.mHeaderTitle))) {
            this.mFooter.setText(this.mHeaderTitle);
            TextView textView2 = this.mFooter;
            if (!TextUtils.isEmpty(this.mHeaderTitle)) {
                i = 0;
            }
            textView2.setVisibility(i);
        }
    }

    /**
     * Applies the sensor switch state to the privacy list and the tabs. Nothing changes while the
     * search result category is visible.
     */
    private void updatePrivacyCategory(boolean isEnabled) {
        if (this.resultCategory == null || !this.resultCategory.isVisible()) {
            COUIPreferenceCategory privacyCategory = (COUIPreferenceCategory) findPreference("privacy_category");
            if (privacyCategory != null) {
                privacyCategory.setVisible(isEnabled);
                // When the list has no entries yet, the switch state also controls the loading row
                // and the root's visibility through setLoadingState. Enabling it on an empty list
                // shows the loading row.
                if (privacyCategory.getPreferenceCount() == 0) {
                    setLoadingState(isEnabled);
                }
            }
            // The tab chips are shown only while the switch is on.
            setTabsEnabled(isEnabled);
        }
    }

    /**
     * Nothing happens until the inline row is bound, its chip group is stored and titles are set.
     * The tabs binding calls this again later, so the calling order doesn't matter. Example:
     * titles {10:"A", 20:"B"} give chip 0 "A" and chip 1 "B", and tapping "B" calls
     * selectTabsAndToTop(1).
     */
    private void buildChips() {
        if (this.tabsScrollView != null && this.mTabChipsViewGroup != null && this.itemPkgNameMapIndexTitleArray != null) {
            this.mTabChipsViewGroup.removeAllViews();
            this.mTabChipViews.clear();
            for (int i = 0; i < this.itemPkgNameMapIndexTitleArray.size(); i++) {
                // The chip is inflated with attachToRoot false so it gets the group's layout
                // params but is added only after it is set up.
                COUIChip chip = (COUIChip) LayoutInflater.from(getContext()).inflate(R.layout.rs_chip, this.mTabChipsViewGroup, false);
                String title = this.itemPkgNameMapIndexTitleArray.valueAt(i);
                int index = i;
                this.mTabChipViews.put(index, chip);
                chip.setText(title);
                // A final copy of the loop index is captured, so each listener reports its own
                // position.
                final int finalI = index;
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsWithLargeHeader.this.selectTabsAndToTop(finalI, v);
                    }
                });
                applyChipStyle(chip);
                // The first chip starts checked, matching the floating row, where chip_all is
                // checked at setup.
                if (i == 0) {
                    chip.setChecked(true);
                }
                this.mTabChipsViewGroup.addView(chip);
            }
        }
    }

    /**
     * Fills the fixed floating chips by position. It runs only after setupFloatingTabs has found
     * all five chips and titles exist. Example: with four titles, ThreeChip becomes visible with
     * title 3 and FourChip stays gone; FourChip shows only when there are exactly five.
     */
    private void updateTabChips() {
        if (this.itemPkgNameMapIndexTitleArray != null && this.FourChip != null && this.ThreeChip != null && this.TwoChip != null && this.OneChip != null && this.mOneChip != null) {
            int i;
            COUIChip cOUIChip = this.ThreeChip;
            if (this.itemPkgNameMapIndexTitleArray.size() >= 4) {
                i = 0;
            } else {
                i = 8;
            }
            cOUIChip.setVisibility(i);
            cOUIChip = this.FourChip;
            if (this.itemPkgNameMapIndexTitleArray.size() == 5) {
                i = 0;
            } else {
                i = 8;
            }
            cOUIChip.setVisibility(i);
            this.mOneChip.setText((CharSequence) this.itemPkgNameMapIndexTitleArray.valueAt(0));
            applyChipStyle(this.mOneChip);
            this.OneChip.setText((CharSequence) this.itemPkgNameMapIndexTitleArray.valueAt(1));
            applyChipStyle(this.OneChip);
            this.TwoChip.setText((CharSequence) this.itemPkgNameMapIndexTitleArray.valueAt(2));
            applyChipStyle(this.TwoChip);
            if (this.itemPkgNameMapIndexTitleArray.size() >= 4) {
                this.ThreeChip.setText((CharSequence) this.itemPkgNameMapIndexTitleArray.valueAt(3));
                applyChipStyle(this.ThreeChip);
            }
            if (this.itemPkgNameMapIndexTitleArray.size() == 5) {
                this.FourChip.setText((CharSequence) this.itemPkgNameMapIndexTitleArray.valueAt(4));
                applyChipStyle(this.FourChip);
            }
        }
    }

    /**
     * Static accessors below let the nested preference classes read and set this fragment's
     * private view references and flags.
     */
    static boolean isTabsFitWidth(SettingsWithLargeHeader x0) {
        return x0.mIsTabsFitWidthView;
    }

    static boolean isScrollViewFitsWidth(SettingsWithLargeHeader x0) {
        return x0.mIsTabsScrollViewFitsWidth;
    }

    static View getSensorSwitchView(SettingsWithLargeHeader x0) {
        return x0.viewSensorSwitch;
    }

    static void setTabChipGroup(SettingsWithLargeHeader x0, ChipGroup x1) {
        x0.mTabChipsViewGroup = x1;
    }

    static void setHeaderDetailView(SettingsWithLargeHeader x0, TextView x1) {
        x0.mHeaderViewForDetail = x1;
    }

    static void setHeaderImage(SettingsWithLargeHeader x0, ImageView x1) {
        x0.mHeaderIcon = x1;
    }

    static void setHeaderSubtitleView(SettingsWithLargeHeader x0, TextView x1) {
        x0.mHeaderSubtitleView = x1;
    }

    static void setHeaderTitleView(SettingsWithLargeHeader x0, TextView x1) {
        x0.mHeaderTitleView = x1;
    }

    static void setTabsFitWidth(SettingsWithLargeHeader x0, boolean x1) {
        x0.mIsTabsFitWidthView = x1;
    }

    static void setScrollViewFitsWidth(SettingsWithLargeHeader x0, boolean x1) {
        x0.mIsTabsScrollViewFitsWidth = x1;
    }

    static void setSensorSwitchView(SettingsWithLargeHeader x0, View x1) {
        x0.viewSensorSwitch = x1;
    }

    static void setFooterView(SettingsWithLargeHeader x0, TextView x1) {
        x0.mFooter = x1;
    }

    /**
     * Lets the header preference refresh the views right after handing them over.
     */
    static void refreshHeaderViews(SettingsWithLargeHeader x0) {
        x0.updateHeaderViews();
    }

    /**
     * Lets the tabs preference fill a newly bound chip group.
     */
    static void rebuildChips(SettingsWithLargeHeader x0) {
        x0.buildChips();
    }

    /**
     * Null chips are skipped. Every chip built or retitled here has its text scaled through
     * FontScaleCalculator.
     */
    private void applyChipStyle(COUIChip chip) {
        if (chip != null) {
            FontScaleCalculator.applyScale(chip, 4);
        }
    }

    /**
     * Posting runs the setup after the current layout pass, when the root view's window position
     * and measured height are known. Without a root view nothing is scheduled.
     */
    private void postFloatingScrollSetup() {
        if (this.rootView != null) {
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    SettingsWithLargeHeader.this.setupFloatingTabs();
                }
            });
        }
    }

    // Builds the floating copy of the tabs that is pinned below the root view while the inline tabs are scrolled away.
    private void setupFloatingTabs() {
        // The posted task can run after the fragment is detached, and requireContext would then
        // throw.
        if (!isAdded()) {
            return;
        }
        int[] viewLocation = ScreenUtils.getWindowLocation(this.rootView);
        // Pin line = root top + root height. Example: a root at window Y 200 with height 150 gives
        // 350.
        this.scrollViewPosY = viewLocation[1] + this.rootView.getMeasuredHeight();
        this.scrollViewSave = (COUIHorizontalScrollView) LayoutInflater.from(requireContext()).inflate(R.layout.horizontal_chip_scrollview, this.rootView, false);
        this.scrollViewSave.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the inline row's horizontal offset is copied
                // only on the first layout. The floating copy then opens at the same scroll
                // position.
                SettingsWithLargeHeader.this.scrollViewSave.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (SettingsWithLargeHeader.this.tabsScrollView != null) {
                    SettingsWithLargeHeader.this.scrollViewSave.setScrollX(SettingsWithLargeHeader.this.tabsScrollView.getScrollX());
                }
            }
        });
        this.scrollViewSave.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses the same fit test as the inline row: first child width against width minus
                // horizontal padding.
                SettingsWithLargeHeader.this.mIsTabsScrollViewFitsWidth = SettingsWithLargeHeader.this.scrollViewSave.getChildAt(0).getWidth() <= (SettingsWithLargeHeader.this.scrollViewSave.getWidth() - SettingsWithLargeHeader.this.scrollViewSave.getPaddingLeft()) - SettingsWithLargeHeader.this.scrollViewSave.getPaddingRight();
            }
        });
        this.scrollViewSave.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return SettingsWithLargeHeader.isScrollViewFitsWidth(SettingsWithLargeHeader.this);
            }
        });
        View chipParent = this.scrollViewSave.findViewById(R.id.chipContainer);
        // The chip container's top padding becomes horizontalPadding and its bottom padding grows
        // by verticalPadding. Start and end padding stay the same.
        chipParent.setPadding(chipParent.getPaddingStart(), horizontalPadding, chipParent.getPaddingEnd(), chipParent.getPaddingBottom() + verticalPadding);
        this.mOneChip = (COUIChip) this.scrollViewSave.findViewById(R.id.chip_all);
        this.OneChip = (COUIChip) this.scrollViewSave.findViewById(R.id.chip_one);
        this.TwoChip = (COUIChip) this.scrollViewSave.findViewById(R.id.chip_two);
        this.ThreeChip = (COUIChip) this.scrollViewSave.findViewById(R.id.chip_three);
        this.FourChip = (COUIChip) this.scrollViewSave.findViewById(R.id.chip_four);
        this.mOneChip.setChecked(true);
        // Titles set before the floating chips existed reach them here.
        updateTabChips();
        // Each floating chip selects its fixed position, takes the floating row out of the root
        // and scrolls the list to the top, like a tap on the inline chip at the same position.
        this.mOneChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsWithLargeHeader.this.allSelect(0);
                SettingsWithLargeHeader.this.attachFloatingScrollView(false);
                SettingsWithLargeHeader.this.getListView().smoothScrollToPosition(0);
            }
        });
        this.OneChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsWithLargeHeader.this.allSelect(1);
                SettingsWithLargeHeader.this.attachFloatingScrollView(false);
                SettingsWithLargeHeader.this.getListView().smoothScrollToPosition(0);
            }
        });
        this.TwoChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsWithLargeHeader.this.allSelect(2);
                SettingsWithLargeHeader.this.attachFloatingScrollView(false);
                SettingsWithLargeHeader.this.getListView().smoothScrollToPosition(0);
            }
        });
        this.ThreeChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsWithLargeHeader.this.allSelect(3);
                SettingsWithLargeHeader.this.attachFloatingScrollView(false);
                SettingsWithLargeHeader.this.getListView().smoothScrollToPosition(0);
            }
        });
        this.FourChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsWithLargeHeader.this.allSelect(4);
                SettingsWithLargeHeader.this.attachFloatingScrollView(false);
                SettingsWithLargeHeader.this.getListView().smoothScrollToPosition(0);
            }
        });
    }

    /**
     * A switch preference reports a Boolean. Returning true lets the preference store the new
     * checked state after the hook runs.
     */
    private boolean onSensorSwitchChanged(Preference preference, Object newValue) {
        onSensorStateChanged(((Boolean) newValue).booleanValue());
        return true;
    }

    /**
     * The header children are added before super receives the screen, so they are in place when
     * the list adapter is built. They are added in this order: header, no-sensor placeholder,
     * hidden sensor switch, tabs. The loading row is only created here, and setLoadingState adds
     * or removes it.
     */
    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        this.mLargeHeaderCategory = (COUIPreferenceCategory) preferenceScreen.findPreference("large_header");
        if (this.mLargeHeaderCategory != null) {
            Context themedContext = getContext();
            this.mLargeHeaderCategory.addPreference(new PermissionLargeHeaderPreference(themedContext, this));
            this.noSensorPrivacyPreference = new COUIPreference(context);
            this.noSensorPrivacyPreference.setLayoutResource(R.layout.no_app_zone);
            this.noSensorPrivacyPreference.setSelectable(false);
            this.mLargeHeaderCategory.addPreference(this.noSensorPrivacyPreference);
            this.sensorSwitchPreference = new SensorSwitchPreference(context, this);
            this.sensorSwitchPreference.setVisible(false);
            // The switch state is not saved to SharedPreferences. updateSensorSwitch sets it from
            // the permission state.
            this.sensorSwitchPreference.setPersistent(false);
            this.sensorSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return SettingsWithLargeHeader.this.onSensorSwitchChanged(preference, newValue);
                }
            });
            this.mLargeHeaderCategory.addPreference(this.sensorSwitchPreference);
            this.permissionTabsPreference = new PermissionTabsPreference(getContext(), this);
            this.mLargeHeaderCategory.addPreference(this.permissionTabsPreference);
            loadingPreference = new LoadingPreference(getContext());
        }
        super.setPreferenceScreen(preferenceScreen);
    }

    public void onSensorStateChanged(boolean isChecked) {
    }

    /**
     * Checks the chip at index in both rows and unchecks the rest. onChipSelected fires once, and
     * only when an inline chip exists at that index. The five floating chips are dereferenced
     * without null checks, so setupFloatingTabs must have run. Example: index 2 checks inline chip
     * 2 and TwoChip, then calls onChipSelected(2).
     */
    public void allSelect(int index) {
        attachFloatingScrollView(false);
        for (int i = 0; i < this.mTabChipViews.size(); i++) {
            COUIChip chip = this.mTabChipViews.get(i);
            if (chip != null) {
                if (i == index) {
                    chip.setChecked(true);
                    onChipSelected(index);
                } else {
                    chip.setChecked(false);
                }
            }
        }
        this.mOneChip.setChecked(index == 0);
        this.OneChip.setChecked(index == 1);
        this.TwoChip.setChecked(index == 2);
        this.ThreeChip.setChecked(index == 3);
        this.FourChip.setChecked(index == 4);
    }

    public void onChipSelected(int index) {
    }

    /**
     * Shows or hides the bound header view, the whole header category and the floating row
     * together; 8 is View.GONE.
     */
    protected void setHeaderVisible(boolean isVisible) {
        int i = 8;
        int i2 = isVisible ? 0 : 8;
        if (this.privacyHeaderView != null) {
            this.privacyHeaderView.setVisibility(i2);
        }
        if (this.mLargeHeaderCategory != null) {
            this.mLargeHeaderCategory.setVisible(isVisible);
        }
        if (this.scrollViewSave != null) {
            View view = this.scrollViewSave;
            if (isVisible) {
                i = 0;
            }
            view.setVisibility(i);
        }
    }

    /**
     * The findPreference check means the loading row is added only when absent and removed only
     * when present, so repeated calls change nothing. Root visibility is set to the opposite of
     * isLoading on every call, even without a header category.
     */
    public void setLoadingState(boolean isLoading) {
        if (this.mLargeHeaderCategory != null) {
            LoadingPreference priorLoadingPreference = (LoadingPreference) this.mLargeHeaderCategory.findPreference(PERMISSION_LOADING_TAG);
            if (priorLoadingPreference != null && !isLoading) {
                this.mLargeHeaderCategory.removePreference(loadingPreference);
            } else if (priorLoadingPreference == null && isLoading) {
                this.mLargeHeaderCategory.addPreference(loadingPreference);
            }
        }
        setRootVisible(!isLoading);
    }

    /**
     * The floating row is inserted just before the root's last child, so while attached it is the
     * second-to-last child, and that is what is tested. Example: children [A, B, C] give lastView
     * B; inserting at index 2 gives [A, B, S, C], and the next call sees S. fling(0) stops any
     * running fling before the scroll offset is handed from one row to the other. A real attach or
     * detach needs both rows to exist.
     */
    public void attachFloatingScrollView(boolean attachScrollView) {
        if (this.rootView != null) {
            View lastView = this.rootView.getChildAt(this.rootView.getChildCount() - 2);
            if (attachScrollView) {
                if (lastView != this.scrollViewSave) {
                    this.scrollViewSave.fling(0);
                    this.scrollViewSave.setScrollX(this.tabsScrollView.getScrollX());
                    this.rootView.addView(this.scrollViewSave, this.rootView.getChildCount() - 1);
                }
            } else if (lastView == this.scrollViewSave) {
                this.tabsScrollView.fling(0);
                this.tabsScrollView.setScrollX(this.scrollViewSave.getScrollX());
                this.rootView.removeView(this.scrollViewSave);
            }
        }
    }

    /**
     * Values are cached before refreshing, so a header or tabs bound later still get them. A null
     * map hides the tabs preference.
     */
    public void setHeaderData(ArrayMap<Integer, String> isItemPkgNameMap, Drawable largeIcon, String largeTitle, CharSequence headerSubtitle) {
        this.itemPkgNameMapIndexTitleArray = isItemPkgNameMap;
        this.largeTitle = largeTitle;
        this.mHeaderSubtitle = headerSubtitle;
        this.largeIcon = largeIcon;
        updateHeaderViews();
        buildChips();
        setTabsEnabled(isItemPkgNameMap != null);
        updateTabChips();
    }

    /**
     * A null state shows the placeholder, hides the switch and leaves the privacy list alone.
     * Otherwise summary and title come from PermissionIntentUtils for the package. The global
     * "stealth_security_mode" setting matters only when the stealth alert slider feature flag is
     * on: a value of 1 forces the switch off and disabled with the secondary title.
     */
    public void updateSensorSwitch(PermissionsState permState) {
        if (permState == null) {
            this.sensorSwitchPreference.setVisible(false);
            this.noSensorPrivacyPreference.setVisible(true);
            return;
        }
        boolean isChecked;
        String packageName = permState.getPackageName();
        boolean isPackagePermissionAllowed = permState.isGranted();
        this.sensorSwitchPreference.setVisible(true);
        this.noSensorPrivacyPreference.setVisible(false);
        int switchSummary = PermissionIntentUtils.getExtraResId(packageName);
        boolean isSlider = Settings.Global.getInt(this.context.getContentResolver(), "stealth_security_mode", 0) == 1;
        this.sensorSwitchPreference.setSummary(switchSummary);
        if (FeatureFlags.isStealthAlertSlider()) {
            if (isSlider) {
                this.sensorSwitchPreference.setTitle(PermissionIntentUtils.getSecondaryResId(packageName));
                this.sensorSwitchPreference.setChecked(false);
                this.sensorSwitchPreference.setEnabled(false);
            } else {
                this.sensorSwitchPreference.setTitle(PermissionIntentUtils.getPrimaryResId(packageName));
                this.sensorSwitchPreference.setChecked(isPackagePermissionAllowed);
                this.sensorSwitchPreference.setEnabled(true);
            }
        } else {
            this.sensorSwitchPreference.setTitle(PermissionIntentUtils.getPrimaryResId(packageName));
            this.sensorSwitchPreference.setChecked(isPackagePermissionAllowed);
            // Without the feature flag, the enabled state of the switch is left to
            // PackageInfoUtils for this package.
            PackageInfoUtils.configureSwitch(this.sensorSwitchPreference, packageName);
        }
        if (this.sensorSwitchPreference.isChecked()) {
            isChecked = true;
        } else {
            isChecked = false;
        }
        // The final checked state, not the raw grant, drives the privacy list. In the stealth case
        // it is false, which hides the list and the tabs.
        updatePrivacyCategory(isChecked);
    }

    /**
     * The footer text is stored in mHeaderTitle. The rest follows the same refresh sequence as
     * setHeaderData.
     */
    public void setTabsData(ArrayMap<Integer, String> isItemPkgNameMap, String footer) {
        this.itemPkgNameMapIndexTitleArray = isItemPkgNameMap;
        this.mHeaderTitle = footer;
        updateHeaderViews();
        buildChips();
        setTabsEnabled(isItemPkgNameMap != null);
        updateTabChips();
    }

    /**
     * Only changes the tabs preference's visibility. The floating row is handled by the scroll and
     * configuration checks.
     */
    public void setTabsEnabled(boolean isEnabled) {
        if (this.permissionTabsPreference != null) {
            this.permissionTabsPreference.setVisible(isEnabled);
        }
    }

    /**
     * Schedules the floating row setup once the view hierarchy exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postFloatingScrollSetup();
    }

    /**
     * Waits for the first layout after the change, through a listener that removes itself, and
     * then re-evaluates whether the floating row should be attached.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        final View view = getView();
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Nothing is done until both rows exist and the tabs preference is visible.
                    if (SettingsWithLargeHeader.this.scrollViewSave == null || SettingsWithLargeHeader.this.tabsScrollView == null) {
                        return;
                    }
                    if (SettingsWithLargeHeader.this.permissionTabsPreference == null || !SettingsWithLargeHeader.this.permissionTabsPreference.isVisible()) {
                        return;
                    }
                    // Keep the last overflow state until the pin position has been measured.
                    if (SettingsWithLargeHeader.this.scrollViewPosY != -1) {
                        SettingsWithLargeHeader.this.scrollViewPosY = ScreenUtils.getWindowLocation(SettingsWithLargeHeader.this.rootView)[1] + SettingsWithLargeHeader.this.rootView.getMeasuredHeight();
                        SettingsWithLargeHeader.this.overflow = ScreenUtils.getWindowLocation(SettingsWithLargeHeader.this.tabsScrollView)[1] - SettingsWithLargeHeader.this.scrollViewPosY < 0;
                    }
                    SettingsWithLargeHeader.this.attachFloatingScrollView(SettingsWithLargeHeader.this.overflow);
                }
            });
        }
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView mRecyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // 45 dp of top padding. Example: density 2.75 gives 123.75, cast to 123 px.
        mRecyclerView.setPadding(0, (int) (getResources().getDisplayMetrics().density * 45.0f), 0, 0);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll check is skipped until both rows exist and the tabs are visible.
                if (SettingsWithLargeHeader.this.scrollViewSave == null || SettingsWithLargeHeader.this.tabsScrollView == null) {
                    return;
                }
                if (SettingsWithLargeHeader.this.permissionTabsPreference == null || !SettingsWithLargeHeader.this.permissionTabsPreference.isVisible()) {
                    return;
                }
                // Keep the last overflow state until the pin position has been measured.
                if (SettingsWithLargeHeader.this.scrollViewPosY != -1) {
                    // Only the inline row's position is measured again. The pin line from the last
                    // measurement is reused.
                    SettingsWithLargeHeader.this.overflow = ScreenUtils.getWindowLocation(SettingsWithLargeHeader.this.tabsScrollView)[1] - SettingsWithLargeHeader.this.scrollViewPosY < 0;
                }
                // Runs on every scroll event. attachFloatingScrollView does nothing when the row
                // is already in the requested state.
                SettingsWithLargeHeader.this.attachFloatingScrollView(SettingsWithLargeHeader.this.overflow);
            }
        });
        return mRecyclerView;
    }
}
