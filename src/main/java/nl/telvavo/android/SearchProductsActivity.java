/*
 * Shows the products of a category or a keyword search in three sorted tabs: popularity, price
 * ascending and price descending. Each tab has its own list view, product list, adapter, 1-based
 * page counter and loading footer, and listviewtype picks the active one. Every server call sets
 * the shared servicetype and goes through ValidateConnection in the base class. onTaskComplete,
 * told whether the device is online, then starts GetProductsNew to fetch a page or
 * GetProductDetail to open a tapped product. Pages are appended on the UI thread in onPostExecute,
 * which builds each tab's adapter on its first page and only then turns on scroll paging. The
 * caller must set the static productCategories before the screen is created, and a submitted
 * search starts a new instance of this activity with isjump and the combined keyword.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;

import nl.telvavo.android.entity.ProductCategories;
import nl.telvavo.android.entity.Products;
import nl.telvavo.android.entity.Sites;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.json.JSONArray;

/**
 * Handles its own clicks, row taps and scrolls; onRefresh and onScrollStateChanged are required by
 * the interfaces and do nothing.
 */
public class SearchProductsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener
{
	private ListView popularityListView, priceasecListView, pricedescListView;
	private Button popularityButton, priceasecButton, pricedescButton;
	/**
	 * The 1, 2, 3 suffixes follow listviewtype: 1 is popularity, 2 price ascending, 3 price
	 * descending. These fields are reassigned each time a header is built or a header search
	 * button is tapped, so each holds the latest header of its kind.
	 */
	private EditText searchEditText1, searchEditText2, searchEditText3;
	private Button searchEditTextClear1, searchEditTextClear2, searchEditTextClear3;
	/**
	 * view1 to view3 are the latest inflated search headers. Each loading footer belongs to
	 * exactly one list, because a view can have only one parent.
	 */
	private View view1, view2, view3, loadingfooterView1, loadingfooterView2, loadingfooterView3;
	private PopularityAdapter popularityAdapter;
	private PriceAsecAdapter priceAsecAdapter;
	private PriceDescAdapter priceDescAdapter;

	/**
	 * The caller sets this before starting the screen. It is shared by all instances and cleared
	 * in onDestroy and by the search popup, so each screen keeps the one it was started with in
	 * category, and the total count of its own search in total.
	 */
	public static ProductCategories productCategories;
	/**
	 * Copied from the static when the object is constructed, before onCreate runs, so later
	 * changes to the static do not reach it; a null category makes GetProductsNew send id 0.
	 */
	private ProductCategories category = productCategories;

	private GetProductsNew getProductsNew;

	/**
	 * Page counters start at 1 and move up by one after each page that arrives without error.
	 * rowcount holds the last value returned by WebServices.getProductsNew and starts at 1, so a
	 * failed first request does not count as an empty result. itemselected is an index into the
	 * visible tab's list, and total is the server count copied after the latest successful page.
	 */
	private int currentpopularity = 1, currentpriceasec = 1, currentpricedesc = 1, listviewtype = 1, rowcount = 1, itemselected, total;

	/**
	 * Filled page by page and re-sorted after each page. The adapters read these lists directly,
	 * and they are only changed on the UI thread: in onPostExecute and onDestroy.
	 */
	private ArrayList<Products> popularityArrayList = new ArrayList<Products>(), priceasecArrayList = new ArrayList<Products>(), pricedescArrayList = new ArrayList<Products>();
	/**
	 * isloading is true while a page request is in flight and stops onScroll from sending another.
	 * shopVersion is true when the stored siteid is non-empty, and it turns on the stock dot in
	 * each row.
	 */
	private boolean isloading, shopVersion;

    /**
     * Set by getKeyword on any call where the keyword extra is empty; while it is true, no search
     * header is added to the lists.
     */
    private boolean hideSearchView = false;

    /**
     * Set only in onCreate when isjump is true. While it is empty, onPostExecute closes the screen
     * when the server reports no rows.
     */
    private String searchKeyword;
    /**
     * True when the screen was started by a search. In that case the keyword is sent to the server
     * instead of an empty string, and the single-result and empty-result handling in onPostExecute
     * applies.
     */
    public boolean isjump;

	private TextView emptyTextView;

