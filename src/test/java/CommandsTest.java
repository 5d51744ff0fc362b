/*
 * Tests the commands that print from the saved config and the argument checks before the service
 * starts. Each test gets a fresh host from Host, writes a config with Host.activate, and compares
 * what LiveMonitor.main prints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The commands that read only the stored config, and the gates of the service start. */
public class CommandsTest extends Host
{
	@Test
	public void daysOfValidityCountsTheLeaseOfAnUnusedCode() throws Exception
	{
		// With no config the command prints -1. A code activated today gives 365, and one dated
		// 366 days back gives -1.
		assertEquals("-1", Host.main("--daysOfValidity")[0]);
		ActivationData today = Host.activate(null, "CODE-A", 0);
		assertEquals("365", Host.main("--daysOfValidity")[0]);
		Host.activate(null, "CODE-A", 366);
		assertEquals("-1", Host.main("--daysOfValidity")[0]);
		// Activating the same code again puts it in usedCodes.
		Host.activate(today, "CODE-A", 0);
		// A current activation date no longer counts once the code is in usedCodes.
		assertEquals("-1", Host.main("--daysOfValidity")[0]);
	}

	@Test
	public void getPersonalInfoJoinsTheFourFields() throws Exception
	{
		assertEquals("NO_DATA", Host.main("--getPersonalInfo")[0]);
		Host.activate(null, "CODE-A", 0);
		assertEquals("Ada_l:@:m_Rossi_l:@:m_555_l:@:m_ada@example.com", Host.main("--getPersonalInfo")[0]);
	}

	@Test
	public void serviceStartsOnlyWithAValidConfigAndMatchingInterfaces() throws Exception
	{
		// With no config the service prints nothing on either stream.
		assertArrayEquals(new String[]{ "", "" }, Host.main("1", "eth0", "wlan0"));
		Host.activate(null, "CODE-A", 0);
		// The first argument counts the ethernet interfaces that follow the wifi one: 3 with only
		// eth0 given is a mismatch, and 0 or a non-number is refused outright.
		assertEquals("Missmatch between the given number of ethernet interfaces and the number of parameters!", Host.main("3", "eth0", "wlan0")[1]);
		assertEquals("Wrong number of ethernet interfaces!", Host.main("0", "eth0", "wlan0")[1]);
		assertEquals("Wrong number of ethernet interfaces!", Host.main("x", "eth0", "wlan0")[1]);
		// None of the refused starts may leave a monitor or expiration thread running.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof MonitorThread || t instanceof CheckExpirationThread));
	}
}
