/*
 * Clicking Link to loader writes this app's package name followed by '@' into the loader's
 * settings file.
 */
package net.ixbedor.android.airdash;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoaderTest extends DashTest
{
	@Test
	public void linksThisAppInTheLoadersSettingsFile() throws Exception
	{
		start(false, null);
		act(SETTINGS, "click Link to loader");
		assertEquals("net.ixbedor.android.airdash@", Files.readString(new File(SettingsFile.fileName).toPath()));
	}
}
