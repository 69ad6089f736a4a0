/*
 * Shows product reviews as pages of a ViewPager with a circle page indicator. Reviews come from
 * the static reviews list, which has to be filled before this activity starts. loadData builds one
 * view per review, keeps them in views, and hands that list to the adapter. The adapter wraps each
 * prebuilt view in a ViewFragment, which returns it as its page. A fragment the framework
 * re-creates looks up its view by position in the current activity's views list.
 */
package nl.telvavo.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import nl.telvavo.android.entity.Reviews;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class ProductReviewActivity extends BaseActivity
{
	/**
	 * Static and shared: filled by the caller before the activity starts and read once in
	 * loadData, so changes after onCreate do not appear.
	 */
	public static ArrayList<Reviews> reviews = new ArrayList<Reviews>();
	
	private ViewPager reviewViewPager;
	private PagerIndicatorAdapter pagerIndicatorAdapter;
	private CirclePageIndicator reviewPageIndicator;
	/**
	 * Built once per activity and also read by ViewFragment instances the framework re-creates.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_review);		
		
		header(getIntent().getStringExtra("title"));
		// When no "from" extra is given, footer receives 3.
		footer(getIntent().getIntExtra("from", 3));
		isfinish = true;
				
		findviewbyid();
		setup();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onTaskComplete(final Boolean result) 
	{
		// Only the failure case needs handling; a true result leaves the screen as it is.
		if (! result) {
			showNoInternetMessage();
			Utils.removeProgressDialog();
		}
	}

	private void findviewbyid() 
	{
		reviewViewPager = (ViewPager) findViewById(R.id.product_review_vp_image);
		reviewPageIndicator = (CirclePageIndicator) findViewById(R.id.product_review_pi_image);
	}

	private void setup() 
	{
		// multiply for the display ratio
		float density = displayMetrics.density;
		// A stroke of 2 dp in pixels, e.g. a density of 1.5 gives 3 px.
		Float strokeWidth = (2 * density);
		
		reviewPageIndicator.setPageColor(Color.GRAY);
		reviewPageIndicator.setFillColor(Color.parseColor(getString(R.color.blue)));
		reviewPageIndicator.setStrokeColor(Color.parseColor(getString(R.color.light_grey)));
		reviewPageIndicator.setStrokeWidth(strokeWidth);
		
		pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager());
		reviewViewPager.setAdapter(pagerIndicatorAdapter);
		// The indicator library requires the pager to have an adapter before binding, so
		// setAdapter must come first.
		reviewPageIndicator.setViewPager(reviewViewPager);		//bind viewpager and indicator
		
		// Runs after binding, and loadData ends with notifyDataSetChanged so the pager and
		// indicator pick up the new page count.
		loadData();
	}

	private void loadData() {
		for(int i = 0; i < reviews.size(); i ++) {
				View view = getLayoutInflater().inflate(R.layout.reviews_viewpager_item, null);
				TextView reviewTitle = (TextView)view.findViewById(R.id.product_review_tv_title);
				TextView reviewName = (TextView)view.findViewById(R.id.product_review_tv_name);
				TextView reviewReview = (TextView)view.findViewById(R.id.product_review_tv_review);
				TextView reviewAdvTitle = (TextView)view.findViewById(R.id.product_review_tv_advantages);
				TextView reviewAdvantages = (TextView)view.findViewById(R.id.product_review_tv_advantages_content);
				TextView reviewDisTitle = (TextView)view.findViewById(R.id.product_review_tv_disadvantages);
				TextView reviewDisadvantages = (TextView)view.findViewById(R.id.product_review_tv_disadvantages_content);
				TextView reviewHoe = (TextView)view.findViewById(R.id.product_review_tv_hoe);
				TextView reviewHoeContent = (TextView)view.findViewById(R.id.product_review_tv_hoe_content);
				TextView reviewRaadt = (TextView)view.findViewById(R.id.product_review_tv_raadt);
				LinearLayout ratingLinearLayout = (LinearLayout)view.findViewById(R.id.product_review_ll_rating);
				
				reviewTitle.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				reviewAdvTitle.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				reviewDisTitle.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				reviewHoe.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				reviewRaadt.setTypeface(Utils.createTypeface(getApplicationContext(), "bold"));
				
				reviewTitle.setText(reviews.get(i).getTitle());
				reviewName.setText("door " + reviews.get(i).getName());
				reviewReview.setText(reviews.get(i).getReview());
				
				// An empty advantages string is replaced by a fallback text; both are rendered as
				// HTML.
				if (reviews.get(i).getAdvantages().equals(""))
					reviewAdvantages.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.review_noAdv)));
				else
					reviewAdvantages.setText(Html.fromHtml(reviews.get(i).getAdvantages()));
				
				if (reviews.get(i).getDisadvantages().equals(""))
					reviewDisadvantages.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.review_noDisAdv)));
				else
					reviewDisadvantages.setText(Html.fromHtml(reviews.get(i).getDisadvantages()));
				
				reviewHoe.setText(R.string.review_hoe);
				Date date = reviews.get(i).getPurchaseDate();
				// One day in milliseconds. Purchase age falls into buckets: under 7 days, under 63
				// days, under 364 days, or longer; e.g. 30 days ago gives "a few weeks". A future
				// date gives a negative age and lands in "less than a week".
				long dateInterval = 86400000;
				if (System.currentTimeMillis() - date.getTime() < 7 * dateInterval)
					reviewHoeContent.setText(getApplication().getResources().getString(R.string.less_than_a_week));
				else if (System.currentTimeMillis() - date.getTime() < 63 * dateInterval)
					reviewHoeContent.setText(getApplication().getResources().getString(R.string.a_few_weeks));
				else if (System.currentTimeMillis() - date.getTime() < 364 * dateInterval)
					reviewHoeContent.setText(getApplication().getResources().getString(R.string.a_few_months));
				else
					reviewHoeContent.setText(getApplication().getResources().getString(R.string.more_than_a_year));
				
				reviewRaadt.setText(String.format(getString(R.string.review_raadt), reviews.get(i).getName()));
				
				// add star to reviews rating
				int rating = Integer.parseInt(reviews.get(i).getRating()), pixelWidth = (displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 80;
				if (rating > 0) {
					for (int star = 0; star < rating; star++) {
						ImageView ratingImageView = new ImageView(getApplicationContext());
						ratingImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ratingImageView.setImageResource(R.drawable.ic_rating);
						// Star size is (pixelWidth - 20) / 5, e.g. 12 px for 80 and 44 px for 240.
						int width = (pixelWidth - 20) / 5;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
						params.setMargins(0, 0, 5, 0);
						ratingImageView.setLayoutParams(params);
						ratingLinearLayout.addView(ratingImageView);
					}
				}
				
				// Views are appended in review order, so a page position equals the review index.
				views.add(view);
			}
		
		// The adapter now holds the same list object as the activity's views field.
		pagerIndicatorAdapter.setView(views);
		pagerIndicatorAdapter.notifyDataSetChanged();
	}
	
    // pager adapter class to translate view to viewpager view
    private class PagerIndicatorAdapter extends FragmentPagerAdapter
    {
    	/**
    	 * Empty until setView, so getCount reports 0 pages before loadData runs.
    	 */
    	private ArrayList<View> viewcontent = new ArrayList<View>();

    	public PagerIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The position goes into the fragment's arguments so a re-created fragment can find
			// its page.
			return ViewFragment.newInstance(viewcontent.get(position), position);
		}

		@Override
		public int getCount() {
			return viewcontent.size();
		}

    	public void setView(final ArrayList<View> viewcontent) {
    		this.viewcontent = viewcontent;
    	}
    }
    
    /**
     * A fragment whose page is a view built elsewhere rather than one it inflates.
     */
    public static class ViewFragment extends android.support.v4.app.Fragment 
    {
        private View view;

        /**
         * The view is held only in a field, so an instance made here has nothing to show after the
         * framework re-creates it.
         */
        public static ViewFragment newInstance(View view)
        {
            final ViewFragment viewfragment = new ViewFragment();
            
            viewfragment.view = view;
            return viewfragment;
        }

        /**
         * As newInstance(View), with the page's position in the arguments, so that an instance the
         * framework re-creates, after a rotation for instance, takes its page from the views the
         * new review screen built.
         */
        public static ViewFragment newInstance(View view, int position)
        {
            final ViewFragment viewfragment = newInstance(view);
            final Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            viewfragment.setArguments(arguments);
            return viewfragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Returns the prebuilt view unchanged instead of inflating a new one. An instance made
            // with a position and re-created by the framework takes its page from the new review
            // screen's views, which a process restart leaves empty with the reviews.
            if (view == null && getArguments() != null) {
                final ArrayList<View> views = ((ProductReviewActivity) getActivity()).views;
                // A position past the end leaves view null, so the page stays blank.
                if (getArguments().getInt("position") < views.size())
                    view = views.get(getArguments().getInt("position"));
            }
            return view;
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }
}
