/*
 * Robolectric tests for the two profile editors and the profile summary. Before each test a
 * customer is logged in and their email stored locally. The Choreographer is paused with a fixed
 * frame delay, so frames run only when waitFor moves the main looper's clock. Tests fill fields
 * directly, press save, back or a Done key, wait for the screen to finish, and then read what
 * Utils stored locally. Two tests rebuild a screen from its saved state with the date picker open,
 * to show that the picker is brought back and tied to the new screen.
 */
package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.telvavo.android.utilities.Utils;
import nl.telvavo.android.webservices.WebServices;
import nl.telvavo.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The profile: MyProfileActivity2, MyProfileSummaryActivity and the older MyProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public Service service = new Service();

	/**
	 * One frame step; waitFor moves the clock by this amount on each poll, and the paused
	 * Choreographer uses it as its frame delay.
	 */
	private static final Duration FRAME = Duration.ofMillis(15);

	/**
	 * The profile forms lay out again on every layout pass, so frames come only when the clock
	 * moves, one frame each time waitFor looks.
	 */
	@Before
	public void signIn() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(FRAME);
		// The email is stored separately because the summary and the older form read it from local
		// storage; the assertions that expect the address depend on this line.
		WebServices.loginUser(app(), "klant@mail.example", "welkom01", "", "device", "");
		Utils.SaveUserInformation(app(), "email", "klant@mail.example");
	}

	@After
	public void resume() {
		// The paused setting is static and would otherwise carry over into every later test class
		// in the same run.
		ShadowChoreographer.setPaused(false);
	}

	/**
	 * Moves the main looper's clock by one frame before each check, so each poll runs one frame
	 * and whatever it posted, and layout keeps moving while the condition is false.
	 */
	private static void waitFor(BooleanSupplier condition) {
		Ui.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(FRAME);
			return condition.getAsBoolean();
		});
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits for the screen's private validConnection flag, read by reflection, so the field name
	 * must match the activity's. Saving before the check finishes would race it.
	 */
	private static <T extends Activity> T open(Class<T> form) {
		T screen = Robolectric.buildActivity(form).setup().get();
		waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "validConnection"));
		return screen;
	}

	/**
	 * Sets the text with no focus change or keyboard event, so only code that reads the field
	 * later sees it.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Re-creates the screen from its saved state, as the system does after a rotation, and gives
	 * the date picker that it shows again; the new screen is the picker's owner.
	 */
	private static DatePickerDialog recreateWithPicker(ActivityController<? extends Activity> controller) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		Dialog shown = ShadowDialog.getLatestDialog();
		Bundle state = new Bundle();
		// Saves state after stop and before destroy, in the order the system uses, so the bundle
		// holds the open picker.
		controller.pause().stop().saveInstanceState(state).destroy();
		Robolectric.buildActivity(controller.get().getClass()).setup(state);
		// The old dialog stays the latest one until the new screen shows its own, so the wait also
		// requires a different instance.
		waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void pick(DatePickerDialog picker, int year, int month, int day) {
		// Months are zero-based here: month 2 with day 15 of 1985 is 15 March 1985, which is
		// stored as "15-03-1985".
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close, which is when the screen has taken the date.
		waitFor(() -> !picker.isShowing());
	}

	@Test
	public void theProfileIsEditedAndSavedToTheService() {
		MyProfileActivity2 form = open(MyProfileActivity2.class);
		type(form, R.id.my_profile_et_first_name, "Anna");
		type(form, R.id.my_profile_et_last_name, "Jansen");
		form.findViewById(R.id.my_profile_item_tv_mrs).performClick();
		form.findViewById(R.id.my_profile_tv_birthday_value).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		pick((DatePickerDialog) ShadowDialog.getLatestDialog(), 1985, 2, 15);
		form.findViewById(R.id.header_btn_save).performClick();
		// The form closes itself once the save succeeds, so finishing is the signal that values
		// are stored.
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
		assertEquals(form.getString(R.string.mrs), Utils.RetrieveUserInformation(app(), "gender"));
		// The editor stores the birthday as day-month-year with two-digit day and month.
		assertEquals("15-03-1985", Utils.RetrieveUserInformation(app(), "birthday"));
	}

	@Test
	public void theBirthdayPickerOutlivesTheScreenBeingRecreated() {
		ActivityController<MyProfileActivity2> controller = Robolectric.buildActivity(MyProfileActivity2.class).setup();
		controller.get().findViewById(R.id.my_profile_tv_birthday_value).performClick();
		DatePickerDialog picker = recreateWithPicker(controller);
		pick(picker, 1985, 2, 15);
		// The owner activity is the recreated screen, so the date lands in the new field and not
		// in the destroyed one.
		assertEquals("15-03-1985", ((TextView) picker.getOwnerActivity().findViewById(R.id.my_profile_tv_birthday_value)).getText().toString());
	}

	@Test
	public void backWithUnsavedChangesOfflineSavesAndLeavesOnOk() {
		// No active network: the form cannot check its connection, and the test below does not
		// wait for validConnection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MyProfileActivity2 form = Robolectric.buildActivity(MyProfileActivity2.class).setup().get();
		type(form, R.id.my_profile_et_first_name, "Anna");
		form.onBackPressed();
		// The negative button of the save question is the one that saves locally and closes, as
		// the stored name below shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
	}

	@Test
	public void backWithUnsavedChangesAsksFirst() {
		MyProfileActivity2 form = open(MyProfileActivity2.class);
		type(form, R.id.my_profile_et_first_name, "Anna");
		form.onBackPressed();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.save_changes_message), shadowOf(question).getMessage().toString());
		assertFalse(form.isFinishing());
		// Nothing is stored until the question is answered, so the first name is still empty.
		assertEquals("", Utils.RetrieveUserInformation(app(), "firstname"));
	}

	@Test
	public void theSummaryShowsTheStoredProfileAndOpensTheEditor() {
		Utils.SaveUserInformation(app(), "firstname", "Anna");
		Utils.SaveUserInformation(app(), "lastname", "Jansen");
		Utils.SaveUserInformation(app(), "birthday", "15-03-1985");
		MyProfileSummaryActivity summary = Robolectric.buildActivity(MyProfileSummaryActivity.class).setup().get();
		// The title joins first and last name with one space; the text below puts email and
		// birthday on separate lines.
		assertEquals("Anna Jansen", ((TextView) summary.findViewById(R.id.activity_my_profile_summary_title_tv)).getText().toString());
		assertEquals("klant@mail.example\n15-03-1985", ((TextView) summary.findViewById(R.id.activity_my_profile_summary_text_tv)).getText().toString());
		summary.findViewById(R.id.header_ib_edit).performClick();
		assertEquals(MyProfileActivity2.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOlderFormLooksUpTheAddressAndSavesIt() {
		// The older form uses numeric view ids. As the assertions show, 2 is the first name, 10
		// the house number, 11 the zip code, 9 the street and 7 the birthday; the row holding view
		// 8 starts hidden.
		MyProfileActivity form = open(MyProfileActivity.class);
		type(form, 2, "Anna");
		type(form, 10, "120");
		type(form, 11, "3511AW");
		assertEquals(View.GONE, ((View) form.findViewById(8).getParent()).getVisibility());
		// Focus is on the zip code field when save is pressed, and the stored street and city
		// below come from the lookup of zip code 3511AW.
		form.findViewById(11).requestFocus();
		form.findViewById(R.id.header_btn_save).performClick();
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
		assertEquals("Oudegracht 120 3511AW Utrecht", Utils.RetrieveUserInformation(app(), "street") + " " + Utils.RetrieveUserInformation(app(), "houseno")
				+ " " + Utils.RetrieveUserInformation(app(), "zipcode") + " " + Utils.RetrieveUserInformation(app(), "city"));
		assertEquals("klant@mail.example", Utils.RetrieveUserInformation(app(), "email"));
	}

	@Test
	public void theOlderFormSavesWhenNoAddressIsFoundAndOnlyFromSave() {
		MyProfileActivity form = open(MyProfileActivity.class);
		type(form, 10, "120");
		type(form, 11, "3511AW");
		form.findViewById(10).requestFocus();
		form.findViewById(2).requestFocus();
		// Leaving the field looks the address up, and saves nothing
		waitFor(() -> ((EditText) form.findViewById(9)).getText().toString().equals("Oudegracht"));
		// An empty house number shows that only looking up the address stored nothing.
		assertEquals("", Utils.RetrieveUserInformation(app(), "houseno"));
		// An unknown address, then no house number: the save button saves all the same.
		type(form, 11, "9999ZZ");
		form.findViewById(11).requestFocus();
		form.findViewById(R.id.header_btn_save).performClick();
		waitFor(form::isFinishing);
		assertEquals("9999ZZ", Utils.RetrieveUserInformation(app(), "zipcode"));
		MyProfileActivity again = open(MyProfileActivity.class);
		type(again, 2, "Anna");
		// With an empty house number, the save still succeeds and stores the name.
		type(again, 10, "");
		again.findViewById(11).requestFocus();
		again.findViewById(R.id.header_btn_save).performClick();
		waitFor(again::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
	}

	@Test
	public void doneOnTheKeyboardSavesTheOlderForm() {
		MyProfileActivity form = open(MyProfileActivity.class);
		type(form, 2, "Anna");
		((EditText) form.findViewById(2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
	}

	@Test
	public void theOlderFormsBirthdayOpensOnItsDefaultAndIsStoredForTheUpload() {
		ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
		((View) controller.get().findViewById(7).getParent()).performClick();
		DatePickerDialog picker = recreateWithPicker(controller);
		DatePicker start = picker.getDatePicker();
		// With no birthday stored the picker opens on 1 January 1990; getMonth() is zero-based and
		// nothing is padded, so this reads "1990-0-1".
		assertEquals("1990-0-1", start.getYear() + "-" + start.getMonth() + "-" + start.getDayOfMonth());
		pick(picker, 1985, 2, 15);
		MyProfileActivity form = (MyProfileActivity) picker.getOwnerActivity();
		// The field shows year-month-day, while local storage keeps day-month-year, as the next
		// line shows.
		assertEquals("1985-03-15", ((EditText) form.findViewById(7)).getText().toString());
		assertEquals("15-03-1985", Utils.RetrieveUserInformation(app(), "birthday"));
		// The recreated form checks its connection again, so saving must wait for that check too.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(form, "validConnection"));
		form.findViewById(R.id.header_btn_save).performClick();
		waitFor(form::isFinishing);
		// The year of birth is derived on save, from "15-03-1985" to "1985".
		assertEquals("1985", Utils.RetrieveUserInformation(app(), "yearofbirth"));
		// Opened again and saved with no date picked, the stored birthday shows and keeps its year
		MyProfileActivity again = open(MyProfileActivity.class);
		assertEquals("1985-03-15", ((EditText) again.findViewById(7)).getText().toString());
		again.findViewById(R.id.header_btn_save).performClick();
		waitFor(again::isFinishing);
		assertEquals("1985", Utils.RetrieveUserInformation(app(), "yearofbirth"));
	}
}
