/*
 * A preference fragment that adds a filterable search mode over an app list. setupSearchMenu takes
 * the search bar from the menu and builds the mask animators, and setSearchListener attaches a
 * text watcher that filters allItems by label and reports to a SearchListener. Typing fades the
 * mask out and shows either the matches or an empty-state picture; clearing the text fades the
 * mask back in. onViewCreated must run first, initViews before setupSearchMenu, and
 * setSearchListener after setupSearchMenu; the query and active flag survive recreation through
 * onSaveInstanceState and restoreSearchState.
 */
package app.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.NonNull;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BaseInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.grid.COUIPercentWidthRecyclerView;
import com.coui.appcompat.preference.g_2;
import com.coui.appcompat.searchview.COUISearchBar;
import com.coui.appcompat.tablayout.COUITabLayout;
import com.coui.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.oplus.anim.EffectiveAnimationView;
import com.oplus.util.OplusLog;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.privacyprotect.widget.SearchResultCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.util.ScreenUtils;
import app.util.SearchLayoutHelper;

import model.AppEntry;

import app.anim.SmoothInterpolator;

import app.view.PaddingController;

import indexbar.AppListController;

public class SearchPreferenceFragment extends g_2 implements View.OnClickListener
{
	protected RecyclerView recyclerView;
	protected COUISearchBar searchBar;
	/**
	 * Set by startEnterAnimation and cleared by exitSearch; requestExit does nothing while it is
	 * false, and restoreSearchState reloads it from the saved state.
	 */
	protected boolean searchActive = false;
	/**
	 * While true, onTextChanged treats any text as empty and skips filtering; only
	 * resetSearchState clears it, and only when neither fade is running.
	 */
	protected boolean exiting = false; //搜索退出标志
	/**
	 * Animates the mask container's top offset through PaddingController's setPadding. exitSearch
	 * uses it directly, so initAnimators must have run with a mask container before search can be
	 * exited.
	 */
	private ObjectAnimator paddingAnimator = null;
	protected ObjectAnimator fadeInAnimator = null;
	protected ObjectAnimator fadeOutAnimator = null;
	protected FrameLayout maskContainer = null;
	protected SearchResultCategory resultCategory = null;
	protected View maskView = null;
	protected BaseInterpolator fadeInInterpolator = null;
	protected BaseInterpolator fadeOutInterpolator = null;
	/**
	 * The unfiltered list each keystroke streams over; a copy-on-write list lets the stream
	 * iterate a snapshot even if the list is replaced meanwhile.
	 */
	protected List<AppEntry> allItems = new CopyOnWriteArrayList<>();
	/**
	 * Null until setSearchListener runs, then replaced by a new list for every non-empty query and
	 * handed to the listener by showResults.
	 */
	private List<AppEntry> filteredItems = null;
	protected RelativeLayout resultContainer = null;
	protected RelativeLayout emptyContainer = null;
	protected EffectiveAnimationView emptyImage = null;
	protected SearchLayoutHelper searchLayoutHelper = null;
	private SearchListener resultListener = null;
	protected COUITabLayout tabLayout = null;
	/**
	 * One-shot guard: the first setSearchListener call sets it false, so every later call returns
	 * at once.
	 */
	private Boolean needsInit = Boolean.TRUE;
	protected AppListController appListController;
	protected View noResultView = null;
	protected MenuItem searchMenuItem = null;
	protected AppBarLayout appBarLayout;
	protected List<AppEntry> searchItems = new ArrayList<>();
	protected ViewGroup rootView;
	/** The rows the index bar lists; filled by the subclass with its list. */
	protected ArrayList<AppEntry> indexItems = new ArrayList<>();
	/** The view whose top the index bar is placed below. */
	protected View indexAnchorView;
	protected boolean indexBarEnabled = true;

	public interface SearchListener
	{
		/**
		 * Receives the entries whose label contains the query, ignoring case.
		 */
		void onResults(List<AppEntry> filteredItems);

		/**
		 * True when no query is shown (text empty or search closed without a visible mask); false
		 * while matches or the empty state are shown.
		 */
		void onSearchModeChanged(boolean idle);
	}

	//enter search layout
	private void startEnterAnimation()
	{
		searchActive = true;
		int height;
		if (this.findToolbar().getHeight() != 0)
		{
			height = this.findToolbar().getHeight();
		}
		else
		{
			height = this.getContext().getResources().getDimensionPixelOffset(R.dimen.sesl_action_bar_height_with_padding);
		}

		(new PaddingController(this.maskContainer)).setPadding(height);

		if (this.fadeInAnimator != null && this.searchBar != null && this.searchBar.getSearchEditText().getText().length() == 0)
		{
			this.fadeInAnimator.start();
		}
	}

