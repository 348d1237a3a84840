package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the manifest's LAUNCHER activity as Android would and
 * lets the app run until MainActivity_ shows its tabs, saving a screenshot of each screen under
 * target/screens. Not a test: surefire's default patterns skip this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void phone() throws Exception {
		launch("phone");
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void tablet() throws Exception {
		launch("tablet");
	}

	private void launch(String device) throws Exception {
		Host.startFeeds();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		main.setClassName(app, launcher.getName());

		Activity splash = Host.start(launcher, main);
		Host.screenshot(splash, "start-" + device + "-1-" + launcher.getSimpleName());
		MainActivity_ activity = Host.startNext(MainActivity_.class, 15000);
		Host.idleUntil(() -> activity.getKiosk() != null, 15000);
		Host.idleFor(1000);
		Host.screenshot(activity, "start-" + device + "-2-MainActivity_");
		System.out.println("Screens saved under target/screens: start-" + device + "-*.png");
	}
}
