/*
 * Shows the home menu as a six-tile grid and opens a feature screen when a tile is tapped. setup
 * runs on every resume and reads the stored user id; when no user is signed in, the tiles reserved
 * for members show disabled images. onItemClick then blocks those tiles with a dialog that leads
 * to login. The adapter draws each tile straight from the res array that setup fills.
 */
package nl.telvavo.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Log;

import nl.telvavo.android.utilities.CommonStrings;
import nl.telvavo.android.utilities.Utils;
import nl.telvavo.mobile.android.R;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private GridView mainGridView;
	private ImageView mainImageView;
	private TextView versionTextView;
	private MenuAdapter menuAdapter;
	/**
	 * Holds drawable ids by grid position; the adapter uses its length as the tile count, and the
	 * position cases in onItemClick follow the same order.
	 */
	private int[] res = new int[6];
	/**
	 * Set by setup from the stored user id, and controls access to positions 0, 1 and 5.
	 */
	private boolean ismember;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findviewbyid();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String wsurltype = Utils.RetrieveUserInformation(this, "wsUrlType");		
		// Shows the version label together with the stored web-service URL type.
		versionTextView.setText("a3.0.4 - " + wsurltype);
		// Runs here rather than in onCreate, so a login finished on another screen updates the
		// tiles when the user returns.
		setup();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	     if (getSites != null && getSites.getStatus() == AsyncTask.Status.RUNNING) {
	    	 getSites.cancel(true);
	     }
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent = null;
		switch (position)
		{
			case 0:
				// A member-only tile shows the activation dialog instead, which leaves intent null
				// so that nothing is started.
				if (ismember)
				{
					intent = new Intent(getApplicationContext(), DiscountFoldersActivity.class);
					intent.putExtra("reload", true);
				}
				else
					createdialog();
				break;
				
			case 1:				
				if (ismember)
					intent = new Intent(getApplicationContext(), MemberShipCardActivity.class);
				else
					createdialog();
				break;				

			case 2:
				intent = new Intent(getApplicationContext(), ScanProductActivity.class);
				break;
				
			case 3:
				intent = new Intent(getApplicationContext(), SearchProductCategoriesActivity.class);
				break;				
				
			case 4:
				intent = new Intent(getApplicationContext(), ShopActivity.class);
				break;	

			case 5:
				if (ismember)
					intent = new Intent(getApplicationContext(), MyPluxActivity.class);				
				else
					createdialog();
				break;	
		}
		if (intent != null)
			startActivity(intent);	
	}
	
	private void findviewbyid() {
		mainGridView = (GridView)findViewById(R.id.main_gv_item);
		versionTextView = (TextView)findViewById(R.id.main_tv_version);
		mainImageView = (ImageView)findViewById(R.id.main_iv_mainBG);
	}

	private void setup() {
		res[0] = R.drawable.main_6; // Discount folders
		res[1] = R.drawable.main_1; // MemberShipCard
		res[2] = R.drawable.main_2; // Scan
		res[3] = R.drawable.main_3; // Search
		res[4] = R.drawable.main_4; // Shop
		res[5] = R.drawable.main_5; // MyPlux
		
		// Starts as no user; an id that is not numeric or fails to parse leaves it at that value,
		// and the user is treated as a guest.
		int userid = CommonStrings.USER_ID_NONE;
		String id = Utils.RetrieveUserInformation(getApplicationContext(), "userid");
		try {
		  if (Utils.isNumeric(id)) {
			  userid = Integer.parseInt(id);
		  }
		}
		catch(Exception e) {
		  Log.e(e);
		}
		
		if (userid == CommonStrings.USER_ID_NONE)
		{
			res[0] = R.drawable.main_6_disabled; // Discount folders
			res[1] = R.drawable.main_1_disabled; // MemberShipCard
			res[5] = R.drawable.main_5_disabled; // MyPlux
			ismember = false;
		}
		else
			ismember = true;
		
		if (Utils.isTablet(getApplicationContext())) {
			// On tablets the header image is given full width and a fixed height of 300 pixels.
			mainImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));		
		}			
		
		mainGridView.setOnItemClickListener(this);
		menuAdapter = new MenuAdapter();
		mainGridView.setAdapter(menuAdapter);				
	}
	
	private class MenuAdapter extends BaseAdapter{
		public MenuAdapter() {	
			
		}

		@Override
		public int getCount() {
			return res.length;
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
		public View getView(int position, View v, ViewGroup parent) {
			// Inflates a new tile view on every call instead of reusing v, then sets the image for
			// this position.
			v = getLayoutInflater().inflate(R.layout.main_gv_item, parent, false);
			ImageView menuImageView = (ImageView)v.findViewById(R.id.main_gv_item_iv);
	        menuImageView.setImageResource(res[position]);
			return v;
		}
	}
	
	/**
	 * Proceed opens LoginActivity2 so the user can sign in, and cancel only closes the dialog; the
	 * dialog is kept in the inherited alertDialog field.
	 */
	private void createdialog() {        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, android.R.style.Theme_Holo_Dialog)); 
        
        alertDialogBuilder.setTitle(R.string.title)
                .setMessage(getString(R.string.activate_account_message))
                .setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })                    
                .setNegativeButton(R.string.proceed,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
        						 Intent intent = new Intent(getApplicationContext(), LoginActivity2.class);
        						 startActivity(intent);
                            }
                		});
        
                alertDialog = alertDialogBuilder.create();
                if (!alertDialog.isShowing())
                	alertDialog.show();
    }	
}
