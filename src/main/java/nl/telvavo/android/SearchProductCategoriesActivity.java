/*
 * Lets the user browse product categories three levels deep and then open a leaf category, or run
 * a keyword search scoped to the current level, in SearchProductsActivity. listviewtype records
 * the visible level. A tap in onItemClick raises that level and calls ValidateConnection, after
 * which onTaskComplete starts GetCategories: doInBackground fetches the list for the level, and
 * onPostExecute shows it, jumps straight to products, or steps the level back. Each ListView
 * carries its search box as a header view, so click positions are one higher than indices into the
 * backing ArrayLists. The chosen category is handed over through the static
 * SearchProductsActivity.productCategories plus intent extras, and onBackPressed lowers the level
 * again.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

/**
 * One activity drives all three levels: the same item-click and click handlers serve every list
 * and every search box, and they branch on listviewtype.
 */
public class SearchProductCategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Only one of these lists is meant to be visible at a time; loads and back presses switch
	 * between them with VISIBLE and GONE.
	 */
	private ListView searchparentListView, searchchildListView, searchgrandchildListView;
	/**
	 * Each list is replaced as a whole by GetCategories and stays null until its first successful
	 * fetch. The adapters read these fields directly, so they show whatever list a field currently
	 * holds.
	 */
	private ArrayList<ProductCategories> parentArrayList, childArrayList, grandchildArrayList;
	private SearchParentAdapter searchParentAdapter;
	private SearchChildAdapter searchChildAdapter;
	private SearchGrandChildAdapter searchGrandChildAdapter;
	private GetCategories getCategories;
	private EditText searchEditText1, searchEditText2, searchEditText3;
	private Button searchEditTextClear1, searchEditTextClear2, searchEditTextClear3;
	/**
	 * Zero-based indices into childArrayList and parentArrayList, already corrected for the header
	 * row; the fetches, titles and hints all use them.
	 */
	private int childselected, parentselected;
	/**
	 * Set only to true, once a child level with fewer than two entries has been re-requested. The
	 * shown code never clears it, so every later level-2 load shows its list whatever the count.
	 */
	private boolean isparent;
	// 1 = parent categories shown, 2 = child categories, 3 = grandchild categories
	private int listviewtype = 1;
	/**
	 * Kept so that onBackPressed can remove a header and a later load can add a freshly inflated
	 * one.
	 */
	private View parentHeaderView, childHeaderView, grandchildHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_product_categories);
		isexpand = true;
		header(getResources().getString(R.string.search_product));
		footer(3);
		// The list views must be looked up before setup registers listeners on them and starts the
		// first load.
		findviewbyid();
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back steps down one level and restores that level's title and search hint. It leaves the
	 * activity only from the top level, or from level 2 when a site is stored, because with a site
	 * the first load opens level 2 directly.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (listviewtype == 1) {
				finish();
			} else if (listviewtype == 2) {
				String siteid = Utils.RetrieveUserInformation(getApplicationContext(), "siteid");
				if (!TextUtils.isEmpty(siteid)) {
					finish();
				}
				// This reset still runs when finish() was called above, since finish() does not
				// return early from the method.
				listviewtype = 1;
				searchparentListView.setVisibility(View.VISIBLE);
				searchchildListView.setVisibility(View.GONE);
				header(getResources().getString(R.string.search_product));
				// The header is removed here and re-inflated by headerview2 on the next level-2
				// load, which also reassigns searchEditText2.
				if (searchchildListView.getHeaderViewsCount() > 0) {
					searchchildListView.removeHeaderView(childHeaderView);
				}
				searchEditText1.setHint(R.string.search_hint);
			} else {
				listviewtype = 2;
				searchchildListView.setVisibility(View.VISIBLE);
				searchgrandchildListView.setVisibility(View.GONE);
				// parentselected is still the category whose children are being returned to, so
				// its title becomes the header again.
				header(parentArrayList.get(parentselected).getTitle());
				if (searchgrandchildListView.getHeaderViewsCount() > 0) {
					searchgrandchildListView.removeHeaderView(childHeaderView);
				}
				searchEditText2.setHint(getString(R.string.search) + " in " + parentArrayList.get(parentselected).getTitle());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Levels 1 and 2 only record the tapped index and raise the level; the fetch for the new level
	 * starts after the connection check. At level 3 a tap opens the products of that grandchild at
	 * once.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listviewtype == 1) {
			listviewtype = 2;
			// Subtract one for the search header at position 0. For example, tapping the third
			// category gives position 3 and index 2.
			parentselected = position - 1;
			ValidateConnection(true);
		} else if (listviewtype == 2) {
			listviewtype = 3;
			childselected = position - 1;
			ValidateConnection(true);
		} else {
			SearchProductsActivity.productCategories = grandchildArrayList.get(position - 1);
			Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
			// The grandchild's parent title comes from the child list, because childselected still
			// points at the category that was opened.
			intent.putExtra("parent", childArrayList.get(childselected).getTitle());
			startActivity(intent);
		}
	}

	/**
	 * Runs for the search button and for the keyboard action of every header field. It reads the
	 * field of the current level and scopes the search to the category opened to reach that level.
	 */
	@Override
	public void onClick(View v) {
		if (listviewtype == 3) {
			// Only this level trims the text, so whitespace alone starts no search here. At the
			// other two levels any non-empty text does.
			if (!(searchEditText3.getText().toString().trim().equals(""))) {
				SearchProductsActivity.productCategories = childArrayList.get(childselected);
				Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
				intent.putExtra("isjump", true);
				intent.putExtra("keyword", searchEditText3.getText().toString());
				startActivity(intent);
			}
		} else if (listviewtype == 2) {
			if (!searchEditText2.getText().toString().equals("")) {
				SearchProductsActivity.productCategories = parentArrayList.get(parentselected);
				Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
				intent.putExtra("isjump", true);
				intent.putExtra("keyword", searchEditText2.getText().toString());
				startActivity(intent);
			}
		} else {
			if (!searchEditText1.getText().toString().equals("")) {
				// The top level searches all categories, whatever an earlier search left here.
				SearchProductsActivity.productCategories = null;
				Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
				intent.putExtra("isjump", true);
				intent.putExtra("keyword", searchEditText1.getText().toString());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onTaskComplete(Boolean resp) {
		// On success the fetch runs on the shared pool. On failure the level raised by onItemClick
		// is undone so the visible list and listviewtype agree again; the first load, from setup,
		// raised none, so the top level stays.
		if (resp) {
			getCategories = new GetCategories();
			getCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			if (!(null != alertDialog && alertDialog.isShowing())) {
				showNoInternetMessage();
			}
			Utils.removeProgressDialog();
			// For example, a failed fetch after a tap from level 2 turns 3 back into 2, while a
			// failed first load keeps 1.
			listviewtype = Math.max(listviewtype - 1, 1);
		}
	}

	private void findviewbyid() {
		searchparentListView = (ListView) findViewById(R.id.search_product_categories_parent_lv_item);
		searchchildListView = (ListView) findViewById(R.id.search_product_categories_child_lv_item);
		searchgrandchildListView = (ListView) findViewById(R.id.search_product_categories_grandchild_lv_item);
	}

	/**
	 * All three lists share this activity as their listener. The load started here runs with
	 * listviewtype still 1, unless doInBackground switches to a stored site's category.
	 */
	private void setup() {
		searchparentListView.setOnItemClickListener(this);
		searchchildListView.setOnItemClickListener(this);
		searchgrandchildListView.setOnItemClickListener(this);
		// With a stored site, this first load ends at level 2 for the site's category; otherwise
		// it shows the top level.
		ValidateConnection(true);
	}

	/**
	 * Builds the top-level search header and stores its field and clear button in the fields that
	 * onClick and the hints use. headerview2 and headerview3 do the same for the other two levels.
	 */
	private View headerview1() {
		parentHeaderView = getLayoutInflater().inflate(R.layout.search, null);
		searchEditText1 = (EditText) parentHeaderView.findViewById(R.id.listview_header_et_search);
		searchEditTextClear1 = (Button) parentHeaderView.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear1.setVisibility(View.INVISIBLE);
		searchEditTextClear1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText1.setText("");
			}
		});
		searchEditText1.addTextChangedListener(new TextWatcher() {
			// count is the number of characters inserted by this change. Any deletion hides the
			// clear button, even one that leaves text behind, and any insertion shows it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 0) {
					searchEditTextClear1.setVisibility(View.INVISIBLE);
				} else {
					searchEditTextClear1.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchEditText1.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		searchEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done, an unspecified action, or a hardware Enter key runs the shared onClick.
				// Returning true keeps the keyboard from acting on the event again.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onClick(v);
					handled = true;
				}
				return handled;
			}
		});
		return parentHeaderView;
	}

	/**
	 * Level-2 counterpart of headerview1. It is re-created each time the header was removed, so
	 * searchEditText2 always refers to the field currently shown.
	 */
	private View headerview2() {
		childHeaderView = getLayoutInflater().inflate(R.layout.search, null);
		searchEditText2 = (EditText) childHeaderView.findViewById(R.id.listview_header_et_search);
		searchEditTextClear2 = (Button) childHeaderView.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear2.setVisibility(View.INVISIBLE);
		searchEditTextClear2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText2.setText("");
			}
		});
		searchEditText2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 0) {
					searchEditTextClear2.setVisibility(View.INVISIBLE);
				} else {
					searchEditTextClear2.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchEditText2.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		searchEditText2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onClick(v);
					handled = true;
				}
				return handled;
			}
		});
		return childHeaderView;
	}

	/**
	 * Level-3 counterpart of headerview1, inflated only while the grandchild list has no header.
	 */
	private View headerview3() {
		grandchildHeaderView = getLayoutInflater().inflate(R.layout.search, null);
		searchEditText3 = (EditText) grandchildHeaderView.findViewById(R.id.listview_header_et_search);
		searchEditTextClear3 = (Button) grandchildHeaderView.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear3.setVisibility(View.INVISIBLE);
		searchEditTextClear3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText3.setText("");
			}
		});
		searchEditText3.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count == 0) {
					searchEditTextClear3.setVisibility(View.INVISIBLE);
				} else {
					searchEditTextClear3.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchEditText3.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		searchEditText3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onClick(v);
					handled = true;
				}
				return handled;
			}
		});
		return grandchildHeaderView;
	}

	/**
	 * Fetches on a pool thread the list that listviewtype asks for, then shows it on the main
	 * thread. It writes activity fields from the background, including listviewtype and
	 * parentselected on the first site load.
	 */
	private class GetCategories extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Stays null unless a site in sitesArrayList matches the stored site id.
				String categoryid = null;
				String siteid = Utils.RetrieveUserInformation(getApplicationContext(), "siteid");
				// Both lists are null only before any successful load, so this site shortcut runs
				// once per activity instance.
				if (!TextUtils.isEmpty(siteid) && (parentArrayList == null && childArrayList == null)) {
					parentArrayList = WebServices.getCategories(0, "", true, "Name");
					if (null != sitesArrayList) {
						for (Sites sites : sitesArrayList) {
							if (sites.getId().equalsIgnoreCase(siteid)) {
								categoryid = sites.getCategoryId();
								break;
							}
						}
					}
					// Finds the site's category among the top-level entries. The loop does not
					// stop early, so the last case-insensitive match wins: ids "4", "7", "9" with
					// category "7" give parentselected 1.
					for (int i = 0; i < parentArrayList.size(); i++) {
						if (parentArrayList.get(i).getId().equalsIgnoreCase(categoryid)) {
							parentselected = i;
						}
					}
					// Jumping to level 2 here makes onPostExecute show the site's children, not
					// the top level.
					listviewtype = 2;
					childArrayList = WebServices.getCategories(Integer.parseInt(categoryid), "", true, "Name");
				} else if (listviewtype == 3) {
					grandchildArrayList = WebServices.getCategories(Integer.parseInt(childArrayList.get(childselected).getId()), "", true, "Name");
				} else if (listviewtype == 2) {
					childArrayList = WebServices.getCategories(Integer.parseInt(parentArrayList.get(parentselected).getId()), "", true, "Name");
				} else {
					parentArrayList = WebServices.getCategories(0, "", true, "Name");
				}
			} catch (Exception ex) {
				// A failed call leaves the target list as it was before, null on a first load, and
				// onPostExecute decides from that.
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is removed before any branch, so it also goes away when nothing is shown.
			Utils.removeProgressDialog();
			if (listviewtype == 3) {
				if (grandchildArrayList != null) {
					// More than one grandchild gives a list to pick from. One grandchild, or none,
					// skips this level and opens products directly.
					if (grandchildArrayList.size() > 1) {
						header(childArrayList.get(childselected).getTitle());
						searchGrandChildAdapter = new SearchGrandChildAdapter();
						// Checking the header count stops a second search header from being added
						// when this level is loaded again.
						if (searchgrandchildListView.getHeaderViewsCount() == 0) {
							searchgrandchildListView.addHeaderView(headerview3());
						}
						searchEditText3.setHint(getString(R.string.search) + " in " + childArrayList.get(childselected).getTitle());
						searchgrandchildListView.setAdapter(searchGrandChildAdapter);
						searchgrandchildListView.setVisibility(View.VISIBLE);
						searchchildListView.setVisibility(View.GONE);
					} else {
						// The level drops back to 2 because the grandchild list was never shown,
						// so back and later taps still act on the child list.
						listviewtype = 2;
						// A single grandchild is opened as the category. With none, the selected
						// child itself is searched. In both cases the "parent" extra is the
						// top-level title.
						if (grandchildArrayList.size() == 1) {
							searchgrandchildListView.setVisibility(View.INVISIBLE);
							SearchProductsActivity.productCategories = grandchildArrayList.get(0);
							Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
							intent.putExtra("parent", parentArrayList.get(parentselected).getTitle());
							startActivity(intent);
						} else {
							SearchProductsActivity.productCategories = childArrayList.get(childselected);
							Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
							intent.putExtra("parent", parentArrayList.get(parentselected).getTitle());
							startActivity(intent);
						}
					}
				} else {
					// A null result means no grandchild list exists, so level 2 stays current.
					listviewtype = 2;
				}
			} else if (listviewtype == 2) {
				if (childArrayList != null) {
					// Fewer than two children, on a first pass, does not show the list.
					if (isparent || childArrayList.size() > 1) {
						header(parentArrayList.get(parentselected).getTitle());
						searchChildAdapter = new SearchChildAdapter();
						if (searchchildListView.getHeaderViewsCount() == 0) {
							searchchildListView.addHeaderView(headerview2());
						}
						searchEditText2.setHint(getString(R.string.search) + " in " + parentArrayList.get(parentselected).getTitle());
						searchchildListView.setAdapter(searchChildAdapter);
						searchchildListView.setVisibility(View.VISIBLE);
						searchparentListView.setVisibility(View.GONE);
					} else {
						// childselected is reset to 0 and the level stays 2, so the repeated check
						// and fetch reload this same child list and, with isparent now true, show
						// it.
						isparent = true;
						childselected = 0;
						ValidateConnection(true);
					}
				} else {
					// Without a child list the top level stays current.
					listviewtype = 1;
				}
			} else {
				// An empty or missing top-level list leaves the screen as it was, with no header
				// added.
				if (parentArrayList != null && parentArrayList.size() > 0) {
					searchParentAdapter = new SearchParentAdapter();
					if (searchparentListView.getHeaderViewsCount() == 0) {
						searchparentListView.addHeaderView(headerview1());
					}
					searchparentListView.setAdapter(searchParentAdapter);
					searchchildListView.setVisibility(View.GONE);
					searchparentListView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the top-level categories. This adapter and the two below differ only in the list they
	 * read.
	 */
	private class SearchParentAdapter extends BaseAdapter {
		public SearchParentAdapter() {
		}

		@Override
		public int getCount() {
			return parentArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position as an Integer rather than the category. Callers index the
			// backing list themselves, after subtracting the header.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated on every call and convertView is not reused, so each row starts
			// with its logo visible.
			View vi = getLayoutInflater().inflate(R.layout.search_product_categories_lv_item, parent, false);
			TextView titleTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_title);
			titleTextView.setText(parentArrayList.get(position).getTitle());
			TextView numberTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_number);
			// The product count is shown in brackets after the title, for example 12 becomes
			// "(12)".
			numberTextView.setText("(" + parentArrayList.get(position).getNrproducts() + ")");
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			numberTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			ImageView imageView = (ImageView) vi.findViewById(R.id.search_product_categories_lv_item_iv_logo);
			// An empty thumbnail hides the logo, so the row takes no image space. Otherwise
			// imageLoader fills the view.
			if (!parentArrayList.get(position).getThumbnail().equals("")) {
				imageLoader.DisplayImage(parentArrayList.get(position).getThumbnail(), imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}
			return vi;
		}
	}

	/**
	 * Same row layout as the top-level adapter, reading childArrayList.
	 */
	private class SearchChildAdapter extends BaseAdapter {
		public SearchChildAdapter() {
		}

		@Override
		public int getCount() {
			return childArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = getLayoutInflater().inflate(R.layout.search_product_categories_lv_item, parent, false);
			TextView titleTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_title);
			titleTextView.setText(childArrayList.get(position).getTitle());
			TextView numberTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_number);
			numberTextView.setText("(" + childArrayList.get(position).getNrproducts() + ")");
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			numberTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			ImageView imageView = (ImageView) vi.findViewById(R.id.search_product_categories_lv_item_iv_logo);
			if (!childArrayList.get(position).getThumbnail().equals("")) {
				imageLoader.DisplayImage(childArrayList.get(position).getThumbnail(), imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}

			return vi;
		}
	}

	/**
	 * Same row layout again, reading grandchildArrayList. Its rows open products directly when
	 * tapped.
	 */
	private class SearchGrandChildAdapter extends BaseAdapter {
		public SearchGrandChildAdapter() {
		}

		@Override
		public int getCount() {
			return grandchildArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = getLayoutInflater().inflate(R.layout.search_product_categories_lv_item, parent, false);
			TextView titleTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_title);
			titleTextView.setText(grandchildArrayList.get(position).getTitle());
			TextView numberTextView = (TextView) vi.findViewById(R.id.search_product_categories_lv_item_tv_number);
			numberTextView.setText("(" + grandchildArrayList.get(position).getNrproducts() + ")");
			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			numberTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			ImageView imageView = (ImageView) vi.findViewById(R.id.search_product_categories_lv_item_iv_logo);
			if (!grandchildArrayList.get(position).getThumbnail().equals("")) {
				imageLoader.DisplayImage(grandchildArrayList.get(position).getThumbnail(), imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}

			return vi;
		}
	}
}