	/**
	 * Reads the launch mode and the title, binds the views, and lets setup send the first page
	 * request. In a search the header shows the keyword, which getKeyword takes from the scan
	 * extra when needed. Otherwise it shows the category title, and no title is set if neither
	 * applies.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_products);
		
		isjump = getIntent().getBooleanExtra("isjump", false);

        if (isjump) {
            searchKeyword = getKeyword();
            if (!TextUtils.isEmpty(searchKeyword)) {
                header(searchKeyword);
            }
        } else if (productCategories != null) {
            header(productCategories.getTitle());
        }
		
		// The "from" extra defaults to 3 and is also passed on to the product detail screen.
		footer(getIntent().getIntExtra("from", 3));

		isexpand = true;
		isfinish = true;

		// Views must be bound before setup, because setup uses them and ends with the first
		// request.
		findviewbyid();
		setup();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Clears the shared state this screen relied on: the static category and the static totalcount
	 * in BaseActivity. A screen already started from this one has its own copy of the category in
	 * its field, so it is not affected.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		isjump = false;
		popularityArrayList.clear();
		priceasecArrayList.clear();
		pricedescArrayList.clear();
		productCategories = null;
		BaseActivity.totalcount = 0;
	}

	/**
	 * Handles the header search button and the three tab buttons. servicetype is set first because
	 * row taps and paging share it, and it decides which task onTaskComplete starts.
	 */
	@Override
	public void onClick(View view)
	{
		servicetype = MethodName.GETPRODUCTSNEW.getMethodName();
		
		switch (view.getId())
		{
			case R.id.listview_header_btn_search:
			{
				// Each list has a header of its own: the text is read from the tapped button's.
				searchEditText1 = searchEditText2 = searchEditText3 = (EditText) ((View) view.getParent()).findViewById(R.id.listview_header_et_search);
				// The refined search stays in this screen's category.
				productCategories = category;
				// All three edit-text fields now point at the tapped header, so every branch below
				// reads the same text. The new keyword is the current keyword, a space, then the
				// typed text: "tv" and "led" give "tv led". With no current keyword, only the
				// typed text is sent.
				if (listviewtype == 1)
				{
					Intent popularityintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					popularityintent.putExtra("isjump", true);
					
					if(getKeyword() == null)
					{
						popularityintent.putExtra("keyword", searchEditText1.getText().toString()); // keyword
					}
					
					else
					{
						popularityintent.putExtra("keyword", getKeyword() + " " + searchEditText1.getText().toString()); // keyword
					}
					
					// Empty input starts nothing, but the static category has already been
					// restored above.
					if (!searchEditText1.getText().toString().equals(""))
					{
						startActivity(popularityintent);
					}
				}
				
				else if (listviewtype == 2)
				{
					Intent priceasecintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					priceasecintent.putExtra("isjump", true);
					
					if(getKeyword() == null)
					{
						priceasecintent.putExtra("keyword", searchEditText2.getText().toString()); // keyword
					}
					
					else
					{
						priceasecintent.putExtra("keyword", getKeyword() + " " + searchEditText2.getText().toString()); // keyword
					}

					if (!searchEditText2.getText().toString().equals(""))
					{
						startActivity(priceasecintent);
					}
				}
				
				else
				{
					Intent pricedescintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					pricedescintent.putExtra("isjump", true);
					
					if(getKeyword() == null)
					{
						pricedescintent.putExtra("keyword", searchEditText3.getText().toString()); // keyword
					}
					
					else
					{
						pricedescintent.putExtra("keyword", getKeyword() + " " + searchEditText3.getText().toString()); // keyword
					}

					if (!searchEditText3.getText().toString().equals(""))
					{
						startActivity(pricedescintent);
					}
				}

				break;
			}
			
			case R.id.popularityandprice_btn_popularity:
			{
				// Shows only this tab's list and selects only its button. The first page is
				// fetched only when the tab has no rows yet; a tab that is already loaded is shown
				// as it is.
				listviewtype = 1;
				popularityButton.setSelected(true);
				priceasecButton.setSelected(false);
				pricedescButton.setSelected(false);
				popularityListView.setVisibility(View.VISIBLE);
				priceasecListView.setVisibility(View.GONE);
				pricedescListView.setVisibility(View.GONE);

				if (popularityArrayList.size() == 0)
				{
					ValidateConnection(true);
				}

				break;
			}

			case R.id.popularityandprice_btn_priceasec:
			{
				listviewtype = 2;
				popularityButton.setSelected(false);
				priceasecButton.setSelected(true);
				pricedescButton.setSelected(false);
				popularityListView.setVisibility(View.GONE);
				priceasecListView.setVisibility(View.VISIBLE);
				pricedescListView.setVisibility(View.GONE);

				if (priceasecArrayList.size() == 0)
				{
					ValidateConnection(true);
				}

				break;
			}

			case R.id.popularityandprice_btn_pricedesc:
			{
				listviewtype = 3;
				popularityButton.setSelected(false);
				priceasecButton.setSelected(false);
				pricedescButton.setSelected(true);
				popularityListView.setVisibility(View.GONE);
				priceasecListView.setVisibility(View.GONE);
				pricedescListView.setVisibility(View.VISIBLE);

				if (pricedescArrayList.size() == 0)
				{
					ValidateConnection(true);
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * id comes from the adapter's getItemId, which returns the position. The list view subtracts
	 * its header count before asking the adapter, so id is the index in the tab's list. With one
	 * header, the row at list position 3 gives id 2, which is the third product.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		itemselected = (int) id;
		// This tells onTaskComplete to start GetProductDetail, which reads itemselected and
		// listviewtype when it runs.
		servicetype = MethodName.GETPRODUCT.getMethodName();
		ValidateConnection(true);
	}

	/**
	 * Asks for the next page of the visible tab when the server has more rows than are loaded and
	 * the last item, headers and footer included, is on screen. Example: total 45, 20 rows loaded,
	 * 21 items with one header, and items 15 to 20 visible gives 15 + 6 == 21, so a request is
	 * sent. Once 45 rows are loaded, no request is made.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		boolean allviewshown = false;

		if (listviewtype == 1)
		{
			// An empty list never pages; its first page comes from setup or from a tab button.
			if(popularityArrayList.size() != 0)
			{
				// more products are available on the server than loaded so far
				if (total > popularityArrayList.size())
				{
					allviewshown = true;
				}
			}
		}
		
		else if (listviewtype == 2)
		{
			if(priceasecArrayList.size() != 0)
			{
				if (total > priceasecArrayList.size())
				{
					allviewshown = true;
				}
			}
		}
		
		else
		{
			if(pricedescArrayList.size() != 0)
			{
				if (total > pricedescArrayList.size())
				{
					allviewshown = true;
				}
			}
		}

		// load the next page once the end of the list is reached
		if (allviewshown && (firstVisibleItem + visibleItemCount == totalItemCount) && (!isloading))
		{
			// Set before the request, so the many onScroll calls that follow do nothing until
			// onPostExecute or an offline result clears it.
			isloading = true;

			if (listviewtype == 1)
			{
				// The check keeps the footer from being added twice. It is the only footer these
				// lists ever get, so a count of 1 means it is present.
				if(popularityListView.getFooterViewsCount() == 0)
				{
					popularityListView.addFooterView(loadingfooterView1);
				}
			}
			
			else if (listviewtype == 2)
			{
				if(priceasecListView.getFooterViewsCount() == 0)
				{
					priceasecListView.addFooterView(loadingfooterView2);
				}
			}
			
			else if (listviewtype == 3)
			{
				if(pricedescListView.getFooterViewsCount() == 0)
				{
					pricedescListView.addFooterView(loadingfooterView3);
				}
			}

			// Set again, because a row tap may have changed the shared servicetype since the last
			// page.
			servicetype = MethodName.GETPRODUCTSNEW.getMethodName();
			ValidateConnection(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
	}
	
	/**
	 * When online, runs the task that servicetype names. Tasks go to the thread pool executor, so
	 * a detail fetch can start while a page fetch is still running instead of waiting behind it.
	 */
	@Override
	public void onTaskComplete(Boolean isonline)
	{
		if (isonline)
		{
			if (servicetype.equals(MethodName.GETPRODUCT.getMethodName()))
			{
				new GetProductDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			else if (servicetype.equals(MethodName.GETPRODUCTSNEW.getMethodName()))
			{
				// A new task is made each time, because an AsyncTask instance can be executed only
				// once.
				getProductsNew = new GetProductsNew();
				getProductsNew.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		else
		{
			if (servicetype.equals(MethodName.GETPRODUCTSNEW.getMethodName()))
			{
				// No page came, so a later scroll may ask again.
				isloading = false;

				// Removes the footer that onScroll added, so the tab does not show a loading row
				// for a request that never ran.
				if (listviewtype == 1)
				{
					if(popularityListView.getFooterViewsCount() == 1)
					{
						popularityListView.removeFooterView(loadingfooterView1);
					}
				}
				
				else if (listviewtype == 2)
				{
					if(priceasecListView.getFooterViewsCount() == 1)
					{
						priceasecListView.removeFooterView(loadingfooterView2);
					}
				}
				
				else if (listviewtype == 3)
				{
					if(pricedescListView.getFooterViewsCount() == 1)
					{
						pricedescListView.removeFooterView(loadingfooterView3);
					}
				}
			}

			// Both kinds of request end here when offline.
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private void findviewbyid()
	{
		popularityListView = (ListView) findViewById(R.id.search_products_popularity_lv_item);
		priceasecListView = (ListView) findViewById(R.id.search_products_priceasec_lv_item);
		pricedescListView = (ListView) findViewById(R.id.search_products_pricedesc_lv_item);

		popularityButton = (Button) findViewById(R.id.popularityandprice_btn_popularity);
		priceasecButton = (Button) findViewById(R.id.popularityandprice_btn_priceasec);
		pricedescButton = (Button) findViewById(R.id.popularityandprice_btn_pricedesc);

		emptyTextView = (TextView) findViewById(R.id.search_products_tv_empty);
	}

	/**
	 * Registers listeners, applies styles, inflates one loading footer per list, decides
	 * shopVersion, and sends the first page request for tab 1, the tab selected here. Scroll
	 * listeners are set later, in onPostExecute, so paging cannot start before a tab has its first
	 * page.
	 */
	private void setup()
	{
		popularityButton.setOnClickListener(this);
		priceasecButton.setOnClickListener(this);
		pricedescButton.setOnClickListener(this);

		popularityListView.setOnItemClickListener(this);
		priceasecListView.setOnItemClickListener(this);
		pricedescListView.setOnItemClickListener(this);

		popularityButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_blue));
		priceasecButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_blue));
		pricedescButton.setBackgroundDrawable(Utils.backgroundselector(getApplicationContext(), R.drawable.rounded_grey_flat, R.drawable.rounded_grey_flat_pressed, R.drawable.rounded_blue));

		popularityButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		priceasecButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		pricedescButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
		emptyTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		
		popularityButton.setSelected(true);

		// Each list gets a separate footer, because a view can be attached to only one list.
		loadingfooterView1 = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingfooterView2 = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);
		loadingfooterView3 = getLayoutInflater().inflate(R.layout.listview_loading_footer, null);

		// Must be set before ValidateConnection, so that onTaskComplete starts a page fetch.
		servicetype = MethodName.GETPRODUCTSNEW.getMethodName();

		// Any non-empty stored siteid marks the shop version, which adds the stock dot to rows.
		if (Utils.RetrieveUserInformation(getApplicationContext(), "siteid").equals(""))
		{
			shopVersion = false;
		}

		else
		{
			shopVersion = true;
		}

		ValidateConnection(true);
	}

	/**
	 * Builds one search header for a list, with a clear button, an editor action that starts a
	 * refined search, and a hint. It also stores the header and its views in the "1" fields, so
	 * after three calls those fields hold the last header. The listeners use the final locals and
	 * so act on their own header.
	 */
	private View headerview1()
	{
		view1 = getLayoutInflater().inflate(R.layout.search, null);
		final EditText searchEditText1 = this.searchEditText1 = (EditText) view1.findViewById(R.id.listview_header_et_search);
		final Button searchEditTextClear1 = this.searchEditTextClear1 = (Button) view1.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear1.setVisibility(View.INVISIBLE);
		
		searchEditTextClear1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchEditText1.setText("");
				
			}
			
		});
		
		searchEditText1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// count is the number of characters just inserted, not the text length. Typing or
				// pasting shows the button, and any change that only removes characters, including
				// clearing, hides it.
				if (count == 0)
				{
					searchEditTextClear1.setVisibility(View.INVISIBLE);
				}
				
				else
				{
					searchEditTextClear1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchEditText1.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		
		searchEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Done, IME_NULL (which comes with an Enter key event) and any Enter key event all
				// submit. The method returns true and consumes the action even when the text is
				// empty and nothing starts.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					// totalcount is static in BaseActivity. It is reset so the screen started
					// below does not begin with this search's count, and that screen searches
					// in this one's category.
					totalcount = 0;
					productCategories = category;
					
					Intent popularityintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					popularityintent.putExtra("isjump", true);
					
					// Same keyword rule as the header button in onClick: the current keyword, a
					// space, then the typed text, or the typed text alone when there is no
					// keyword.
					if(getKeyword() == null)
					{
						popularityintent.putExtra("keyword", searchEditText1.getText().toString()); // keyword
					}
					
					else
					{
						popularityintent.putExtra("keyword", getKeyword() + " " + searchEditText1.getText().toString()); // keyword
					}
					
					if (!searchEditText1.getText().toString().equals(""))
					{
						startActivity(popularityintent);
					}
					
					return true;
				}

				return false;
			}
		});

        // The hint reads the static category. With no category it names only the keyword. In a
        // search it names the category and the keyword, for example the search label followed by "
        // in TV > led". When browsing, it names the "parent" extra and the category title.
        if (productCategories == null) {
            searchEditText1.setHint(getString(R.string.search) + " in " + getKeyword());
        } else if (isjump) {
            searchEditText1.setHint(getString(R.string.search) + " in " + productCategories.getTitle() + " > " + getKeyword());
        } else {
            searchEditText1.setHint(getString(R.string.search) + " in " + getIntent().getStringExtra("parent") + " > " + productCategories.getTitle());
        }

		return view1;
	}

	/**
	 * Works like headerview1 but fills the "2" fields. When hideSearchView is set, it returns the
	 * inflated header hidden, with no listeners or hint.
	 */
	private View headerview2()
    {
        view2 = getLayoutInflater().inflate(R.layout.search, null);
        if (hideSearchView) {
            view2.setVisibility(View.GONE);
            return view2;
        }
		final EditText searchEditText2 = this.searchEditText2 = (EditText) view2.findViewById(R.id.listview_header_et_search);
		final Button searchEditTextClear2 = this.searchEditTextClear2 = (Button) view2.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear2.setVisibility(View.INVISIBLE);
		
		searchEditTextClear2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchEditText2.setText("");
				
			}
			
		});
		
		searchEditText2.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (count == 0)
				{
					searchEditTextClear2.setVisibility(View.INVISIBLE);
				}
				
				else
				{
					searchEditTextClear2.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchEditText2.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

		searchEditText2.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					totalcount = 0;
					productCategories = category;
					
					Intent priceasecintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					priceasecintent.putExtra("isjump", true);
					
					if(getKeyword() == null)
					{
						priceasecintent.putExtra("keyword", searchEditText2.getText().toString()); // keyword
					}
					
					else
					{
						priceasecintent.putExtra("keyword", getKeyword() + " " + searchEditText2.getText().toString()); // keyword
					}

					if (!searchEditText2.getText().toString().equals(""))
					{
						startActivity(priceasecintent);
					}
					
					return true;
				}
				return false;
			}
		});

        if (productCategories == null) {
            searchEditText2.setHint(getString(R.string.search) + " in " + getKeyword());
        } else if (isjump) {
            searchEditText2.setHint(getString(R.string.search) + " in " + productCategories.getTitle() + " > " + getKeyword());
        } else {
            searchEditText2.setHint(getString(R.string.search) + " in " + getIntent().getStringExtra("parent") + " > " + productCategories.getTitle());
        }

		return view2;
    }

	/**
	 * Works like headerview1 but fills the "3" fields. When hideSearchView is set, it returns the
	 * inflated header hidden, with no listeners or hint.
	 */
	private View headerview3()
    {
        view3 = getLayoutInflater().inflate(R.layout.search, null);
        if (hideSearchView) {
            view3.setVisibility(View.GONE);
            return view3;
        }
		final EditText searchEditText3 = this.searchEditText3 = (EditText) view3.findViewById(R.id.listview_header_et_search);
		final Button searchEditTextClear3 = this.searchEditTextClear3 = (Button) view3.findViewById(R.id.listview_header_et_search_clear);
		searchEditTextClear3.setVisibility(View.INVISIBLE);
		
		searchEditTextClear3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				searchEditText3.setText("");
				
			}
			
		});
		
		searchEditText3.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (count == 0)
				{
					searchEditTextClear3.setVisibility(View.INVISIBLE);
				}
				
				else
				{
					searchEditTextClear3.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchEditText3.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

		searchEditText3.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					totalcount = 0;
					productCategories = category;
					
					Intent pricedescintent = new Intent(getApplicationContext(), SearchProductsActivity.class);
					pricedescintent.putExtra("isjump", true);
					
					if(getKeyword() == null)
					{
						pricedescintent.putExtra("keyword", searchEditText3.getText().toString()); // keyword
					}
					
					else
					{
						pricedescintent.putExtra("keyword", getKeyword() + " " + searchEditText3.getText().toString()); // keyword
					}

					if (!searchEditText3.getText().toString().equals(""))
					{
						startActivity(pricedescintent);
					}
					
					return true;
				}
				return false;
			}
		});

        if (productCategories == null) {
            searchEditText3.setHint(getString(R.string.search) + " in " + getKeyword());
        } else if (isjump) {
            searchEditText3.setHint(getString(R.string.search) + " in " + productCategories.getTitle() + " > " + getKeyword());
        } else {
            searchEditText3.setHint(getString(R.string.search) + " in " + getIntent().getStringExtra("parent") + " > " + productCategories.getTitle());
        }

		return view3;
    }
	
	// Show popup offering to search the keyword outside the current category
	private void searchpopup()
	{
		final RelativeLayout popupRelativeLayout = (RelativeLayout) findViewById(R.id.search_products_rl_popup);
		popupRelativeLayout.setVisibility(View.VISIBLE);
		TextView popupTextView = (TextView) findViewById(R.id.search_products_tv_popup_description);
		popupTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
		
		// The message receives totalcount as its number. Tapping it clears the static category and
		// starts a new search with the same keyword, so the new screen's category is null and its
		// requests send id 0.
		popupTextView.setText(String.format(getString(R.string.search_empty_message), totalcount));
		
		popupTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				productCategories = null;
				
				Intent intent = new Intent(getApplicationContext(), SearchProductsActivity.class);
				intent.putExtra("isjump", true);
				intent.putExtra("keyword", getKeyword()); // keyword (previous)
				startActivity(intent);
			}
		});
		
		ImageButton closeImageButton = (ImageButton) findViewById(R.id.search_products_ib_popup_close);
		closeImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Closing only hides the popup; a later empty result can show it again.
				popupRelativeLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Returns the "keyword" extra, or the "scan" extra when the keyword is empty, and null when
	 * both are missing. Any call with an empty keyword also sets hideSearchView, so header checks
	 * only see it after getKeyword has run; onCreate calls it only when isjump is true.
	 */
	private String getKeyword()
	{
		String keyword = getIntent().getStringExtra("keyword");
		if (TextUtils.isEmpty(keyword))
		{
			// opened from a barcode scan: no search field is shown
			keyword = getIntent().getStringExtra("scan");
			hideSearchView = true;
		}
		return keyword;
	}

	/**
	 * Fetches one page for the visible tab. doInBackground asks WebServices.getProductsNew to fill
	 * page. onPostExecute then appends the page on the UI thread and updates total, the counter,
	 * the adapter, the headers and the footer, and handles empty and single results.
	 */
	private class GetProductsNew extends AsyncTask<Void, Void, Void>
	{
		private int id;
		// The page is gathered here in the background and added to its tab's list, which the
		// adapter reads, on the UI thread in onPostExecute.
		private ArrayList<Products> page = new ArrayList<Products>(), list;
		private boolean failed;

        @Override
		protected Void doInBackground(Void... params)
		{
			// The list is chosen once, so the page is added to the list of the tab that asked,
			// even if the visible tab changes before onPostExecute.
			list = listviewtype == 1 ? popularityArrayList : listviewtype == 2 ? priceasecArrayList : pricedescArrayList;
			try
			{
				// With no category, id 0 is sent. A category id that is not a number throws and
				// ends in the failed path.
				if (category == null)
				{
					id = 0;
				}
				
				else
				{
					id = Integer.parseInt(category.getId());
				}
				
				// A search sends the keyword; browsing sends an empty string. The sort key per tab
				// is "ViewCountD" for popularity, "Price" for ascending and "PriceD" for
				// descending, each with that tab's own page counter.
				if (isjump)
				{
					if (listviewtype == 1)
					{
						// The tab's own page counter is passed, and rowcount takes the value
						// returned.
						rowcount = WebServices.getProductsNew(page, currentpopularity, id, getKeyword(), "ViewCountD", new JSONArray(), new JSONArray(), getApplicationContext());
					}

					else if (listviewtype == 2)
					{
						rowcount = WebServices.getProductsNew(page, currentpriceasec, id, getKeyword(), "Price", new JSONArray(), new JSONArray(), getApplicationContext());
					}

					else
					{
						rowcount = WebServices.getProductsNew(page, currentpricedesc, id, getKeyword(), "PriceD", new JSONArray(), new JSONArray(), getApplicationContext());
					}
				}

				else
				{
					if (listviewtype == 1)
					{
						rowcount = WebServices.getProductsNew(page, currentpopularity, id, "", "ViewCountD", new JSONArray(), new JSONArray(), getApplicationContext());
					}

					else if (listviewtype == 2)
					{
						rowcount = WebServices.getProductsNew(page, currentpriceasec, id, "", "Price", new JSONArray(), new JSONArray(), getApplicationContext());
					}

					else
					{
						rowcount = WebServices.getProductsNew(page, currentpricedesc, id, "", "PriceD", new JSONArray(), new JSONArray(), getApplicationContext());
					}
				}
			}
			
			catch(Exception e)
			{
				// onPostExecute still runs, with the previous rowcount. It adds no rows, reports
				// the failure and keeps the page counter, so a later scroll asks for this page
				// again.
				e.printStackTrace();
				failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// On failure nothing from page is added, and total keeps its earlier value, so
			// onScroll still compares against the last known count.
			if (!failed)
			{
				list.addAll(page);
				total = totalcount;
			}

			// A browse screen, whose searchKeyword is empty, closes when the server reports zero
			// rows. After a failed request rowcount keeps its last value, 1 at the start, so a
			// failed first fetch keeps the screen open and shows the error dialog.
			if (rowcount == 0 && Utils.isEmptyString(searchKeyword)) {
				finish();
			} else {
				Utils.removeProgressDialog();
				// allow the next page to be loaded on scroll
				isloading = false;

				if (failed)
				{
					Utils.createDialog(SearchProductsActivity.this, getString(R.string.web_service_error), alertDialog);
				}

				if (isjump)
				{
					if (listviewtype == 1)
					{
						// Page counters are 1-based and advance after every page that arrives,
						// ready for the next scroll request.
						currentpopularity += failed ? 0 : 1;

						// Sorted by the natural order of Products after each page, so new rows are
						// placed within the whole list rather than left at the end.
						Collections.sort(popularityArrayList);

						// The adapter and headers are created on the tab's first page only; later
						// pages just notify the adapter.
						if (popularityAdapter != null)
						{
							popularityAdapter.notifyDataSetChanged();
						}

						else
						{
							popularityAdapter = new PopularityAdapter();

                            if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
                            {
                                // A view can have only one parent, so headerview1() runs once per
                                // list and inflates a fresh header each time, which reads its own
                                // field.
                                popularityListView.addHeaderView(headerview1());
                                priceasecListView.addHeaderView(headerview1());
                                pricedescListView.addHeaderView(headerview1());
                            }

							popularityListView.setAdapter(popularityAdapter);
							// The scroll listener is attached only now, so onScroll cannot page
							// before this tab's first page exists.
							popularityListView.setOnScrollListener(SearchProductsActivity.this);
						}

						// A search with exactly one result opens that product at once, through
						// GetProductDetail with index 0. An empty result shows the empty text
						// instead.
						if(popularityArrayList.size() == 1)
						{
							itemselected = 0;
							
							servicetype = MethodName.GETPRODUCT.getMethodName();
							ValidateConnection(true);
						}
						
						else if (popularityArrayList.size() == 0)
						{
							emptyTextView.setVisibility(View.VISIBLE);
						}
					}

					else if (listviewtype == 2)
					{
						currentpriceasec += failed ? 0 : 1;

						Collections.sort(priceasecArrayList);

						if (priceAsecAdapter != null)
						{
							priceAsecAdapter.notifyDataSetChanged();
						}

						else
						{
							priceAsecAdapter = new PriceAsecAdapter();

                            // One check on the popularity list guards all three lists, because
                            // headers are always added to the three together. For example, a first
                            // page in this tab adds headerview2 to every list, and a later first
                            // page in tab 1 finds one header and adds none. Each list therefore
                            // gets its header before its own setAdapter.
                            if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
                            {
								popularityListView.addHeaderView(headerview2());
								priceasecListView.addHeaderView(headerview2());
								pricedescListView.addHeaderView(headerview2());
                            }

							priceasecListView.setAdapter(priceAsecAdapter);
							priceasecListView.setOnScrollListener(SearchProductsActivity.this);
						}
						
						if (priceasecArrayList.size() == 0)
						{
							emptyTextView.setVisibility(View.VISIBLE);
						}
						
						// In the price tabs, an empty search also opens the popup when totalcount
						// is above zero. It offers the same keyword without the category.
						if(priceasecArrayList.size() == 0 && totalcount > 0)
						{
							searchpopup();
						}
					}

					else
					{
						currentpricedesc += failed ? 0 : 1;

						Collections.sort(pricedescArrayList);

						if (priceDescAdapter != null)
						{
							priceDescAdapter.notifyDataSetChanged();
						}

						else
						{
							priceDescAdapter = new PriceDescAdapter();

							if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
							{
								popularityListView.addHeaderView(headerview3());
								priceasecListView.addHeaderView(headerview3());
								pricedescListView.addHeaderView(headerview3());
							}

							pricedescListView.setAdapter(priceDescAdapter);
							pricedescListView.setOnScrollListener(SearchProductsActivity.this);
						}
						
						if (pricedescArrayList.size() == 0)
						{
							emptyTextView.setVisibility(View.VISIBLE);
						}
						
						if(pricedescArrayList.size() == 0 && totalcount > 0)
						{
							searchpopup();
						}
					}
				}

				else
				{
					// When browsing, the same steps run without the single-result, empty-text and
					// popup handling.
					if (listviewtype == 1)
					{
						currentpopularity += failed ? 0 : 1;

						Collections.sort(popularityArrayList);

						if (popularityAdapter != null)
						{
							popularityAdapter.notifyDataSetChanged();
						}

						else
						{
							popularityAdapter = new PopularityAdapter();

                            if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
                            {
                                popularityListView.addHeaderView(headerview1());
                                priceasecListView.addHeaderView(headerview1());
                                pricedescListView.addHeaderView(headerview1());
                            }

							popularityListView.setAdapter(popularityAdapter);
							popularityListView.setOnScrollListener(SearchProductsActivity.this);
						}
					}

					else if (listviewtype == 2)
					{
						currentpriceasec += failed ? 0 : 1;

						Collections.sort(priceasecArrayList);

						if (priceAsecAdapter != null)
						{
							priceAsecAdapter.notifyDataSetChanged();
						}

						else
						{
							priceAsecAdapter = new PriceAsecAdapter();

                            if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
                            {
                                popularityListView.addHeaderView(headerview2());
                                priceasecListView.addHeaderView(headerview2());
                                pricedescListView.addHeaderView(headerview2());
                            }

							priceasecListView.setAdapter(priceAsecAdapter);
							priceasecListView.setOnScrollListener(SearchProductsActivity.this);
						}
					}

					else
					{
						currentpricedesc += failed ? 0 : 1;

						Collections.sort(pricedescArrayList);

						if (priceDescAdapter != null)
						{
							priceDescAdapter.notifyDataSetChanged();
						}

						else
						{
							priceDescAdapter = new PriceDescAdapter();

                            if (!hideSearchView && popularityListView.getHeaderViewsCount() == 0)
                            {
                                popularityListView.addHeaderView(headerview3());
                                priceasecListView.addHeaderView(headerview3());
                                pricedescListView.addHeaderView(headerview3());
                            }

							pricedescListView.setAdapter(priceDescAdapter);
							pricedescListView.setOnScrollListener(SearchProductsActivity.this);
						}
					}
				}

				// The loading footer is removed after every page, successful or failed, so the
				// next onScroll can add it again.
				if (listviewtype == 1)
				{
					if(popularityListView.getFooterViewsCount() == 1)
					{
						popularityListView.removeFooterView(loadingfooterView1);
					}
				}
				
				else if (listviewtype == 2)
				{
					if(priceasecListView.getFooterViewsCount() == 1)
					{
						priceasecListView.removeFooterView(loadingfooterView2);
					}
				}
				
				else if (listviewtype == 3)
				{
					if(pricedescListView.getFooterViewsCount() == 1)
					{
						pricedescListView.removeFooterView(loadingfooterView3);
					}
				}
			}
		}
	}

	/**
	 * Fetches the tapped product of the visible tab into the static
	 * ProductDetailActivity.productDetail, records it in the history, and then opens
	 * ProductDetailActivity with its id.
	 */
	private class GetProductDetail extends AsyncTask<Void, Void, Void>
	{
		// Set once the product has been fetched. A failed fetch leaves the static detail on the
		// product opened before, which must not be shown for this one.
		private boolean fetched;

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if (listviewtype == 1)
				{
					// The row's id and site id strings are parsed to int. A bad value, or an index
					// outside the list, throws and leaves fetched false.
					ProductDetailActivity.productDetail = WebServices.getProduct(Integer.parseInt(popularityArrayList.get(itemselected).getId()), Integer.parseInt(popularityArrayList.get(itemselected).getSiteid()));
				}

				else if (listviewtype == 2)
				{
					ProductDetailActivity.productDetail = WebServices.getProduct(Integer.parseInt(priceasecArrayList.get(itemselected).getId()), Integer.parseInt(priceasecArrayList.get(itemselected).getSiteid()));
				}

				else
				{
					ProductDetailActivity.productDetail = WebServices.getProduct(Integer.parseInt(pricedescArrayList.get(itemselected).getId()), Integer.parseInt(pricedescArrayList.get(itemselected).getSiteid()));
				}
				// Set before the history call, so a failure in addHistory still lets the detail
				// screen open.
				fetched = true;
				
				if(ProductDetailActivity.productDetail != null)
				{
					// A screen opened from a scan records a scan entry and marks the detail as
					// scanned; any other screen records an open entry.
					int type = CommonStrings.PRODUCT_HISTORY_TYPE_OPEN;
					String scanKeyword = getIntent().getStringExtra("scan");
					if (!TextUtils.isEmpty(scanKeyword)) {
						type = CommonStrings.PRODUCT_HISTORY_TYPE_SCAN;
						ProductDetailActivity.isscanned = true;
					}

					WebServices.addHistory(type, Integer.parseInt(ProductDetailActivity.productDetail.getId()), ProductDetailActivity.productDetail.getName());
				}
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{		
			Utils.removeProgressDialog();
			
			// A product that came back null opens nothing and shows no dialog; only a failed fetch
			// shows the error.
			if(fetched && ProductDetailActivity.productDetail != null)
			{
				Intent productintent = new Intent(getApplicationContext(), ProductDetailActivity.class);
			
				ArrayList<Products> tempArrayList;

				if (listviewtype == 1)
				{
					tempArrayList = popularityArrayList;
				}

				else if (listviewtype == 2)
				{
					tempArrayList = priceasecArrayList;
				}

				else
				{
					tempArrayList = pricedescArrayList;
				}

				// Reads the row on the UI thread, and only when itemselected is still inside the
				// list.
				if(tempArrayList != null && itemselected < tempArrayList.size())
				{
					productintent.putExtra("productid", tempArrayList.get(itemselected).getId());
					// Passes "from" on with the same default of 3 that onCreate uses.
					productintent.putExtra("from", getIntent().getIntExtra("from", 3));
					startActivity(productintent);
				}
			}

			else if (!fetched)
			{
				Utils.createDialog(SearchProductsActivity.this, getString(R.string.web_service_error), alertDialog);
			}
		}
	}

	/**
	 * Serves popularityArrayList to its list view. getItem and getItemId both return the position,
	 * which onItemClick uses as the index into the list.
	 */
	private class PopularityAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return popularityArrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		// Set the shop logo of the list item
		private void setLogoView(String siteid, View vi)
		{
			ImageView shopLogoImageView = (ImageView) vi.findViewById(R.id.search_products_iv_store_logo);

			// Scans MainActivity.sitesArrayList for an id that matches ignoring case and shows the
			// first match's thumbnail. With no match, the logo keeps its layout default.
			for (Sites site : MainActivity.sitesArrayList)
			{
				if (site.getId().equalsIgnoreCase(siteid))
				{
					imageLoader.DisplayImage(site.getCustomerthumburl(), shopLogoImageView);
					break;
				}
			}
		}

		/**
		 * Inflates a new row on every call and does not reuse convertView. Any exception while
		 * filling the row is printed, and the partly filled row is still returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi;

			LayoutInflater inflater = getLayoutInflater();
			vi = inflater.inflate(R.layout.search_products_lv_item, parent, false);

			try
			{
				setLogoView(popularityArrayList.get(position).getSiteid(), vi);

				ImageView productImageView = (ImageView) vi.findViewById(R.id.search_products_lv_item_iv_product);

				// The product image is requested at 200 by 200 through Utils.imageURLForSize.
				imageLoader.DisplayImage(Utils.imageURLForSize(popularityArrayList.get(position).getImage(), 200, 200), productImageView);

				TextView productTitleTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_title);
				productTitleTextView.setText(popularityArrayList.get(position).getName());

				TextView productDescriptionTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_description);
				productDescriptionTextView.setText(popularityArrayList.get(position).getDescription());

				TextView priceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price);
				TextView smallpriceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price_small);
				TextView oldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice);
				TextView smalloldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice_small);
				
				oldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smalloldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productTitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productDescriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "light"));
				priceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smallpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

				// the discount end date holds epoch milliseconds between parentheses
				boolean isdiscount = false;

				try
				{
					// An empty end date, missing parentheses, a non-numeric value or a null field
					// all leave isdiscount false, so the normal price is shown. The discount
					// applies only while the end time is later than now and the discount price is
					// above 0.
					if (!popularityArrayList.get(position).getDiscountenddate().equals(""))
					{
						String dateString = popularityArrayList.get(position).getDiscountenddate().substring(popularityArrayList.get(position).getDiscountenddate().lastIndexOf("(") + 1, popularityArrayList.get(position).getDiscountenddate().lastIndexOf(")"));

						if (Long.parseLong(dateString) - System.currentTimeMillis() > 0 && Float.parseFloat(popularityArrayList.get(position).getDiscountpriceincvat()) > 0.0f)
						{
							isdiscount = true;
						}
					}
				}
				
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if (isdiscount)
				{
					// getCorrectFormatString splits a price into two strings, shown in the large
					// and the small price views. The old price goes into the old-price views, and
					// the cutoff image is widened to the sum of their text widths so it spans the
					// whole old price.
					String[] discountprice = Utils.getCorrectFormatString(popularityArrayList.get(position).getDiscountpriceincvat());
					priceTextView.setText(discountprice[0]);
					smallpriceTextView.setText(discountprice[1]);
					
					String[] normalprice = Utils.getCorrectFormatString(popularityArrayList.get(position).getPriceincvat());
					oldpriceTextView.setText(normalprice[0]);
					smalloldpriceTextView.setText(normalprice[1]);
					
					ImageView cutoffImageView = (ImageView) vi.findViewById(R.id.discount_nearby_lv_item_iv_cutoff);
					RelativeLayout.LayoutParams cuttoffparams = (RelativeLayout.LayoutParams) cutoffImageView.getLayoutParams();
					cuttoffparams.width = Utils.getTextWidth(oldpriceTextView) + Utils.getTextWidth(smalloldpriceTextView);
					cutoffImageView.setLayoutParams(cuttoffparams);
				}
				
				else
				{
					String[] price = Utils.getCorrectFormatString(popularityArrayList.get(position).getPriceincvat());
					priceTextView.setText(price[0]);
					smallpriceTextView.setText(price[1]);
				}

                ImageView statusImageView = (ImageView) vi.findViewById(R.id.product_stock_status);
                // The status dot is drawn only in the shop version; otherwise the image keeps its
                // layout default.
                if(shopVersion)
                {
                    String stock = popularityArrayList.get(position).getStock();

                    // green when stock is known, red otherwise
                    Bitmap tempbitmap;

                    if(stock != null && !stock.isEmpty())
                    {
                        tempbitmap = Utils.drawCircle("green");
                    }
                    else
                    {
                        tempbitmap = Utils.drawCircle("red");
                    }

                    statusImageView.setImageBitmap(tempbitmap);
                }
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return vi;
		}
	}

	/**
	 * Builds the same rows as PopularityAdapter, for priceasecArrayList, with position as both the
	 * item and the id.
	 */
	private class PriceAsecAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return priceasecArrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		// Set the shop logo of the list item
		private void setLogoView(String siteid, View vi)
		{
			ImageView shopLogoImageView = (ImageView) vi.findViewById(R.id.search_products_iv_store_logo);

			// Same case-insensitive first-match lookup of the site thumbnail as in
			// PopularityAdapter.
			for (Sites site : MainActivity.sitesArrayList)
			{
				if (site.getId().equalsIgnoreCase(siteid))
				{
					imageLoader.DisplayImage(site.getCustomerthumburl(), shopLogoImageView);
					break;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = null;

			try
			{
				LayoutInflater inflater = getLayoutInflater();
				vi = inflater.inflate(R.layout.search_products_lv_item, parent, false);

				setLogoView(priceasecArrayList.get(position).getSiteid(), vi);

				ImageView productImageView = (ImageView) vi.findViewById(R.id.search_products_lv_item_iv_product);

				imageLoader.DisplayImage(Utils.imageURLForSize(priceasecArrayList.get(position).getImage(), 200, 200), productImageView);

				TextView productTitleTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_title);
				productTitleTextView.setText(priceasecArrayList.get(position).getName());

				TextView productDescriptionTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_description);
				productDescriptionTextView.setText(priceasecArrayList.get(position).getDescription());

				TextView priceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price);
				TextView smallpriceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price_small);
				TextView oldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice);
				TextView smalloldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice_small);
				
				oldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smalloldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productTitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productDescriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "light"));
				priceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smallpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

                ImageView statusImageView = (ImageView) vi.findViewById(R.id.product_stock_status);

                // The stock value is read here and used by the status dot below, which is drawn
                // only in the shop version.
                String stock = priceasecArrayList.get(position).getStock();

				// the discount end date holds epoch milliseconds between parentheses
				boolean isdiscount = false;

				try
				{
					if (!priceasecArrayList.get(position).getDiscountenddate().equals(""))
					{
						String dateString = priceasecArrayList.get(position).getDiscountenddate().substring(priceasecArrayList.get(position).getDiscountenddate().lastIndexOf("(") + 1, priceasecArrayList.get(position).getDiscountenddate().lastIndexOf(")"));

						// The discount is shown only when the bracketed end time is later than now
						// and the discount price is above 0; any parse failure falls back to the
						// normal price.
						if (Long.parseLong(dateString) - System.currentTimeMillis() > 0 && Float.parseFloat(priceasecArrayList.get(position).getDiscountpriceincvat()) > 0.0f)
						{
							isdiscount = true;
						}
					}
				}
				
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if (isdiscount)
				{
					String[] discountprice = Utils.getCorrectFormatString(priceasecArrayList.get(position).getDiscountpriceincvat());
					priceTextView.setText(discountprice[0]);
					smallpriceTextView.setText(discountprice[1]);
					
					String[] normalprice = Utils.getCorrectFormatString(priceasecArrayList.get(position).getPriceincvat());
					oldpriceTextView.setText(normalprice[0]);
					smalloldpriceTextView.setText(normalprice[1]);
					
					ImageView cutoffImageView = (ImageView) vi.findViewById(R.id.discount_nearby_lv_item_iv_cutoff);
					RelativeLayout.LayoutParams cuttoffparams = (RelativeLayout.LayoutParams) cutoffImageView.getLayoutParams();
					// The cutoff image spans both parts of the old price.
					cuttoffparams.width = Utils.getTextWidth(oldpriceTextView) + Utils.getTextWidth(smalloldpriceTextView);
					cutoffImageView.setLayoutParams(cuttoffparams);
				}
				
				else
				{
					String[] price = Utils.getCorrectFormatString(priceasecArrayList.get(position).getPriceincvat());
					priceTextView.setText(price[0]);
					smallpriceTextView.setText(price[1]);
				}

                // green when stock is known, red otherwise
                if(shopVersion)
                {
                    Bitmap tempbitmap;

                    if(stock != null && !stock.isEmpty())
                    {
                        tempbitmap = Utils.drawCircle("green");
                    }
                    else
                    {
                        tempbitmap = Utils.drawCircle("red");
                    }

                    statusImageView.setImageBitmap(tempbitmap);
                }
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return vi;
		}
	}

	/**
	 * Builds the same rows as PopularityAdapter, for pricedescArrayList, with position as both the
	 * item and the id.
	 */
	private class PriceDescAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return pricedescArrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		// Set the shop logo of the list item
		private void setLogoView(String siteid, View vi)
		{
			ImageView shopLogoImageView = (ImageView) vi.findViewById(R.id.search_products_iv_store_logo);

			// Same case-insensitive first-match lookup of the site thumbnail as in
			// PopularityAdapter.
			for (Sites site : MainActivity.sitesArrayList)
			{
				if (site.getId().equalsIgnoreCase(siteid))
				{
					imageLoader.DisplayImage(site.getCustomerthumburl(), shopLogoImageView);
					break;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi;

			LayoutInflater inflater = getLayoutInflater();
			vi = inflater.inflate(R.layout.search_products_lv_item, parent, false);

			try
			{
				// The product is read once and used for the logo, image, texts and stock; the
				// discount check below reads the list again.
				Products product = pricedescArrayList.get(position);

				setLogoView(product.getSiteid(), vi);

				ImageView productImageView = (ImageView) vi.findViewById(R.id.search_products_lv_item_iv_product);

				imageLoader.DisplayImage(Utils.imageURLForSize(product.getImage(), 200, 200), productImageView);

				TextView productTitleTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_title);
				productTitleTextView.setText(product.getName());

				TextView productDescriptionTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_description);
				productDescriptionTextView.setText(product.getDescription());

				TextView priceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price);
				TextView smallpriceTextView = (TextView) vi.findViewById(R.id.search_products_lv_item_tv_price_small);
				TextView oldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice);
				TextView smalloldpriceTextView = (TextView) vi.findViewById(R.id.discount_nearby_lv_item_tv_oldprice_small);
				
				oldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smalloldpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productTitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				productDescriptionTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "light"));
				priceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				smallpriceTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

				// the discount end date holds epoch milliseconds between parentheses
				boolean isdiscount = false;

				try
				{
					if (!pricedescArrayList.get(position).getDiscountenddate().equals(""))
					{
						String dateString = pricedescArrayList.get(position).getDiscountenddate().substring(pricedescArrayList.get(position).getDiscountenddate().lastIndexOf("(") + 1, pricedescArrayList.get(position).getDiscountenddate().lastIndexOf(")"));

						// The discount is shown only when the bracketed end time is later than now
						// and the discount price is above 0; any parse failure falls back to the
						// normal price.
						if (Long.parseLong(dateString) - System.currentTimeMillis() > 0 && Float.parseFloat(pricedescArrayList.get(position).getDiscountpriceincvat()) > 0.0f)
						{
							isdiscount = true;
						}
					}
				}
				
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if (isdiscount)
				{
					String[] discountprice = Utils.getCorrectFormatString(pricedescArrayList.get(position).getDiscountpriceincvat());
					priceTextView.setText(discountprice[0]);
					smallpriceTextView.setText(discountprice[1]);
					
					String[] normalprice = Utils.getCorrectFormatString(pricedescArrayList.get(position).getPriceincvat());
					oldpriceTextView.setText(normalprice[0]);
					smalloldpriceTextView.setText(normalprice[1]);
					
					ImageView cutoffImageView = (ImageView) vi.findViewById(R.id.discount_nearby_lv_item_iv_cutoff);
					RelativeLayout.LayoutParams cuttoffparams = (RelativeLayout.LayoutParams) cutoffImageView.getLayoutParams();
					// The cutoff image spans both parts of the old price.
					cuttoffparams.width = Utils.getTextWidth(oldpriceTextView) + Utils.getTextWidth(smalloldpriceTextView);
					cutoffImageView.setLayoutParams(cuttoffparams);
				}
			
				else
				{
					String[] price = Utils.getCorrectFormatString(pricedescArrayList.get(position).getPriceincvat());
					priceTextView.setText(price[0]);
					smallpriceTextView.setText(price[1]);
				}

                ImageView statusImageView = (ImageView) vi.findViewById(R.id.product_stock_status);

                String stock = product.getStock();

                // green when stock is known, red otherwise
                if(shopVersion)
                {
                    Bitmap tempbitmap;

                    if(stock != null && !stock.isEmpty())
                    {
                        tempbitmap = Utils.drawCircle("green");
                    }
                    else
                    {
                        tempbitmap = Utils.drawCircle("red");
                    }

                    statusImageView.setImageBitmap(tempbitmap);
                }
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return vi;
		}
	}
}
