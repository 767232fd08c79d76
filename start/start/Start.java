/*
 * The app's start: MainActivity under Robolectric as on a landscape 1280x720 phone, with the dash
 * device stand-in paired (its ride file from -Dride, stubs/ride.csv by default). It writes
 * target/start.png, then runs the rider's actions from the file named by -Dactions (see Rider),
 * printing the toasts the app shows. Run it with start.sh.
 */
package start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws IOException
	{
		Rider rider = new Rider(System.out, System.getProperty("ride", "stubs/ride.csv"));
		rider.device("DashDevice", Rider.DEVICE).pair();
		rider.start(null);
		rider.act("shot target/start.png");

		try (BufferedReader actions = new BufferedReader(new FileReader(System.getProperty("actions"))))
		{
			String action;
			while ((action = actions.readLine()) != null)
			{
				System.out.println("> " + action);
				rider.act(action);
			}
		}
	}
}
