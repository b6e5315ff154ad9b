/*
 * Shows the user's favorited products and brands, with a filter and a sort chosen from bottom
 * sheets, paged loading on scroll, and an edit mode for deleting selected rows or all rows. Pages
 * come from TomoService.fetchFavorites: page 1 replaces the list and later pages are appended
 * through setupProducts. favoriteProducts keeps the rows across view recreation, so onCreateView
 * copies the old list's rows into it and reuses them instead of fetching again. Changing the
 * filter or sort, or activating the fragment, starts again from page 1. The list view reports
 * taps, selection and edit changes through the listener methods, and add or remove requests come
 * in through setItemFavorited.
 */
package com.obtetix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obtetix.model.Brand;
import com.obtetix.model.Favorites;
import com.obtetix.model.Product;
import com.obtetix.util.CustomFontButton;
import com.obtetix.util.InfiniteScrollListener;
import com.obtetix.util.ListStateRestorer;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.TomoService;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment implements SelectableListViewListener<Favoritable>,TomoMenuListener,FavoriteItemsListener {
	
	/**
	 * Both hold menu titles, which valueForOption turns into request values; the filter title
	 * "All" means no filter and is shown as "Filter".
	 */
	private String currentFilterOption = "All";
	private String currentSortOption = "Recently Added";
	/**
	 * Set to "filter" or "sort" by the show methods just before a sheet opens, so
	 * onSheetMenuOptionSelected knows which option the chosen title belongs to.
	 */
	private String currentMenuOption;

	/**
	 * onCreateView checks whether favoriteItems is null to decide between fetching page 1 and
	 * reusing the rows kept here.
	 */
	private Favorites favoriteProducts = new Favorites();

	private FavoritesListView favoritesListView;
	private View deleteFavoritesLayout;
	private View emptyFavoritesView;
	private CustomFontButton deleteSelectedButton;
	private ListStateRestorer listStateRestorer = new ListStateRestorer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.favorites, container, false);

		emptyFavoritesView = view.findViewById(R.id.empty_favorites_view);
		// A list view left over from an earlier view means the view is being recreated, so every
		// row loaded so far and the last page count are saved before the new list view replaces
		// it.
		if (favoritesListView != null) {
			favoriteProducts.favoriteItems = favoritesListView.getItems();
			favoriteProducts.total_pages = totalPages;
		}

		favoritesListView = view.findViewById(R.id.favorites_list_view);
		favoritesListView.setSelectableListViewListener(this);
		setOnScrollListener(favoritesListView);

		deleteFavoritesLayout = view.findViewById(R.id.delete_favorites_layout);

		// Before any rows exist, show the loader and fetch page 1 as a reload; otherwise rebuild
		// from the kept rows and restore the scroll position saved in onPause.
		if(favoriteProducts.favoriteItems == null) {
			startLoading();
			fetchFavoritesForPage(FIRST_PAGE_TO_LOAD, true);
		} else {
			setupProducts(favoriteProducts, true);
			listStateRestorer.loadState(favoritesListView);
		}

		setupDeleteButtonBehavior(view);
		setupFilters(view);

		setCurrentFilterOptionText(view, currentFilterOption);
		setCurrentSortOptionText(view, currentSortOption);

		return view;
	}

	@Override
	public void activateFragment() {
		super.activateFragment();
		// Every activation fetches page 1 again with the current filter and sort and replaces the
		// rows, so changes made elsewhere appear.
		fetchFavoritesForPage(FIRST_PAGE_TO_LOAD, true);
		forceHideActionBar(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(favoritesListView != null) {
			//save listScrollPosition and reconfigure accordingly
			listStateRestorer.saveState(favoritesListView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private static final int FIRST_PAGE_TO_LOAD = 1;
	/**
	 * Taken from each successful response; loadMore stops once the next page passes it, so before
	 * the first response arrives no extra page is requested.
	 */
	private int totalPages;
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.menu_manage_products, menu);
		
		MenuItem manageItem = menu.findItem(R.id.menu_manage);
		// Manage is hidden while the list is empty and reads CANCEL during editing;
		// onPrepareOptionsMenu repeats this so each invalidateOptionsMenu call refreshes it.
		manageItem.setVisible(favoritesListView.getItems().size() > 0);
		if (favoritesListView.isEditing())
			manageItem.setTitle("CANCEL");
		else
			manageItem.setTitle("MANAGE");

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		MenuItem manageItem = menu.findItem(R.id.menu_manage);
		manageItem.setVisible(favoritesListView.getItems().size() > 0);
		if (favoritesListView.isEditing())
			manageItem.setTitle("CANCEL");
		else
			manageItem.setTitle("MANAGE");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_manage:
				setIsEditing(!favoritesListView.isEditing());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void goToProduct(Product product) {
		if (product == null) {
			return;
		}
		
		MainNavActivity controller = (MainNavActivity) getActivity();
		
		ProductFragment productFragment = new ProductFragment();
		Bundle args = new Bundle();
		args.putSerializable("product", product);
		// The product comes from the favorites list, so its favorited variation is preselected.
		args.putBoolean("favorite_flag", true);
		// Only Product rows are passed on, in list order; brands are left out.
		args.putParcelableArrayList("productList", getProductsFromFavorites(favoritesListView.getItems()));
		productFragment.setArguments(args);
		productFragment.setWeakReference(this);
		controller.pushFragment(productFragment);
	}

	private void forceHideActionBar(boolean shouldHide) {
		try {
			AppCompatActivity activity = (AppCompatActivity)getActivity();
			ActionBar actionBar = activity.getSupportActionBar();
			if(actionBar != null) {
				if(shouldHide) {
					actionBar.hide();
				} else {
					actionBar.show();
				}
			}
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Any failure in the cast or the window calls is logged and swallowed, so this never
			// throws.
			window.setStatusBarColor(0xffffffff);
		} catch (Exception e) {
			TomoExceptionLogger.INSTANCE.logException(e);
		}

	}
	
	private ArrayList<Product> getProductsFromFavorites(List<Favoritable> favorites) {
		ArrayList<Product> products = new ArrayList<Product>();		// only contains products from favorites items for now
		for (Favoritable favorite : favorites) {
			// An exact class match, so subclasses of Product and all Brand rows are skipped.
			if (favorite.getClass() == Product.class)
				products.add((Product) favorite);
		}
		return products;
	}
	
	private void goToBrand(Brand brand) {
		if (brand == null) {
			return;
		}
		
		MainNavActivity controller = (MainNavActivity) getActivity();
		
		BrandFragment brandFragment = new BrandFragment();
		Bundle args = new Bundle();
		args.putParcelable(BrandFragment.BRAND_EXTRA, brand);
		brandFragment.setArguments(args);
		controller.pushFragment(brandFragment);
	}
	
	private void setIsEditing(boolean editing) {
		favoritesListView.setEditing(editing);
		if (favoritesListView.isEditing()) {
			deleteFavoritesLayout.setVisibility(View.VISIBLE);
			setDeleteSelectedCount(favoritesListView.getSelectedItems().size());
		} else {
			// Leaving edit mode drops every selection and redraws the rows so their selected look
			// goes away.
			if (favoritesListView.getSelectedItems().size() > 0) {
				favoritesListView.invalidateViews();
				favoritesListView.getSelectedItems().clear();
			}
			deleteFavoritesLayout.setVisibility(View.GONE);
		}

		getActivity().invalidateOptionsMenu();
	}

	private void fetchFavoritesForPage(int page, final boolean reload) {
		// The titles are mapped on every fetch, so each request uses the options current at that
		// moment.
		String filterString = FavoriteFiltersSheetMenuProvider.Companion.valueForOption(currentFilterOption);
		String sortString = FavoriteSortSheetMenuProvider.Companion.valueForOption(currentSortOption);
		
		TomoService.getInstance().fetchFavorites(filterString, sortString, new Responder<Favorites>(getActivity()) {
			@Override
			public void success(final Favorites object) {
				// The loader is finished before the activity check, so it also stops when the
				// result is dropped.
				finishLoading();
				// A page that arrives after the fragment has left its activity is dropped.
				if (getActivity() == null) return;
				// The model is replaced by this page alone; listUpdated later widens favoriteItems
				// to everything the list holds.
				favoriteProducts = object;
				totalPages = object.total_pages;

				// List changes are posted to the UI thread in case the response arrives on another
				// thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupProducts(object, reload);
					}
				});


			}
			
			@Override
			public void failure(String errorMessage) {
				super.failure(errorMessage);
				finishLoading();
			}
		}, page);
	}
	
	private void reloadFavorites() {
		startLoading();
		fetchFavoritesForPage(FIRST_PAGE_TO_LOAD, true);
	}

	private void setupProducts(Favorites favorites, boolean reload) {
		// A missing page clears the rows on a reload and leaves them as they are when appending.
		if (favorites == null || favorites.favoriteItems == null) {
			if (reload) {
				favoritesListView.clearItems();
			}
			return;
		}
		
		if (reload) {
			favoritesListView.setItems(favorites.favoriteItems);
		} else {
			favoritesListView.loadMoreRows(favorites.favoriteItems);	// append the next page to the list
		}
	}
	
	private void setDeleteSelectedCount(int count) {
		// INVISIBLE keeps the button's space in the layout; a count of 3 shows "DELETE 3 ITEMS".
		if (count == 0) {
			deleteSelectedButton.setVisibility(View.INVISIBLE);
		} else {
			deleteSelectedButton.setVisibility(View.VISIBLE);
			if (count == 1) {
				deleteSelectedButton.setText("DELETE 1 ITEM");
			} else {
				deleteSelectedButton.setText("DELETE " + count + " ITEMS");
			}
		}
	}

	private void setupDeleteButtonBehavior(View view) {
		CustomFontButton deleteAllButton = (CustomFontButton) view.findViewById(R.id.delete_all_button);
		deleteAllButton.setCustomFont(this.getContext(), "fonts/Montserrat-SemiBold.ttf");

		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavoritesDeletionAlert(false);
			}
		});

		deleteSelectedButton = (CustomFontButton) view.findViewById(R.id.delete_selected_button);
		deleteSelectedButton.setCustomFont(this.getContext(), "fonts/Montserrat-SemiBold.ttf");

		deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFavoritesDeletionAlert(true);
			}
		});
	}

	private void setupFilters(View view) {
		final View filterView = view.findViewById(R.id.filters_view);
		filterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterSheetView();
			}
		});

		final View sortView = view.findViewById(R.id.sort_view);
		sortView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSortSheetView();
			}
		});
	}

	private void showFilterSheetView() {
		currentMenuOption = "filter";
		SheetMenuFragment sheet = new SheetMenuFragment();

		Bundle args = new Bundle();
		args.putParcelable("menu", FavoriteFiltersSheetMenuProvider.Companion.getMenu());

		sheet.setArguments(args);
		sheet.show(getChildFragmentManager(), sheet.getTag());
	}

	private void showSortSheetView() {
		currentMenuOption = "sort";
		SheetMenuFragment sheet = new SheetMenuFragment();

		Bundle args = new Bundle();
		args.putParcelable("menu", FavoriteSortSheetMenuProvider.Companion.getMenu());

		sheet.setArguments(args);
		sheet.show(getChildFragmentManager(), sheet.getTag());
	}
	
	private void showFavoritesDeletionAlert(boolean deleteSelected) {
		List<Favoritable> favoritesToDelete;
		
		if (deleteSelected) {
			favoritesToDelete = favoritesListView.getSelectedItems();
		} else {			//delete all
			favoritesToDelete = favoritesListView.getItems();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Favorites");
		builder.setMessage("Are you sure you want to remove these items from your favorites?");
		
		final List<Favoritable> finalDeleteProducts = favoritesToDelete;
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Nothing is removed unless OK is pressed; afterwards edit mode ends, which also
				// hides the delete bar.
				removeFromFavorites(finalDeleteProducts);
				setIsEditing(false);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void removeFromFavorites(List<Favoritable> products) {
		// The server call is not awaited and its result is ignored; the rows are removed from the
		// screen at once.
		TomoService.getInstance().removeFavorites(products, new Responder(getActivity()) {
			@Override
			public void success(Object object) {
				//do nothing
			}
		});
		
		List<Favoritable> allProducts = favoritesListView.getItems();
		// removeAll matches rows with equals, so every entry equal to a deleted one is removed.
		allProducts.removeAll(products);

		favoritesListView.setItems(allProducts);
		favoritesListView.clearSelectedItems();
		
		favoritesListView.invalidateViews();
		favoritesListView.refreshDrawableState();
	}
	
	private void setOnScrollListener(ListView listView) {
		listView.setOnScrollListener(new InfiniteScrollListener(5) {
			@Override
			public void loadMore(int next_page, int total_items) {
				// Once every page is loaded the loader is hidden and nothing is fetched: with
				// totalPages 2, a request for page 3 stops here, while page 2 is appended.
				if (next_page > totalPages) {
					((MainNavActivity) getActivity()).hideBlockingProgressLoader();
					return;
				}
				fetchFavoritesForPage(next_page, false);
			}
		});
	}

	private void updateProductUI() {
		// The empty-state view shows only when no rows remain, and the menu is refreshed so Manage
		// hides with them.
		if(favoritesListView.getItems().size() > 0) {
			emptyFavoritesView.setVisibility(View.INVISIBLE);
		} else {
			emptyFavoritesView.setVisibility(View.VISIBLE);
		}
		
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	private void updateDeleteMenu() {
		setDeleteSelectedCount(favoritesListView.getSelectedItems().size());
	}

	@Override
	public void listUpdated() {
		// The kept model follows the list: every page loaded so far, less the rows deleted.
		favoriteProducts.favoriteItems = favoritesListView.getItems();
		updateProductUI();
	}

	/*
	 * Implementing SelectableListViewListener here
	 */

	@Override
	public void itemChosen(Favoritable selectedItem) {
		// Only exact Product or Brand rows open a screen; any other Favoritable is ignored.
		if (selectedItem.getClass() == Product.class) {
			goToProduct((Product)selectedItem);
		} else if (selectedItem.getClass() == Brand.class)
			goToBrand((Brand)selectedItem);
	}

	@Override
	public void selectedItemsUpdated() {
		updateDeleteMenu();
	}

	@Override
	public void startedEditing() {
		// The delete bar and its count follow edit mode whether it was started from the menu or
		// from the list.
		deleteFavoritesLayout.setVisibility(View.VISIBLE);
		updateDeleteMenu();
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void endedEditing() {
		deleteFavoritesLayout.setVisibility(View.GONE);
		getActivity().invalidateOptionsMenu();
	}

	/*
	* Implementing TomoMenuListener
	*/

	@Override
	public void onSheetMenuCategorySelected(String category) {
		// not needed
	}

	@Override
	public void onSheetMenuOptionSelected(TomoMenu selectedOption) {

		// The chosen title goes to whichever sheet was opened last; any other value of
		// currentMenuOption ignores it.
		switch (currentMenuOption) {
			case "filter":
				setCurrentFilterOption(selectedOption.getTitle());
				break;
			case "sort":
				setCurrentSortOption(selectedOption.getTitle());
				break;
			default:
				break;
		}
	}

	@Override
	public void onSheetMenuCanceled() {

	}

	private void setCurrentFilterOption(String option) {
		// TextUtils.equals also accepts null, and choosing the option already in use changes
		// nothing and does not reload.
		if (!TextUtils.equals(currentFilterOption, option)) {
			currentFilterOption = option;
			// getView() is null once the view is gone; the text helper then skips the label, but
			// the reload still runs.
			setCurrentFilterOptionText(getView(),option);
			//reload data with new filter
			reloadFavorites();
		}
	}

	private void setCurrentFilterOptionText(View view, String option) {
		if(view != null) {
			TextView textView =  view.findViewById(R.id.filters_text_view);
			if("All".equals(option)) {
				textView.setText("Filter");
			} else {
				textView.setText(option);
			}
		}
	}

	private void setCurrentSortOption(String option) {
		if (!TextUtils.equals(currentSortOption, option)) {
			currentSortOption = option;
			setCurrentSortOptionText(getView(),option);
			//reload data with new sort filter
			reloadFavorites();
		}
	}

	private void setCurrentSortOptionText(View view, String option) {
		if(view != null) {
			TextView textView =  view.findViewById(R.id.sort_view_text_view);
			textView.setText(option);
		}
	}

	// handle updates from deeper in the navigation stack
	@Override
	public void setItemFavorited(Favoritable favoritable, boolean favorited) {
		if (favorited) {
			addFavoritable(favoritable);
		} else {
			//remove favoritable
			removeFavoritable(favoritable);
		}
	}

	private void removeFavoritable(Favoritable favoritable) {
		// Removal uses equals, and the list is reset from the model either way so the screen
		// matches it.
		if(favoriteProducts.favoriteItems.contains(favoritable)) {
			favoriteProducts.favoriteItems.remove(favoritable);
		}
		favoritesListView.setItems(favoriteProducts.favoriteItems);
	}

	private void addFavoritable(Favoritable favoritable) {
		// The contains check keeps duplicates out; a new favorite is added at the end of the list.
		if(!favoriteProducts.favoriteItems.contains(favoritable)) {
			favoriteProducts.favoriteItems.add(favoritable);
		}
		favoritesListView.setItems(favoriteProducts.favoriteItems);
	}
}
