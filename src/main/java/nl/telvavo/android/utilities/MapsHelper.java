package nl.telvavo.android.utilities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.telvavo.android.entity.OperationHour;
import nl.telvavo.android.entity.SpecialOperationHour;
import nl.telvavo.android.entity.Stores;
import nl.telvavo.mobile.android.R;

public class MapsHelper {
	
	public MapsHelper(){}
	
	/***
	 * Show the opening and closing times in the infowindow of the specified marker.
	 * Also sets colored pin image.
	 * @param selectedStore Store entity with the operationhours that will be displayed
	 * @param statusTextView Textview that will display the openings hours
	 * @param statusImageView Color pin image that indicates if store is open or closed
	 */
	public static void plotOpeningsTimesOnMarker(Stores selectedStore, TextView statusTextView, ImageView statusImageView) {
		
		if (selectedStore != null && statusTextView != null && statusImageView != null && selectedStore.getOperationhourArrayList() != null && selectedStore.getOperationhourArrayList().size() != 0) {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm");

			// Get current time
			Calendar calendar = Calendar.getInstance();
			Date currentTimeDate = calendar.getTime();
			String currentTimeString = simpleDateFormat.format(currentTimeDate);

			// Show the status image
			statusImageView.setVisibility(View.VISIBLE);
			statusTextView.setText("");

			// For every store operationhour check if current time is between. If so, show opening and closingtime.
			// Do this for 2 days, because if today store is closed, it's more useful to show opening times of the next day instead of closed
			ArrayList<OperationHour> operationHours = selectedStore.getOperationhourArrayList();
			int countFoundOpeningsHours = 0;
			Boolean foundOpeningsHours = false;
			int countSpecialDays = 0;
			String dayName;
			SpecialOperationHour specialOperationhour;
			int dayInWeek = getDayNumber(calendar);
			
			while (countFoundOpeningsHours < 2) {

				Boolean skipOpeningsHours = true;
				
				dayName = MyApplication.getAppContext().getString(R.string.today);
				
				// Get day of next day
				if (countSpecialDays > 0) {
					calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_WEEK, (dayInWeek == 7 ? 0 : dayInWeek) + 1);
					dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
					dayName = dayName.substring(0,1).toUpperCase() + dayName.substring(1).toLowerCase();
				}
				
				// Check if there is a special day scheduled (chrimstmas for example)
				specialOperationhour = selectedStore.getSpecialOperationhourByDate(currentTimeDate, countSpecialDays);
				
				// Check if today is closed or not
				if (specialOperationhour == null) {
					// If store has openings
					for (int j = 0; j < operationHours.size(); j++) {
						
							if (operationHours.get(j).getDayString().equals(String.valueOf(dayInWeek))) {
								
								foundOpeningsHours = true;
								skipOpeningsHours = setOpeningsHours(operationHours.get(j).getOpeningtimeString(), operationHours.get(j).getClosingtimeString(), currentTimeString, statusTextView, statusImageView, countFoundOpeningsHours == 0, dayName);
								break;
							}
					}
					if (foundOpeningsHours == false) {
						// If store has no opening times, set closing times to 00:00
						setOpeningsHours("00:00", "00:00", currentTimeString, statusTextView, statusImageView, countFoundOpeningsHours == 0, dayName);
					}
				} else {
					skipOpeningsHours = setOpeningsHours(specialOperationhour.getOpeningtimeString(), specialOperationhour.getClosingtimeString(), currentTimeString, statusTextView, statusImageView, countFoundOpeningsHours == 0, dayName);
				}
				
				if (skipOpeningsHours == false) countFoundOpeningsHours++;
				
				countSpecialDays++;
				currentTimeString = "00:00";
				
				// Days run from 1 (Monday) to 7 (Sunday)
				if (++dayInWeek > 7) dayInWeek = 1;
			}

		} else {

			// If store has no opening times, or no store is selected, set textview to ""
			if (statusTextView != null) statusTextView.setText("");
			if (statusImageView != null) statusImageView.setVisibility(View.INVISIBLE);
		}		
	}
	
	/***
	 * Get the day of the week deducted from a Calendar object
	 * The Calendar weekday starts at sunday with number 1. But operationhours start with 1 on Monday
	 * @return Integer between 1 and 7
	 */
	private static int getDayNumber(Calendar calendar) {
		
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			return 1;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			return 2;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			return 3;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			return 4;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			return 5;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			return 6;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			return 7;
		} else {
			return 0;
		}
	}
	
	private static Boolean setOpeningsHours(final String openingTimeString, final String closingTimeString, final String currentTimeString, final TextView statusTextView, final ImageView statusImageView, final Boolean dayIsToday, final String dayName) {
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm");
		Date openTimeDate;
		Date closeTimeDate;
		Date currentTimeDate;
		
		try {
			openTimeDate = simpleDateFormat.parse(openingTimeString);
			closeTimeDate = simpleDateFormat.parse(closingTimeString);
			currentTimeDate = simpleDateFormat.parse(currentTimeString);

			if (openingTimeString.equals("00:00") && closingTimeString.equals("00:00")) {
				
				if (dayIsToday) statusImageView.setImageResource(R.drawable.ic_status_closed);
				statusTextView.setText((!dayIsToday ? statusTextView.getText() + "\n" : "") + String.format(MyApplication.getAppContext().getString(R.string.status_closed), dayName));
				
			}
			else if (currentTimeDate.getTime() > openTimeDate.getTime() && currentTimeDate.getTime() < closeTimeDate.getTime()) {
				// Store is open.
				statusTextView.setText((!dayIsToday ? statusTextView.getText() + "\n" : "") + String.format(MyApplication.getAppContext().getString(R.string.status_open), dayName, closingTimeString));
				if (dayIsToday) statusImageView.setImageResource(R.drawable.ic_status_opening);
			}
			else if (currentTimeDate.getTime() < openTimeDate.getTime()) {
				// Store is closed, but will open today. Never show in the next day.
				if (dayIsToday) statusImageView.setImageResource(R.drawable.ic_status_closed);
				statusTextView.setText((!dayIsToday ? statusTextView.getText() + "\n" : "") + String.format(MyApplication.getAppContext().getString(R.string.status_opening), dayName, openingTimeString, closingTimeString));
			}
			else if (currentTimeDate.getTime() > closeTimeDate.getTime()) {
				// Store will close now, so show opening closing times next day instead of opened
				if (dayIsToday) statusImageView.setImageResource(R.drawable.ic_status_closed);
				return true;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

}
