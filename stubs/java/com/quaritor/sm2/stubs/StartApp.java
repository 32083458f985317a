package com.quaritor.sm2.stubs;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quaritor.sm2.R;
import com.quaritor.sm2.gui.RadioDetailsActivity;
import com.quaritor.sm2.gui.SplashActivity;
import com.quaritor.sm2.gui.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * STARTS the app as the launcher would, in Robolectric, with the stand-ins in place: prints each
 * screen it reaches with its visible texts, runs until the radio screen shows the played track (at
 * most 30 s), and writes a picture of the last screen to target/screen.png. Not part of the tests:
 * run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIns standIns = StandIns.install();
		AndroidHost host = new AndroidHost(System.out);
		host.launch(SplashActivity.class);
		host.runUntil(() -> host.current() instanceof RadioDetailsActivity && playedTrack(host.current()).length() > 0, 30000);
		host.run(500);
		System.out.println("-- last screen:");
		host.printScreen();
		host.screenshot(new File("target/screen.png"));
		System.out.println("-- screenshot: target/screen.png");
		standIns.uninstall();
	}

	private static CharSequence playedTrack(Activity radioScreen) {
		ViewPager pager = radioScreen.findViewById(R.id.pager);
		View page = ((ViewPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
		return ((TextView) page.findViewById(R.id.track_infos)).getText();
	}
}
