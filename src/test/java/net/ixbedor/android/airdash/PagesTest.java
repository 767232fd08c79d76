/*
 * Checks the settings page of the pager: it opens as page 1, its Invert screen row flips the
 * requested orientation between landscape and reverse landscape and back again, and back returns
 * to page 0. A tap on the dashboard then brings the status bar out of fullscreen until time
 * passes.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;

public class PagesTest extends DashTest
{
	@Test
	public void theSettingsAreaBackTheStatusBarAndTheInvertedScreen() throws Exception
	{
		start(false, null);
		act(SETTINGS);
		assertEquals(1, main.mViewPager.getCurrentItem());
		act("click Invert screen");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
		act("click Invert screen");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		act("back");
		assertEquals(0, main.mViewPager.getCurrentItem());

		act("tap 1100 300");
		assertFalse(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// The status bar shown by the tap must hide again within this wait, or the fullscreen flag
		// stays off.
		act("wait 2000");
		assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}
}
