/*
 * Runs as a JUnit test under Robolectric with native graphics, so drawing the screen into the
 * bitmap produces real pixels.
 */
package com.jaldeZo.ostnarutooffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: opens the screen named by -Dscreen (Audio609707, Audio609710 or Audio612404)
 * as the launcher would, prints its visible texts and saves a screenshot to
 * target/screenshots/&lt;screen&gt;.png. It is not one of the tests; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		// Without -Dscreen it opens Audio609710; an unknown name fails with ClassNotFoundException
		// from AppHost.launch.
		String screen = System.getProperty("screen", "Audio609710");
		AppHost host = AppHost.launch(screen);
		System.out.println("== " + screen + " ==");
		for (String text : host.visibleTexts()) {
			System.out.println(text);
		}
		// -Dshots replaces the output directory.
		File png = new File(System.getProperty("shots", "target/screenshots"), screen + ".png");
		host.screenshot(png);
		System.out.println("screenshot: " + png.getPath());
	}
}
