package nl.telvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test suite): runs the web service stand-in, launches
 * SplashActivity in Robolectric, opens each screen the app starts in turn, and prints the screens it
 * reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Rule
	public Service service = new Service();

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		StringBuilder path = new StringBuilder(screen.getClass().getSimpleName());
		Ui.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000);
		Deque<Intent> started = new ArrayDeque<Intent>();
		Intent next;
		do {
			// The shadow hands the started screens back newest first: open them in the order started.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				started.push(next);
			while ((next = started.poll()) != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				path.append(" -> ").append(screen.getClass().getSimpleName());
			}
			Ui.waitFor(() -> true);
		} while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		System.out.println("The app reached: " + path);
	}
}
