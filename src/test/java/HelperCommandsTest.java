import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The commands that talk to the helper server, run against its stand-in. */
public class HelperCommandsTest extends Host
{
	/**
	 * The saved config, compared byte for byte to prove a refused --config writes nothing.
	 */
	private static final Path CONFIG = Paths.get("/kinosw/LiveMonitor/config");

	@BeforeClass
	public static void helperRuns() throws Exception
	{
		Host.startHelper();
	}

	@Test
	public void isValidCodeNeverGrantsAndKnowsUsedCodes() throws Exception
	{
		// CODE-A ends up in usedCodes and is answered is_used, while the unknown CODE-C gets the
		// helper's false, printed as isnt_valid.
		Host.activate(Host.activate(null, "CODE-A", 0), "CODE-B", 0);
		assertEquals("isnt_valid", Host.main("--isValidCode", "CODE-C")[0]);
		assertEquals("is_used", Host.main("--isValidCode", "CODE-A")[0]);
		// With the helper down the same query gives connection_error. The finally restarts it so
		// later tests in the class still find the port open.
		Host.stopHelper();
		try { assertEquals("connection_error", Host.main("--isValidCode", "CODE-C")[0]); }
		finally { Host.startHelper(); }
	}

	@Test
	public void configIsRefusedAndChangesNothing() throws Exception
	{
		Host.activate(null, "CODE-A", 10);
		byte[] before = Files.readAllBytes(CONFIG);
		// The helper reads the seven activation lines and closes without a reply, so --config ends
		// in connection_error.
		assertEquals("connection_error", Host.main("--config", "CODE-B", "Bea", "Verdi", "556", "bea@example.com")[0]);
		assertArrayEquals(before, Files.readAllBytes(CONFIG));
	}

	@Test
	public void reconfigSendsAndStoresTheNewDetails() throws Exception
	{
		// Without a config, --reconfig prints error.
		assertEquals("error", Host.main("--reconfig", "Bea", "Verdi", "556", "bea@example.com")[0]);
		ActivationData old = Host.activate(null, "CODE-A", 10);
		// An apostrophe and a space in the values check that fields are stored and sent unchanged.
		assertEquals("done", Host.main("--reconfig", "Bea", "O'Neil", "556 01", "bea@example.com")[0]);

		ActivationData now = LiveMonitor.LoadConfigFile();
		assertEquals("CODE-A", now.activationCode);
		// Reconfiguring keeps the code and the activation date and replaces only the personal
		// fields.
		assertEquals(old.dayOfActivation + "/" + old.monthOfActivation + "/" + old.yearOfActivation, now.dayOfActivation + "/" + now.monthOfActivation + "/" + now.yearOfActivation);
		assertEquals("Bea_l:@:m_O'Neil_l:@:m_556 01_l:@:m_bea@example.com", Host.main("--getPersonalInfo")[0]);

		// The helper saves the four fields in a file named after the first two request lines, here
		// KS0042 and 7. Each line is Base64 of an encrypted field, decoded, decrypted and trimmed
		// before the compare.
		List<String> kept = Files.readAllLines(Host.HELPER_FOLDER.resolve("reconfiguration_KS0042_7"));
		String[] sent = new String[kept.size()];
		for( int i = 0; i < sent.length; i++ )
			sent[i] = new String(Host.decrypt(Base64.getDecoder().decode(kept.get(i))), StandardCharsets.UTF_8).trim();
		assertArrayEquals(new String[]{ "Bea", "O'Neil", "556 01", "bea@example.com" }, sent);
	}

	@Test
	public void quitRetiresTheCodeAndTheService() throws Exception
	{
		Host.activate(null, "CODE-A", 10);
		// rc.local holds both start lines and smartC.sh exists, so --quit has something to undo.
		Files.write(Paths.get("/etc/rc.local"), List.of("#!/bin/sh -e", "java -jar /kinosw/kinoserver.jar 1 eth0 wlan0", "java -jar /kinosw/livemonitor.jar 1 eth0 wlan0", "exit 0"));
		Files.writeString(Paths.get("/kinosw/LiveMonitor/smartC.sh"), "#!/bin/bash\n");

		assertEquals("done", Host.main("--quit")[0]);
		// Quitting clears the code but lists it in usedCodes, sets ServiceStatus to OFF, removes
		// only the livemonitor line from rc.local, deletes smartC.sh and sends a quit request that
		// the helper saves.
		ActivationData data = LiveMonitor.LoadConfigFile();
		assertNull(data.activationCode);
		assertArrayEquals(new String[]{ "CODE-A" }, data.usedCodes);
		assertEquals("-1", Host.main("--daysOfValidity")[0]);
		assertEquals("is_used", Host.main("--isValidCode", "CODE-A")[0]);
		assertEquals("OFF", Files.readString(Paths.get("/kinosw/LiveMonitor/ServiceStatus")).trim());
		assertEquals(List.of("#!/bin/sh -e", "java -jar /kinosw/kinoserver.jar 1 eth0 wlan0", "exit 0"), Files.readAllLines(Paths.get("/etc/rc.local")));
		assertFalse(Files.exists(Paths.get("/kinosw/LiveMonitor/smartC.sh")));
		assertTrue(Files.exists(Host.HELPER_FOLDER.resolve("quit_KS0042_7")));
	}
}
