/*
 * Builds the store detail screen from the store handed over in the static stores field. onCreate
 * checks that field and picks the logo URL of the matching site. findviewbyid then binds the
 * views, and setup fills them, wires the clicks and ends with loadData, which fills the image
 * pager. Taps on route, phone and flyers open confirmation dialogs or other screens, passing data
 * through intent extras and static fields of the target activities. Two inner list adapters build
 * the opening hours grid and the flyer list, and a fragment pager adapter shows one prebuilt view
 * per store image.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.telvavo.android.entity.Stores;
import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.CustomListView;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

/**
 * Shows one store: images, address, route, phone, parking, opening hours and flyers. The store is
 * handed over through the static field stores, which must be set before launch and is cleared in
 * onDestroy, unless the screen is re-created.
 */
public class ShopDetailActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created in setup before loadData runs, because loadData hands its page views to this
	 * adapter.
	 */
	private PagerIndicatorAdapter pagerIndicatorAdapter;
	/**
	 * One inflated page per store image, filled by loadData and handed to the pager adapter as the
	 * same list object.
	 */
	private ArrayList<View> views = new ArrayList<View>();

	/**
	 * Holds the time the screen was made while OperationAdapter compares its weekday to bold
	 * today's row; FlyerAdapter.getView moves it to each flyer's end date and reads it back for
	 * the expiry check.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Set by FlyerAdapter.getView to the end date of the row being built.
	 */
	private Date endDate;
	/**
	 * Day of month as two digits, then the full month name in the default locale.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");

	/**
	 * Loop index of loadData, kept as a field, which is why each click listener copies it into a
	 * final local.
	 */
	private int i;

	private LinearLayout flyerLinearLayout;

	private CustomListView operationtimeListView;
	private CustomListView flyerListView;

	private ImageView defaultImageView;
	private ImageView viewpagerImageView;

	private TextView shopnameTextView;
	private TextView shopaddressTextView;
	private TextView shoprouteTextView;
	private TextView shopcontactTextView;
	private TextView shopoperationtitleTextView;
	private TextView specialOperationtimeTextView;

	private Button parkingButton;

	private ViewPager imageViewPager;
	private CirclePageIndicator imagePageIndicator;
	private ScrollView parentScrollView;

	public static Stores stores;
	/** The store shown, handed on when the screen is re-created. */
	private Stores store;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shop_detail);

		// The store check and logo lookup run only when the site list is loaded; otherwise a null
		// store is caught later in setup.
		if(sitesArrayList!=null)
		{
			if(stores==null)
			{
				GoBackToMain();

				return;
			}

			for(int i=0;i<sitesArrayList.size();i++)
			{
				// First site whose id equals the store's site id wins; with no match, logourl
				// keeps whatever value it had.
				if(stores.getSiteid().equals(sitesArrayList.get(i).getId()))
				{
					logourl=sitesArrayList.get(i).getCustomerbarurl();

					break;
				}
			}
		}

		store = stores;
		header("");
		// Footer selection defaults to 4 when the launching intent has no from extra.
		footer(getIntent().getIntExtra("from", 4));

		isfinish = true;

		// Must run before setup, which uses every view field bound here.
		findviewbyid();

		setup();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleared so a later launch that does not set stores goes back to main instead of showing
		// this store. A screen that is re-created hands its store on to the new instance.
		stores = isChangingConfigurations() ? store : null;
	}

	private void makePhoneCallDialog(String message)
	{
		// The yes and no roles are swapped against the button slots: the positive button is no and
		// only cancels, the negative button is yes and places the call.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ShopDetailActivity.this, android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder.setTitle(R.string.title).setMessage(message).setPositiveButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				makePhoneCall();
			}
		});

		// Kept in the shared alertDialog field, which each dialog builder in this class overwrites
		// with its latest dialog.
		alertDialog = alertDialogBuilder.create();

		if(!alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	private void createGetRouteDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ShopDetailActivity.this, android.R.style.Theme_Holo_Dialog));
		alertDialogBuilder.setTitle(R.string.title).setMessage(getString(R.string.route_message)).setPositiveButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				getRoute();
			}
		});

		alertDialog = alertDialogBuilder.create();

		if(!alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	private void makePhoneCall()
	{
		// Every character that is not a digit is removed, so "+31 (0)20-123" dials 31020123.
		// ACTION_CALL places the call directly rather than opening the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + stores.getPhone().replaceAll("[^0-9]", "")));
		startActivity(intent);
	}

	private void getRoute()
	{
		// Start point comes from the latitude and longitude string extras of the launching intent,
		// and the destination from the store's coordinates.
		String URL = "http://maps.google.com/maps?f=d&hl=en&saddr=" + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude") + "&daddr=" + stores.getLatitude() + "," + stores.getLongitude();

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(URL));

		// Targets the Maps activity by explicit class name, so startActivity throws
		// ActivityNotFoundException when that app is not installed.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.shop_detail_tv_route:

			createGetRouteDialog();

			break;

		case R.id.shop_detail_tv_contact:

			// The message keeps digits and hyphens only, so "020-123 45" is shown as 020-12345;
			// the call itself strips the hyphens as well.
			makePhoneCallDialog(stores.getPhone().replaceAll("[^0-9-]", ""));

			break;

		case R.id.shop_detail_btn_parking:

			Intent intent = new Intent(getApplicationContext(), ShopParkingInfoActivity.class);

			// The parking screen receives the store's parking text as the parkinginfo extra.
			intent.putExtra("parkinginfo", stores.getParkinginfo());

			startActivity(intent);

			break;
		}
	}

	@Override
	public void onTaskComplete(Boolean result)
	{
	}

	private void findviewbyid()
	{
		defaultImageView = (ImageView) findViewById(R.id.shop_detail_iv_default);

		parkingButton = (Button) findViewById(R.id.shop_detail_btn_parking);

		shopnameTextView = (TextView) findViewById(R.id.shop_detail_tv_title);
		shopaddressTextView = (TextView) findViewById(R.id.shop_detail_tv_address);
		shoprouteTextView = (TextView) findViewById(R.id.shop_detail_tv_route);
		shopcontactTextView = (TextView) findViewById(R.id.shop_detail_tv_contact);
		shopoperationtitleTextView = (TextView) findViewById(R.id.shop_detail_tv_operationtime_title);

		imageViewPager = (ViewPager) findViewById(R.id.shop_detail_vp_image);
		imagePageIndicator = (CirclePageIndicator) findViewById(R.id.shop_detail_pi_image);

		flyerLinearLayout = (LinearLayout) findViewById(R.id.shop_detail_ll_flyer);

		operationtimeListView = (CustomListView) findViewById(R.id.shop_detail_lv_operationtime);
		flyerListView = (CustomListView) findViewById(R.id.shop_detail_lv_flyer);

		parentScrollView = (ScrollView) findViewById(R.id.shop_detail_sv_detail);

		viewpagerImageView=(ImageView)findViewById(R.id.shop_detail_iv_viewpager);

		specialOperationtimeTextView=(TextView)findViewById(R.id.shop_detail_tv_specialoperationtime);
	}

	private void setup()
	{
		// Needs both the store and its opening hours list; without either, the screen returns to
		// main and nothing is shown.
		if(stores!=null && stores.getOperationhourArrayList()!=null)
		{
			parkingButton.setOnClickListener(this);

			shoprouteTextView.setOnClickListener(this);
			shopcontactTextView.setOnClickListener(this);

			operationtimeListView.setAdapter(new OperationAdapter());

			// The folders list must not be null here; an empty list hides the whole flyer section.
			if(stores.getFoldersArrayList().size() > 0)
			{
				flyerListView.setAdapter(new FlyerAdapter());

				flyerLinearLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				flyerLinearLayout.setVisibility(View.GONE);
			}

			// Parking info must be non-null, since equals is called on it. When it is empty the
			// button keeps the visibility set in the layout.
			if(!stores.getParkinginfo().equals(""))
			{
				parkingButton.setVisibility(View.VISIBLE);
			}

			parkingButton.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			// The first store image, if any, goes into the default image view apart from the pager
			// pages.
			if(!stores.getStoreImageArrayList().isEmpty())
			{
				imageLoader.DisplayDetailedImage(stores.getStoreImageArrayList().get(0).getUrl(), defaultImageView);
			}

			shopnameTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
			shopnameTextView.setText(stores.getName());

			shopaddressTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			shopaddressTextView.setText(stores.getAddress1() + " " + stores.getAddress2() + " " + stores.getAddressno() + "\n" + stores.getZipcode() + " " + stores.getCity());

			shoprouteTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			shoprouteTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + getString(R.string.route) + "</font></u></b>"));

			shopcontactTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			shopcontactTextView.setText(Html.fromHtml("<b><u><font color='#0080ff'>" + stores.getPhone() + "</font></u></b>"));

			shopoperationtitleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			imagePageIndicator.setPageColor(Color.GRAY);
			imagePageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));

			pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());

			// Keeping as many offscreen pages as there are images keeps every image page attached
			// while swiping.
			imageViewPager.setOffscreenPageLimit(stores.getStoreImageArrayList().size());
			imageViewPager.setAdapter(pagerIndicatorAdapter);

			imagePageIndicator.setViewPager(imageViewPager);

			specialOperationtimeTextView.setText(stores.getSpecialOperationHourHtmlString());

			// Order matters on a move: the pager's call clears the disallow flag up its parent
			// chain, and the scroll view's call then sets it again on itself, so the scroll view
			// stops taking horizontal drags. The reverse order would clear the scroll view's flag
			// again.
			imageViewPager.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent ev)
				{
					switch(ev.getAction())
					{
					case MotionEvent.ACTION_MOVE:

						imageViewPager.requestDisallowInterceptTouchEvent(false);
						parentScrollView.requestDisallowInterceptTouchEvent(true);

						break;

					case MotionEvent.ACTION_UP:

						parentScrollView.requestDisallowInterceptTouchEvent(false);
						imageViewPager.requestDisallowInterceptTouchEvent(false);

						break;

					default:

						break;
					}

					// Returning false leaves the event to the ViewPager's own touch handling.
					return false;
				}
			});

			// Runs after the adapter is attached, so its notifyDataSetChanged moves the pager from
			// zero pages to one per image.
			loadData();

			viewpagerImageView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean propagate = false;

					// Down and move keep the scroll view from intercepting. Up lets it intercept
					// again and reports the event as consumed, and any other action goes to the
					// image view's own handler.
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:

						parentScrollView.requestDisallowInterceptTouchEvent(true);

						break;

					case MotionEvent.ACTION_MOVE:

						parentScrollView.requestDisallowInterceptTouchEvent(true);

						break;

					case MotionEvent.ACTION_UP:

						parentScrollView.requestDisallowInterceptTouchEvent(false);

						propagate = true;

						break;

					default:

						propagate = viewpagerImageView.onTouchEvent(event);
					}

					return propagate;
				}
			});
		}

		else
		{
			GoBackToMain();
		}
	}

	private class OperationAdapter extends BaseAdapter
	{
		/**
		 * Seven slots, index 0 to 6, each holding the hours text for day string "1" to "7".
		 */
		private String[] timetext;

		public OperationAdapter()
		{
			timetext = new String[7];

			// For each slot, the first entry whose day string is the slot index plus one supplies
			// "opening - closing". For example, an entry for day "1" with 09:00 and 18:00 gives
			// timetext[0] = "09:00 - 18:00". A slot gets the closed text once the scan reaches the
			// last entry without a match, and later duplicates of a day are ignored because of the
			// break.
			if(stores.getOperationhourArrayList().size() > 0)
			{
				for(int i = 0; i < timetext.length; i++)
				{
					for(int j = 0; j < stores.getOperationhourArrayList().size(); j++)
					{
						if(stores.getOperationhourArrayList().get(j).getDayString().equals(String.valueOf(i + 1)))
						{
							timetext[i] = stores.getOperationhourArrayList().get(j).getOpeningtimeString() + " - " + stores.getOperationhourArrayList().get(j).getClosingtimeString();

							break;
						}
						else
						{
							if(j == stores.getOperationhourArrayList().size() - 1)
							{
								timetext[i] = getString(R.string.close);
							}
						}
					}
				}
			}
			else
			{
				// With no entries at all, every day shows the closed text.
				for(int i = 0; i < timetext.length; i++)
				{
					timetext[i] = getString(R.string.close);
				}
			}
		}

		@Override
		public int getCount()
		{
			// Four rows cover all seven days, whatever the number of entries: rows 0 to 2 show two
			// days each, and row 3 shows one. Days without an entry show the closed text.
			return 4;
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

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A new row is inflated on each call and the passed-in view is not reused. Each row
			// pairs slot k on the left with slot k + 4 on the right.
			View vi = getLayoutInflater().inflate(R.layout.shop_detail_lv_item, parent, false);

			TextView leftdayTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_item_tv_left_day);
			TextView lefttimeTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_item_tv_left_time);

			TextView rightdayTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_item_tv_right_day);
			TextView righttimeTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_item_tv_right_time);

			leftdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			lefttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			rightdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			righttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));

			if(position == 0)
			{
				leftdayTextView.setText(getResources().getStringArray(R.array.date_array)[0]);
				lefttimeTextView.setText(timetext[0]);

				rightdayTextView.setText(getResources().getStringArray(R.array.date_array)[4]);
				righttimeTextView.setText(timetext[4]);

				// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Here index 0 is
				// bolded on Monday (2) and index 4 on Friday (6). The same mapping holds on the
				// rows below: 3/7 for row 1, 4/1 for row 2 and 5 for row 3.
				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
				{
					leftdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					lefttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
				{
					rightdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					righttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}
			}

			else if(position == 1)
			{
				leftdayTextView.setText(getResources().getStringArray(R.array.date_array)[1]);
				lefttimeTextView.setText(timetext[1]);

				rightdayTextView.setText(getResources().getStringArray(R.array.date_array)[5]);
				righttimeTextView.setText(timetext[5]);

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
				{
					leftdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					lefttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
				{
					rightdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					righttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}
			}

			else if(position == 2)
			{
				leftdayTextView.setText(getResources().getStringArray(R.array.date_array)[2]);
				lefttimeTextView.setText(timetext[2]);

				rightdayTextView.setText(getResources().getStringArray(R.array.date_array)[6]);
				righttimeTextView.setText(timetext[6]);

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
				{
					leftdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					lefttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				{
					rightdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					righttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}
			}

			else
			{
				leftdayTextView.setText(getResources().getStringArray(R.array.date_array)[3]);
				lefttimeTextView.setText(timetext[3]);

				if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
				{
					leftdayTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
					lefttimeTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				}
			}

			return vi;
		}
	}

	private class FlyerAdapter extends BaseAdapter
	{
		public FlyerAdapter()
		{
		}

		@Override
		public int getCount()
		{
			// Expired flyers still count here; their rows are hidden in getView rather than left
			// out.
			return stores.getFoldersArrayList().size();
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

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			View vi = getLayoutInflater().inflate(R.layout.shop_detail_lv_flyer_item, parent, false);

			final TextView headerTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_flyer_item_tv_header);
			final TextView titleTextView = (TextView) vi.findViewById(R.id.shop_detail_lv_flyer_item_tv_title);

			headerTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));

			// The end date holds a millisecond timestamp between parentheses
			String result = stores.getFoldersArrayList().get(position).getEnddate().substring(stores.getFoldersArrayList().get(position).getEnddate().lastIndexOf("(") + 1, stores.getFoldersArrayList().get(position).getEnddate().lastIndexOf(")"));

			// Throws when the text has no parentheses or when the part between them is not a
			// number.
			endDate = new Date(Long.parseLong(result));
			calendar.setTime(endDate);

			String day;

			// Maps the weekday to the inherited days array, Monday at index 0 through Saturday at
			// 5, with Sunday falling to index 6.
			if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			{
				day = days[0];
			}
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
			{
				day = days[1];
			}
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
			{
				day = days[2];
			}
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
			{
				day = days[3];
			}
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			{
				day = days[4];
			}
			else if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			{
				day = days[5];
			}
			else
			{
				day = days[6];
			}

			titleTextView.setTypeface(Utils.createTypeface(getApplicationContext(), "thin"));
			// Shows the flyer title, then a line with the flyer_content text, the weekday name and
			// the formatted end date.
			titleTextView.setText(stores.getFoldersArrayList().get(position).getTitle() + "\n" + getString(R.string.flyer_content) + " " + day + " " + simpleDateFormat.format(endDate));

			final ImageView logoImageView = (ImageView) vi.findViewById(R.id.shop_detail_lv_flyer_item_iv_logo);

			imageLoader.DisplayDetailedImage(stores.getFoldersArrayList().get(position).getThumbnailurl(), logoImageView);

			logoImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A user with no id is asked to activate an account instead of opening the
					// flyer.
					if(Utils.getUserId(getApplicationContext()) == CommonStrings.USER_ID_NONE)
					{
						createdialog();
					}
					else
					{
						// The flyer is handed to WebviewActivity through its static folders field,
						// alongside id, title and raw end date extras.
						WebviewActivity.folders = null;

						Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);

						WebviewActivity.folders=stores.getFoldersArrayList().get(position);

						intent.putExtra("id", stores.getFoldersArrayList().get(position).getId());
						intent.putExtra("folderTitle", stores.getFoldersArrayList().get(position).getTitle());
						intent.putExtra("folderDate", stores.getFoldersArrayList().get(position).getEnddate());

						startActivity(intent);
					}
				}
			});

			// Once the current time is past the flyer's end date, the row is hidden but keeps its
			// place in the list.
			if(System.currentTimeMillis() > calendar.getTimeInMillis())
			{
				vi.setVisibility(View.GONE);
			}

			return vi;
		}
	}

	private void createdialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ShopDetailActivity.this, android.R.style.Theme_Holo_Dialog));

		// As in the other dialogs, the positive button is cancel and the negative button is
		// proceed, which opens the login screen.
		alertDialogBuilder.setTitle(R.string.title).setMessage(getString(R.string.activate_account_message)).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setNegativeButton(R.string.proceed, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Intent intent = new Intent(getApplicationContext(), LoginActivity2.class);
				startActivity(intent);
			}
		});

		alertDialog = alertDialogBuilder.create();

		if(!alertDialog.isShowing())
		{
			alertDialog.show();
		}
	}

	private void loadData()
	{
		for(i = 0; i < stores.getStoreImageArrayList().size(); i++)
		{
			// Inflated without a parent because ViewFragment returns the view later as its
			// content.
			View view = getLayoutInflater().inflate(R.layout.viewpager_item, null);

			ImageView imageView = (ImageView) view.findViewById(R.id.viewpager_item_iv_image);

			imageLoader.DisplayDetailedImage(stores.getStoreImageArrayList().get(i).getUrl(), imageView);

			// A final copy is needed because the listener runs later, when the field i already
			// equals the image count.
			final int index = i;

			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The full-screen screen receives the whole image list through its static
					// field and starts at the tapped index.
					FullScreenActivity.imagesArrayList = stores.getStoreImageArrayList();

					Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);

					intent.putExtra("index", index);
					startActivity(intent);
				}
			});

			views.add(view);
		}

		pagerIndicatorAdapter.setView(views);
		pagerIndicatorAdapter.notifyDataSetChanged();
	}

	/**
	 * Wraps one view built in advance instead of inflating its own layout, and returns that same
	 * view from onCreateView.
	 */
	public static class ViewFragment extends Fragment
	{
		private View view;

		public static ViewFragment newInstance(View view)
		{
			ViewFragment viewfragment = new ViewFragment();
			viewfragment.view = view;

			return viewfragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * FragmentPagerAdapter keeps the fragment made for each position, so getItem is called only
	 * when a position has no fragment yet. The page count is zero until setView supplies the list.
	 */
	private class PagerIndicatorAdapter extends FragmentPagerAdapter
	{
		private ArrayList<View> viewcontent;

		public PagerIndicatorAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);

			viewcontent = new ArrayList<View>();
		}

		@Override
		public Fragment getItem(int position)
		{
			return ViewFragment.newInstance(viewcontent.get(position));
		}

		@Override
		public int getCount()
		{
			return viewcontent.size();
		}

		public void setView(ArrayList<View> viewcontent)
		{
			this.viewcontent = viewcontent;
		}
	}
}
