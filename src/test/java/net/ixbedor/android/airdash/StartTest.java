/*
 * Starts the activity through the rider alone and checks the idle dashboard: fullscreen, landscape
 * from the manifest, page 0, a 1280-pixel frame, linkRedBmp as the link bitmap, zero speed, and
 * the app's resources folder made on storage. The what's-new dialog shows on the first start and
 * stores version code 1. It stays away on a second start of that version.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Shadows;

public class StartTest extends DashTest
{
	@Test
	public void opensTheIdleDashboardAndTellsWhatsNewOncePerVersion() throws Exception
	{
		main = rider.start(null);

		assertTrue(Shadows.shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertEquals(1280, main.mainDash.frameBmp.getWidth());
		assertSame(main.mainDash.linkRedBmp, main.mainDash.linkBmp);
		assertEquals("  0", cockpit("text1String"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dashapp/resources").isDirectory());

		assertNotNull(rider.frontDialog());
		assertEquals(1, prefs().getInt("version code", 0));
		act("click OK");
		assertNull(rider.frontDialog());

		rider.start(null);
		assertNull(rider.frontDialog());
	}
}
