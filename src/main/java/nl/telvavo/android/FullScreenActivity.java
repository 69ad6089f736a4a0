/*
 * Shows videos and images full screen in a swipeable pager, with the videos first and the images
 * after them. The launching screen fills the public static lists before starting this activity.
 * The page fragments are static classes, so they reach the lists, the pager, the shared WebView
 * and the image loader through static fields. A video page shows a thumbnail and a play button
 * that loads the player into the shared WebView. An image page is zoomable, and swiping is turned
 * off while the image is zoomed. With no lists, the activity redirects to login or the main
 * screen.
 */
package nl.telvavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.github.jeremiemartinez.zoomable.ZoomableImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import nl.telvavo.android.entity.Images;
import nl.telvavo.android.entity.Videos;
import nl.telvavo.android.imageloader.ImageLoader_Loader;
import nl.telvavo.android.utilities.CustomViewPager;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class FullScreenActivity extends FragmentActivity {


	private PagerIndicatorAdapter pagerIndicatorAdapter;
	/**
	 * The start page from the intent. It is static so that PageFragment can compare its own index
	 * with it and start the player on that page.
	 */
	private static int index;
	/**
	 * These views and the loader are static because the static PageFragment holds no reference to
	 * the activity; each onCreate overwrites them.
	 */
	private static CustomViewPager viewPager;
	private static ImageLoader_Loader imageLoader;
	private static WebView webView;
	/**
	 * Both lists are set by the caller before the start. Pages 0 to videos-1 are videos, and the
	 * rest are images.
	 */
	public static ArrayList<Videos>  videosArrayList;
	public static ArrayList<Images> imagesArrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_full_screen);
		index = getIntent().getIntExtra("index", 0);
		imageLoader = new ImageLoader_Loader(getApplicationContext());
		findviewbyid();
		setup();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The lists are cleared so that a later start without fresh lists falls into the redirect
		// in setup(). A screen re-created after a configuration change, such as a rotation, keeps
		// them.
		if (!isChangingConfigurations())
		{
			videosArrayList = null;
			imagesArrayList = null;
		}
	}

	@Override
	public void onBackPressed() 
	{
		// Back first closes a visible player, loading the empty URL to stop playback, and only
		// leaves the screen when the player is already hidden.
		if (webView.getVisibility() == View.GONE)
		{
			finish();
		} else {
			webView.loadUrl(getString(R.string.empty_url));
			webView.setVisibility(View.GONE);
		}
	}

	//<---------------------------------UI related Methods--------------------------------->//
	private void findviewbyid() 
	{
		viewPager = (CustomViewPager)findViewById(R.id.full_screen_vp_videoimage);
		webView = (WebView)findViewById(R.id.full_screen_wv_player);
	}

	private void setup()
	{
		// Both lists are null when no caller filled them, for example after the process was
		// recreated. The user is then sent to login if no access token is stored, otherwise to the
		// main screen.
		if (videosArrayList == null && imagesArrayList == null)
		{
			Intent intent;
			if (TextUtils.isEmpty(Utils.RetrieveUserInformation(getApplicationContext(),"accessToken")))
			{
				intent = new Intent(getApplicationContext(),LoginActivity2.class);
			} else {
				intent = new Intent(getApplicationContext(),MainActivity.class);
			}
			startActivity(intent);
			FullScreenActivity.this.finish();
		} else {
			if (videosArrayList != null)
			{
				// With videos, the page count is videos plus images, so imagesArrayList must also
				// be non-null here. With 2 videos and 3 images there are 5 pages.
				pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager(), videosArrayList.size() + imagesArrayList.size());
				// Setting the limit to the page count keeps every page alive once built, so loaded
				// images and touch listeners aren't rebuilt while swiping.
				viewPager.setOffscreenPageLimit(videosArrayList.size() + imagesArrayList.size());
			} else {
				pagerIndicatorAdapter = new PagerIndicatorAdapter(getSupportFragmentManager(), imagesArrayList.size());
				viewPager.setOffscreenPageLimit(imagesArrayList.size());
			}
			viewPager.setAdapter(pagerIndicatorAdapter);
			viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
		}
	}

	// PageFragment is used to show images as per position
	public static class PageFragment extends Fragment {
		/**
		 * The index travels in the arguments bundle, so the fragment still knows its page if the
		 * framework re-creates it.
		 */
		public static PageFragment newInstance(int index) {
			PageFragment pageFragment = new PageFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			pageFragment.setArguments(bundle);
			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
		{
			View view = null;

			// When neither list exists no view is inflated, and null is returned.
			if (videosArrayList == null && imagesArrayList == null)
			{

			} else {
				view = inflater.inflate(R.layout.full_screen_vp_item,container, false);
				int index = getArguments().getInt("index");// Get the page index from the bundle
				final ZoomableImageView imageView = (ZoomableImageView)view.findViewById(R.id.full_screen_vp_item_iv_image);
				// videos come first, followed by the images
				if (videosArrayList != null && videosArrayList.size() > 0)
				{
					if (index < videosArrayList.size())
					{
						ImageView videoplayView = (ImageView)view.findViewById(R.id.full_screen_vp_item_iv_videoplay);
						videoplayView.setVisibility(View.VISIBLE);
						// This parameter is removed before parsing, so that it doesn't end up in
						// the query from which the video id is cut.
						String url = videosArrayList.get(index).getUrl().replace("&feature=player_embedded","");
						try {
							final URL videoURL = new URL(url);
							// The video id is the URL query minus its first two characters, so
							// "v=abc" becomes "abc". A URL without a query names no video and is
							// handled like one that cannot be read: no thumbnail and no player.
							if (videoURL.getQuery() == null)
							{
								throw new MalformedURLException(url);
							}
							// The thumbnail URL is built from the video id and then sized to 700
							// by 700.
							String imageURL = Utils.imageURLForSize(String.format(getString(R.string.youtube_image_url),videoURL.getQuery().substring(2, videoURL.getQuery().length())), 700, 700);
							imageLoader.DisplayImage(imageURL, imageView);
							// set listener
							videoplayView.setOnClickListener(new View.OnClickListener() {

								@SuppressWarnings("deprecation")
								@Override
								public void onClick(View v) 
								{
									webView.setVisibility(View.VISIBLE);
									webView.getSettings().setJavaScriptEnabled(true);
									webView.getSettings().setPluginState(WebSettings.PluginState.ON);
									webView.getSettings().setUseWideViewPort(true);
									webView.getSettings().setLoadWithOverviewMode(true);
									webView.loadUrl(String.format(getString(R.string.youtube_video_url),videoURL.getQuery().substring(2, videoURL.getQuery().length())));
									WebChromeClient webChromeClient = new WebChromeClient();
									webView.setWebChromeClient(webChromeClient); 
								}
							});

							// When the requested start page is this video, the player opens right away,
							// without a tap, while the page is built.
							if (index == FullScreenActivity.index)
							{
								webView.setVisibility(View.VISIBLE);
								webView.getSettings().setJavaScriptEnabled(true);
								webView.getSettings().setPluginState(WebSettings.PluginState.ON);
								webView.getSettings().setUseWideViewPort(true);
								webView.getSettings().setLoadWithOverviewMode(true);
								webView.loadUrl(String.format(getString(R.string.youtube_video_url),videoURL.getQuery().substring(2, videoURL.getQuery().length())));
								WebChromeClient webChromeClient = new WebChromeClient();
								webView.setWebChromeClient(webChromeClient); 
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

					} else {
						// Image pages come after the videos, so the image index is the page index
						// minus the video count. With 2 videos, page 3 shows image 1.
						if (imagesArrayList.get(index - videosArrayList.size()).getUrl() != null && !imagesArrayList.get(index - videosArrayList.size()).getUrl().equals(""))
						{
							String imageURL = Utils.imageURLForSize(imagesArrayList.get(index - videosArrayList.size()).getUrl(), 700, 700);
							imageLoader.DisplayDetailedImage(imageURL, imageView);	
						} else {
							imageLoader.DisplayDetailedImage(Utils.imageURLForSize(imagesArrayList.get(index - videosArrayList.size()).getUrl(), 700, 700), imageView);	
						}
						imageView.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								// Swiping is enabled only when onMaxScale() reports true.
								// Returning false leaves the touch to the zoomable view as well.
								if (imageView.onMaxScale())
								{
									viewPager.setPagingEnabled(true);
								} else {
									viewPager.setPagingEnabled(false);
								}
								return false;
							}
						});
					}
				} else {

					// Without videos, the page index is the image index directly.
					if (imagesArrayList.get(index).getUrl() != null && !imagesArrayList.get(index).getUrl().equals(""))
					{
						String imageURL = Utils.imageURLForSize(imagesArrayList.get(index).getUrl(), 700, 700);
						imageLoader.DisplayDetailedImage(imageURL, imageView);	
					} else {
						imageLoader.DisplayDetailedImage(Utils.imageURLForSize(imagesArrayList.get(index).getUrl(), 700, 700), imageView);	
					}

					imageView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (imageView.onMaxScale())
							{
								viewPager.setPagingEnabled(true);
							} else {
								viewPager.setPagingEnabled(false);
							}
							return false;
						}
					});
				}
			}

			return view;
		}
	}

	// FragmentPagerAdapter is used to show multiple pages(fragments)
	private static class PagerIndicatorAdapter extends FragmentPagerAdapter 
	{
		/**
		 * Fixed when the adapter is built; the count does not follow later changes to the lists.
		 */
		private int size;

		public PagerIndicatorAdapter(FragmentManager fm,int size) 
		{
			super(fm);
			this.size = size;
		}

		@Override
		public Fragment getItem(int index)
		{
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position,
			// so each page fragment is built once per index.
			return PageFragment.newInstance(index);
		}

		@Override
		public int getCount()
		{
			return size;
		}
	}

}
