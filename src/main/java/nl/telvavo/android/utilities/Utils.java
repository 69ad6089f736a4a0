package nl.telvavo.android.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import nl.telvavo.mobile.android.R;

/**
 * Static helpers shared by the screens: stored user information, fonts, dialogs, price and image
 * formatting.
 */
public class Utils {
	/**
	 * The one progress dialog of the app. A new one replaces the one showing, so a single remove
	 * clears it whoever created it.
	 */
	private static ProgressDialog progressDialog;
	private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/** The stored value of key, or "" when none is stored. */
	public static String RetrieveUserInformation(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void SaveUserInformation(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/** The app font in style "thin", "bold" or "light", from the font assets. */
	public static synchronized Typeface createTypeface(Context context, String style) {
		if (!typefaces.containsKey(style))
			typefaces.put(style, Typeface.createFromAsset(context.getAssets(), "vag_rounded_" + style + ".ttf"));
		return typefaces.get(style);
	}

	public static void createProgressDialog(Context context) {
		removeProgressDialog();
		progressDialog = ProgressDialog.show(context, null, null, true, true);
	}

	public static void createProgressDialog(Context context, int message) {
		removeProgressDialog();
		progressDialog = ProgressDialog.show(context, null, context.getString(message), true, true);
	}

	public static void removeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	/** Shows message in a dialog with an OK button. The dialog argument is not read. */
	public static void createDialog(Context context, String message, AlertDialog alertDialog) {
		new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog)).setTitle(R.string.title)
				.setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Splits a price such as "12.5" into the euros with a comma, "12,", and the cents, "50". A
	 * whole price such as "12.00" gives "12,-" and "". Gives null when price is not a number.
	 */
	public static String[] getCorrectFormatString(String price) {
		if (isEmptyString(price))
			return null;
		try {
			String[] parts = new BigDecimal(price.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString().split("\\.");
			if (parts[1].equals("00"))
				return new String[] { parts[0] + ",-", "" };
			return new String[] { parts[0] + ",", parts[1] };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The address of the image at url scaled to width by height. */
	public static String imageURLForSize(String url, int width, int height) {
		if (isEmptyString(url))
			return url;
		return url + (url.contains("?") ? "&" : "?") + "width=" + width + "&height=" + height;
	}

	/** The width in pixels of the text the view shows. */
	public static int getTextWidth(TextView textView) {
		return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()));
	}

	public static Drawable backgroundselector(Context context, int normal, int pressed, int selected) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressed));
		states.addState(new int[] { android.R.attr.state_selected }, context.getResources().getDrawable(selected));
		states.addState(new int[] {}, context.getResources().getDrawable(normal));
		return states;
	}

	/** A small dot in color, a colour name such as "red" or "green". */
	public static Bitmap drawCircle(String color) {
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor(color));
		new Canvas(bitmap).drawCircle(10, 10, 10, paint);
		return bitmap;
	}

	public static boolean isEmptyString(String string) {
		return string == null || string.length() == 0;
	}

	/** The stored user id, or -1 when the user is not a member. */
	public static int getUserId(Context context) {
		String id = RetrieveUserInformation(context, "userid");
		return isNumeric(id) ? Integer.parseInt(id) : CommonStrings.USER_ID_NONE;
	}

	public static int getPixelsFromDp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** True for a whole number such as "12" or "-1" that fits an int. */
	public static boolean isNumeric(String string) {
		return string != null && string.matches("-?\\d{1,9}");
	}

	/** A city as stored, "DEN HAAG", in the form shown, "Den Haag". */
	public static String humanize(String string) {
		StringBuilder result = new StringBuilder(string.toLowerCase());
		for (int i = 0; i < result.length(); i++) {
			if (i == 0 || result.charAt(i - 1) == ' ' || result.charAt(i - 1) == '-')
				result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
		}
		return result.toString();
	}

	/** The stored first, middle and last name, the empty ones left out. */
	public static String getFullname(Context context) {
		StringBuilder name = new StringBuilder();
		for (String key : new String[] { "firstname", "middlename", "lastname" }) {
			if (RetrieveUserInformation(context, key).length() > 0)
				name.append(RetrieveUserInformation(context, key)).append(" ");
		}
		return name.toString().trim();
	}

	/** contents as a black on white barcode of format, width by height pixels. */
	public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
		int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++)
				pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		}
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
		return bitmap;
	}
}