	//setup search bar
	private void setupSearchBar(@NonNull MenuItem menuItem)
	{
		searchBar.setSearchAnimateType(0);
		searchBar.getSearchEditText().setHint(R.string.search_hint);
		// Routes through requestExit, so a tap while either fade is running is dropped.
		searchBar.getFunctionalButton().setOnClickListener(this::onFunctionalButtonClick);
		searchBar.l1(findToolbar(), 0x30, menuItem);
	}

	//on cancel button clicked, exit search
	private void onFunctionalButtonClick(View view)
	{
		requestExit();
	}

	private void setSearchText(String query)
	{
		this.searchBar.getSearchEditText().setText(query);
		// Puts the caret after the last character. Setting the text fires the text watcher, which
		// runs the filter.
		this.searchBar.getSearchEditText().setSelection(query.length());
	}

	private void openSearchWithQuery(String query)
	{
		// Expands the search item through its menu action; the text is set 300 ms later instead of
		// at once.
		this.findToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
		if (this.searchBar != null)
		{
			this.searchBar.postDelayed(() -> setSearchText(query), 300L);
		}
	}

	protected void exitSearch()
	{
		// Cleared first, so requestExit will not enter again while the exit runs.
		this.searchActive = false;
		if (this.searchBar == null)
		{
			return;
		}

		if (this.appListController != null)
		{
			this.appListController.setListEnabled(true);
		}

		this.searchBar.t0();
		this.searchBar.getHintAnimationLayout().v();
		// Set before the delayed clear, so text events during the exit skip filtering until
		// resetSearchState clears the flag.
		this.exiting = true;
		// After 200 ms the query is emptied, which fires the watcher's empty-text branch, and the
		// no-result text is hidden.
		this.searchBar.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (searchBar.getSearchEditText() != null)
				{
					searchBar.getSearchEditText().setText(null);
				}

				if (noResultView != null && noResultView.getVisibility() != View.GONE)
				{
					noResultView.setVisibility(View.GONE);
				}
			}
		}, 200L);
		// Animates from the current top padding back to the toolbar height over 250 ms.
		this.paddingAnimator.setIntValues(this.maskContainer.getPaddingTop(), this.findToolbar().getHeight());
		this.paddingAnimator.start();
		// A visible mask hides itself through the fade-out end listener.
		// Otherwise the result views are hidden directly, and the listener is told search is idle.
		if (this.maskView != null && this.maskView.getVisibility() == View.VISIBLE)
		{
			this.fadeOutAnimator.start();
		}
		else if (this.maskView != null && this.resultContainer != null)
		{
			this.resultContainer.setVisibility(View.GONE);
			this.maskView.setVisibility(View.GONE);
			this.maskView.setAlpha(0);
			this.resultCategory.setVisible(false);
			if (this.resultListener != null)
			{
				this.resultListener.onSearchModeChanged(true);
			}
		}
	}

	/**
	 * Locks the list for search, even when no search bar exists. Enter animation and the exiting
	 * reset happen only when both fades exist and are idle; otherwise exiting keeps its value.
	 */
	public void resetSearchState()
	{
		if (this.appListController != null)
		{
			this.appListController.setListEnabled(false);
		}

		if (this.searchBar == null)
		{
			return;
		}

		if (this.fadeInAnimator != null && !this.fadeInAnimator.isRunning() && this.fadeOutAnimator != null && !this.fadeOutAnimator.isRunning())
		{
			this.searchBar.o1();
			this.startEnterAnimation();
			this.exiting = false;
		}
	}

	public boolean isSearchActive()
	{
		return this.searchActive;
	}

	/**
	 * Looks in appBarLayout first, then in rootView. Both are set in onViewCreated, and callers
	 * call getHeight on the result, so this needs a view with id toolbar to exist.
	 */
	protected COUIToolbar findToolbar()
	{
		COUIToolbar toolbar = this.appBarLayout != null ? this.appBarLayout.findViewById(R.id.toolbar) : null;
		if (toolbar == null && this.rootView != null)
		{
			toolbar = this.rootView.findViewById(R.id.toolbar);
		}

		return toolbar;
	}

	//functional methods
	protected void initAnimators()
	{
		// Without a mask container all three animators stay null, and then requestExit and
		// resetSearchState never act.
		if (this.maskContainer == null)
		{
			return;
		}
		this.initInterpolators();
		this.paddingAnimator = new ObjectAnimator();
		// ObjectAnimator resolves the property name "padding" to setPadding(int) on the target;
		// the int range is given later by exitSearch.
		this.paddingAnimator.setPropertyName("padding");
		this.paddingAnimator.setTarget(new PaddingController(this.maskContainer));
		this.paddingAnimator.setInterpolator(this.fadeOutInterpolator);
		this.paddingAnimator.setDuration(250L);
		this.fadeInAnimator = ObjectAnimator.ofFloat(this.maskView, "alpha", new float[]{0.0f, 1.0f});
		this.fadeInAnimator.setDuration(250L);
		this.fadeInAnimator.setInterpolator(this.fadeInInterpolator);
		this.fadeInAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				// The fade-out end listener leaves both views GONE, so they must be shown again
				// here or the alpha change would not be visible.
				maskContainer.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.VISIBLE);
			}
		});
		this.fadeOutAnimator = ObjectAnimator.ofFloat(this.maskView, "alpha", new float[]{1.0f, 0.0f});
		this.fadeOutAnimator.setDuration(250L);
		this.fadeOutAnimator.setInterpolator(this.fadeOutInterpolator);
		this.fadeOutAnimator.addListener(new Animator.AnimatorListener()
		{
			public void onAnimationCancel(@NonNull Animator animation)
			{
			}

			public void onAnimationEnd(@NonNull Animator animation)
			{
				// GONE removes the mask from layout, so it stops taking clicks after fading.
				maskContainer.setVisibility(View.GONE);
				maskView.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(@NonNull Animator animation)
			{
			}

			public void onAnimationStart(@NonNull Animator animation)
			{
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		// Hides the view with id appbar_layout inside the fragment's own view, distinct from the
		// activity's appbar used by findToolbar, and turns off force-dark for that view.
		View root = super.onCreateView(layoutInflater, viewGroup, bundle);
		if (root != null)
		{
			AppBarLayout appbar = root.findViewById(R.id.appbar_layout);
			if (appbar != null)
			{
				appbar.setVisibility(View.GONE);
			}

			root.setForceDarkAllowed(false);
		}

		return root;
	}

	protected void initInterpolators()
	{
		this.fadeInInterpolator = new SmoothInterpolator();
		this.fadeOutInterpolator = new SmoothInterpolator();
	}

	/**
	 * Looks up the mask views in rootView and the result views in the activity. The first missing
	 * result container, empty container or empty image ends the method, leaving noResultView and
	 * searchLayoutHelper null; the text watcher then logs and ignores every keystroke.
	 */
	protected void initViews()
	{
		this.maskContainer = this.rootView.findViewById(R.id.mask_container);
		this.tabLayout = getActivity().findViewById(R.id.tabs);
		if (this.maskContainer != null)
		{
			this.maskView = this.maskContainer.findViewById(R.id.mask_view);
		}
		if (this.maskView != null)
		{
			this.maskView.setOnClickListener(this);
		}

		int height;
		if (this.maskContainer != null)
		{
			if (this.findToolbar().getHeight() != 0)
			{
				height = this.findToolbar().getHeight();
			}
			else
			{
				height = this.getContext().getResources().getDimensionPixelOffset(R.dimen.sesl_action_bar_height_with_padding);
			}

			(new PaddingController(this.maskContainer)).setPadding(height);
		}

		// The preference with this key must be a SearchResultCategory, or the cast throws.
		this.resultCategory = (SearchResultCategory) this.findPreference("privacy_category_searched");
		if (this.resultCategory != null)
		{
			this.resultCategory.setVisible(false);
		}

		this.resultContainer = (RelativeLayout) getActivity().findViewById(R.id.search_result_container);
		if (this.resultContainer == null)
		{
			OplusLog.e("BasePreferenceFragment", "mResultContainer is null");
			return;
		}
		this.emptyContainer = (RelativeLayout) getActivity().findViewById(R.id.search_empty_container);
		if (this.emptyContainer == null)
		{
			OplusLog.e("BasePreferenceFragment", "mEmptyContainer is null");
			return;
		}

		this.emptyImage = (EffectiveAnimationView) getActivity().findViewById(R.id.search_result_empty_img);
		if (this.emptyImage == null)
		{
			OplusLog.d("BasePreferenceFragment", "mEmptyImg is null");
			return;
		}
		this.noResultView = getActivity().findViewById(R.id.no_result_text);
		int contentStartMargin = this.getResources().getDimensionPixelOffset(R.dimen.search_view_content_start_margin);
		int searchImgTopMarginOffset = this.getResources().getDimensionPixelOffset(R.dimen.empty_view_top_margin);
		this.searchLayoutHelper = new SearchLayoutHelper(contentStartMargin, searchImgTopMarginOffset, this.getActivity());
		this.searchLayoutHelper.init(this.resultContainer, this.emptyContainer, this.emptyImage);
	}

	/**
	 * Finds the search views and takes the list as the index bar's anchor. Subclasses call it
	 * from onViewCreated, once the fragment's view is in the activity.
	 */
	protected void setupListView()
	{
		this.initViews();
		this.indexAnchorView = this.getListView();
	}

	protected boolean hasSearchQuery()
	{
		// True only when a search bar exists and holds at least one character.
		return this.searchBar != null && this.searchBar.getSearchEditText().getText().length() > 0;
	}

	/**
	 * Exits only when both fades exist, neither is running and search is active; for example, a
	 * mask tap during the 250 ms fade-in is dropped, not queued.
	 */
	public void requestExit()
	{
		if (this.fadeInAnimator != null && !this.fadeInAnimator.isRunning())
		{
			if (this.fadeOutAnimator != null && !this.fadeOutAnimator.isRunning())
			{
				if (this.searchActive)
				{
					this.exitSearch();
				}
			}
		}
	}

	/**
	 * The menu must hold an item with id action_search. If its action view is not the search bar
	 * type, searchBar stays null and no animators are built.
	 */
	public void setupSearchMenu(Menu menu)
	{
		this.searchMenuItem = menu.findItem(R.id.action_search);
		if (this.searchMenuItem.getActionView() instanceof COUISearchBar)
		{
			this.searchBar = (COUISearchBar) this.searchMenuItem.getActionView();
			this.setupSearchBar(this.searchMenuItem);
			this.initAnimators();
		}
	}

	public void restoreSearchState(Bundle state)
	{
		// A missing QUERY reads as an empty string.
		String query = state.getString("QUERY", "");
		// "MASK" and "QUERY" must match the keys written in onSaveInstanceState. A missing MASK reads as false.
		boolean wasSearching = state.getBoolean("MASK");
		this.searchActive = wasSearching;
		if (!wasSearching)
		{
			return;
		}
		// Views are looked up again before reopening; opening waits 200 ms here, then
		// openSearchWithQuery waits another 300 ms before setting the text.
		this.initViews();
		this.appBarLayout.postDelayed(() -> openSearchWithQuery(query), 200L);
	}

	/**
	 * Reports a non-idle search and shows the empty containers. The image is made visible and v()
	 * is called only when it was hidden, so consecutive empty results do not repeat that call.
	 */
	protected void showEmptyState()
	{
		this.resultCategory.setVisible(false);
		this.resultListener.onSearchModeChanged(false);
		this.emptyContainer.setVisibility(View.VISIBLE);
		this.resultContainer.setVisibility(View.VISIBLE);
		if (this.emptyImage.getVisibility() != View.VISIBLE)
		{
			this.emptyImage.setVisibility(View.VISIBLE);
			this.emptyImage.v();
		}
	}

	/**
	 * Hides the empty-state views and passes the current matches to the listener. Needs
	 * resultListener, which only setSearchListener sets.
	 */
	protected void showResults()
	{
		this.resultContainer.setVisibility(View.GONE);
		this.emptyContainer.setVisibility(View.GONE);
		this.emptyImage.setVisibility(View.GONE);
		this.resultListener.onResults(this.filteredItems);
		this.resultCategory.setVisible(true);
	}

	/**
	 * The watcher is attached only if searchBar already exists. A call made before setupSearchMenu
	 * still uses up the one-shot flag, so no watcher is ever attached.
	 */
	protected void setSearchListener(SearchListener listener)
	{
		if (!needsInit)
		{
			return;
		}
		this.filteredItems = new CopyOnWriteArrayList<>();
		this.needsInit = false;
		this.resultListener = listener;
		if (this.searchBar != null)
		{
			if (this.searchBar.getSearchEditText() != null)
			{
				this.searchBar.getSearchEditText().addTextChangedListener(new TextWatcher()
				{
					// Case-insensitive substring test on the label, using the default locale's
					// lowercasing; "cam" matches "Camera".
					private static boolean matches(String query, @NonNull AppEntry entry)
					{
						return entry.getLabel().toLowerCase().contains(query.toLowerCase());
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Guards every keystroke: if initViews stopped early or the mask was never
						// found, filtering is skipped.
						if (SearchPreferenceFragment.this.maskView == null || SearchPreferenceFragment.this.resultCategory == null || SearchPreferenceFragment.this.resultContainer == null || SearchPreferenceFragment.this.emptyContainer == null || SearchPreferenceFragment.this.emptyImage == null || SearchPreferenceFragment.this.allItems == null)
						{
							OplusLog.e("BasePreferenceFragment", "[onTextChanged] invalid widget initialize");
							return;
						}
						// Shown on every text change, including an empty one; exitSearch hides it
						// again after its 200 ms delay.
						if (SearchPreferenceFragment.this.noResultView != null && SearchPreferenceFragment.this.noResultView.getVisibility() != View.VISIBLE)
						{
							SearchPreferenceFragment.this.noResultView.setVisibility(View.VISIBLE);
						}
						String keyword = s.toString();
						// With labels Camera, Calendar and Clock, "ca" yields Camera and Calendar
						// and goes to showResults, while "xyz" yields nothing and goes to
						// showEmptyState.
						if (!TextUtils.isEmpty(keyword) && !SearchPreferenceFragment.this.exiting)
						{
							// Clearing empties the list object the listener received on the
							// previous query, since a new list replaces it next.
							SearchPreferenceFragment.this.filteredItems.clear();
							SearchPreferenceFragment.this.filteredItems = SearchPreferenceFragment.this.allItems.stream().filter(app -> matches(keyword, app)).collect(Collectors.toList());
							listener.onSearchModeChanged(false);
							// The mask fades out once typing starts, unless it is already gone or
							// fading.
							if (SearchPreferenceFragment.this.maskContainer.getVisibility() != View.GONE && SearchPreferenceFragment.this.fadeOutAnimator != null && !SearchPreferenceFragment.this.fadeOutAnimator.isRunning())
							{
								SearchPreferenceFragment.this.fadeOutAnimator.start();
							}

							if (SearchPreferenceFragment.this.filteredItems.isEmpty())
							{
								SearchPreferenceFragment.this.showEmptyState();
							}
							else
							{
								SearchPreferenceFragment.this.showResults();
							}
						}
						else
						{
							// Empty text, or any text while exiting, restores the idle view, but
							// only while the search bar is on screen.
							if (SearchPreferenceFragment.this.searchBar != null && SearchPreferenceFragment.this.searchBar.getVisibility() == View.VISIBLE)
							{
								SearchPreferenceFragment.this.fadeInAnimator.start();
								listener.onSearchModeChanged(true);
								SearchPreferenceFragment.this.resultCategory.setVisible(false);
								SearchPreferenceFragment.this.resultContainer.setVisibility(View.GONE);
								SearchPreferenceFragment.this.emptyContainer.setVisibility(View.GONE);
								SearchPreferenceFragment.this.emptyImage.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys are written only while the search bar is visible; otherwise restoreSearchState
		// reads an empty query and false and returns.
		if (this.searchBar != null && this.searchBar.getVisibility() == View.VISIBLE)
		{
			outState.putString("QUERY", this.searchBar.getSearchEditText().getText().toString());
			outState.putBoolean("MASK", this.searchActive);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Takes the root of the whole window, not the fragment's view, so initViews searches the
		// entire window for the mask container.
		this.rootView = (ViewGroup) view.getRootView();
		this.appBarLayout = this.getActivity().findViewById(R.id.appbar);
	}

	@Override
	public void onClick(View view)
	{
		// Only the mask view has this fragment as its click listener, set in initViews.
		if (view.getId() == this.maskView.getId())
		{
			this.requestExit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Dimension resources can differ under the new configuration, so the empty-state layout
		// and the search bar margins are reapplied.
		if (this.searchLayoutHelper != null)
		{
			this.searchLayoutHelper.onConfigChanged(this.rootView, this.emptyContainer, this.emptyImage);
		}

		if (this.searchBar != null)
		{
			this.searchBar.setPaddingRelative(this.getResources().getDimensionPixelOffset(R.dimen.search_view_content_start_margin), 0, this.getResources().getDimensionPixelOffset(R.dimen.search_view_content_end_margin), 0);
			this.searchBar.j1();
		}
	}

	@Override
	public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		// The inflated layout's root must be a percent-width RecyclerView, or the cast throws.
		COUIPercentWidthRecyclerView listView = (COUIPercentWidthRecyclerView) inflater.inflate(R.layout.couiplm_recycler_view, parent, false);
		listView.setDispatchEventWhileScrolling(true);
		listView.setEnablePointerDownAction(false);
		listView.setLayoutManager(onCreateLayoutManager());
		// In split-screen mode the list is flagged with setIsParentChildHierarchy(true).
		if (ScreenUtils.isInSplitScreen(getActivity()))
		{
			listView.setIsParentChildHierarchy(true);
		}
		this.recyclerView = listView;
		return listView;
	}
}
