package nl.telvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The profile: MyProfileActivity2, MyProfileSummaryActivity and the older MyProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public Service service = new Service();

	private static final Duration FRAME = Duration.ofMillis(15);

	/**
	 * The profile forms lay out again on every layout pass, so frames come only when the clock
	 * moves, one frame each time waitFor looks.
	 */
	@Before
	public void signIn() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(FRAME);
		WebServices.loginUser(app(), "klant@mail.example", "welkom01", "", "device", "");
		Utils.SaveUserInformation(app(), "email", "klant@mail.example");
	}

	@After
	public void resume() {
		ShadowChoreographer.setPaused(false);
	}

	private static void waitFor(BooleanSupplier condition) {
		Ui.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(FRAME);
			return condition.getAsBoolean();
		});
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static <T extends Activity> T open(Class<T> form) {
		T screen = Robolectric.buildActivity(form).setup().get();
		waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "validConnection"));
		return screen;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void theProfileIsEditedAndSavedToTheService() {
		MyProfileActivity2 form = open(MyProfileActivity2.class);
		type(form, R.id.my_profile_et_first_name, "Anna");
		type(form, R.id.my_profile_et_last_name, "Jansen");
		form.findViewById(R.id.my_profile_item_tv_mrs).performClick();
		form.findViewById(R.id.my_profile_tv_birthday_value).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1985, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !picker.isShowing());
		form.findViewById(R.id.header_btn_save).performClick();
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
		assertEquals(form.getString(R.string.mrs), Utils.RetrieveUserInformation(app(), "gender"));
		assertEquals("15-03-1985", Utils.RetrieveUserInformation(app(), "birthday"));
	}

	@Test
	public void backWithUnsavedChangesAsksFirst() {
		MyProfileActivity2 form = open(MyProfileActivity2.class);
		type(form, R.id.my_profile_et_first_name, "Anna");
		form.onBackPressed();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.save_changes_message), shadowOf(question).getMessage().toString());
		assertFalse(form.isFinishing());
		assertEquals("", Utils.RetrieveUserInformation(app(), "firstname"));
	}

	@Test
	public void theSummaryShowsTheStoredProfileAndOpensTheEditor() {
		Utils.SaveUserInformation(app(), "firstname", "Anna");
		Utils.SaveUserInformation(app(), "lastname", "Jansen");
		Utils.SaveUserInformation(app(), "birthday", "15-03-1985");
		MyProfileSummaryActivity summary = Robolectric.buildActivity(MyProfileSummaryActivity.class).setup().get();
		assertEquals("Anna Jansen", ((TextView) summary.findViewById(R.id.activity_my_profile_summary_title_tv)).getText().toString());
		assertEquals("klant@mail.example\n15-03-1985", ((TextView) summary.findViewById(R.id.activity_my_profile_summary_text_tv)).getText().toString());
		summary.findViewById(R.id.header_ib_edit).performClick();
		assertEquals(MyProfileActivity2.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOlderFormLooksUpTheAddressAndSavesIt() {
		MyProfileActivity form = open(MyProfileActivity.class);
		type(form, 2, "Anna");
		type(form, 10, "120");
		type(form, 11, "3511AW");
		form.findViewById(11).requestFocus();
		form.findViewById(R.id.header_btn_save).performClick();
		waitFor(form::isFinishing);
		assertEquals("Anna", Utils.RetrieveUserInformation(app(), "firstname"));
		assertEquals("Oudegracht 120 3511AW Utrecht", Utils.RetrieveUserInformation(app(), "street") + " " + Utils.RetrieveUserInformation(app(), "houseno")
				+ " " + Utils.RetrieveUserInformation(app(), "zipcode") + " " + Utils.RetrieveUserInformation(app(), "city"));
		assertEquals("klant@mail.example", Utils.RetrieveUserInformation(app(), "email"));
	}
}
