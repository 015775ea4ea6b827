package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.raldedex.nightcat.activities.SplashPage;
import com.raldedex.nightcat.activities.Tutorial;

import org.junit.Test;

/**
 * The start: from the manifest's launcher to the first screen a new user sees. Also the README's start
 * command (mvn test -Dtest=StartTest), which prints that screen.
 */
public class StartTest extends AppTestBase {

	/** Starts each activity the app asks for until it asks for no more, and returns the last. */
	public static Activity runFromLauncher() {
		Activity a = launch(SplashPage.class, null);
		Activity n;
		while (true) {
			settle();
			n = next(a);
			if (n == null) {
				// a reply may still be on its way
				try { a = waitNext(a); } catch (AssertionError e) { return a; }
			} else {
				a = n;
			}
		}
	}

	@Test
	public void newUserReachesTheTutorial() {
		Activity screen = runFromLauncher();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(screen));
		assertEquals(Tutorial.class, screen.getClass());
	}
}
