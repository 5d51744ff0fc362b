/*
 * Tests the monitor thread and the local setup steps of --config against readings written to the
 * hardware file. Each test starts from a fresh host, a disk at 38 degrees with SMART PASSED, a
 * config activated today and no received bundles, while the helper runs for the whole class.
 * Private methods and fields are reached by reflection, so renaming them fails these tests only at
 * run time. Alerts are checked through the encrypted bundles the helper saves, named
 * LiveMonitor_KS0042_7_<type>_<dd-MM-yyyy>.zip.gpg.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The monitor service and --config's local steps, on the stand-in hardware. */
public class MonitorServiceTest extends Host
{
	/**
	 * Folder holding MonitorData, the dateLastAlertSent_ files, hardwareInfo, systemInfo and
	 * smartC.sh.
	 */
	private static final Path FOLDER = Paths.get("/kinosw/LiveMonitor");
	/**
	 * format fills the disk temperature, then the last yes/no field, then the SMART result.
	 */
	private static final String HARDWARE = "cpu 45 50\ndisk sda 12.50 30.25 %d yes %s %s\nwifi wlan0 -55\n";
	/**
	 * Config written before each test; monitor() builds the thread from it.
	 */
	private ActivationData data;

	@BeforeClass
	public static void helperRuns() throws Exception
	{
		Host.startHelper();
	}

	@Before
	public void healthyMachine() throws Exception
	{
		Host.hardware(String.format(HARDWARE, 38, "yes", "PASSED"));
		data = Host.activate(null, "CODE-A", 0);
		// Old bundles are removed so received() sees only what this test caused.
		Host.sh("rm -f " + Host.HELPER_FOLDER + "/*.gpg");
	}

	/** Builds the monitor as startLiveMonitorService does for "1 eth0 wlan0". */
	private MonitorThread monitor()
	{
		return new MonitorThread(data, new String[]{ "eth0" }, "wlan0");
	}

	private List<String> received() throws Exception
	{
		// list gives null when the folder is missing, which becomes an empty list. The order is
		// unspecified, so tests compare lists of at most one name.
		String[] names = Host.HELPER_FOLDER.toFile().list((dir, name) -> name.endsWith(".zip.gpg"));
		return names == null ? List.of() : List.of(names);
	}

	/** A day as sendAlertToKinoHelper writes it in dateLastAlertSent_ and in bundle names. */
	private static String date(long millis)
	{
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date(millis));
	}

	private static String today()
	{
		return date(System.currentTimeMillis());
	}

	@Test
	public void dataFileGetsOneJsonLineEachUpdate() throws Exception
	{
		// One update appends one JSON line built from the hardware file: 47 gradi from the two
		// core readings, disk rates in KB/s with 12.50 shown as 12.5, and the disk at 38 gradi.
		Host.call(monitor(), "updateLiveMonitorDataFile");
		List<String> lines = Files.readAllLines(FOLDER.resolve("MonitorData"));
		assertEquals(1, lines.size());
		JsonObject json = JsonParser.parseString(lines.get(0)).getAsJsonObject();
		assertEquals("47 gradi", json.get("cpu_temperatura").getAsString());
		assertTrue(json.get("cpu_uso").getAsString().endsWith("%"));
		assertTrue(json.get("ram_uso").getAsString().endsWith("%)"));
		assertEquals("{\"nome_disco\":\"sda\",\"lettura\":\"12.5KB/s\",\"scrittura\":\"30.25KB/s\",\"temperatura\":\"38 gradi\"}", json.get("info_Dischi").getAsJsonArray().get(0).toString());
		assertEquals("eth0", json.get("info_InterfaccieDiRete").getAsJsonArray().get(0).getAsJsonObject().get("nome_interfaccia").getAsString());
		assertTrue(json.has("data"));
	}

	@Test
	public void dataFilePast3000LinesKeepsTheLast501() throws Exception
	{
		List<String> lines = new ArrayList<>();
		for( int i = 1; i <= 3001; i++ ) lines.add("line " + i);
		Files.write(FOLDER.resolve("MonitorData"), lines);
		Host.call(monitor(), "addStringToMonitorDataFile", "{}");
		lines = Files.readAllLines(FOLDER.resolve("MonitorData"));
		assertEquals(502, lines.size());
		assertEquals("line 2501", lines.get(0));
		assertEquals("{}", lines.get(501));
	}

	@Test
	public void cpuTemperatureAveragesEveryCore() throws Exception
	{
		// The core readings 45 and 50 average to 47.5, and the expected 47 shows the fraction is
		// dropped.
		assertEquals(47, UbuntuServerInfo.getCpuTemperature());
	}

	@Test
	public void thresholdFileReplacesOnlyValidValues() throws Exception
	{
		// Each line is a name and a value split by spaces. 70 is taken despite the run of spaces,
		// while -5 and hot are refused and leave 60 and 90. DAYS_BLOCK 2 sets MILLIS_IN_A_WEEK to
		// 2 days of 86,400,000 ms.
		Files.writeString(Paths.get("/kinosw/LiveMonitorTData"), "EXTRAHIGH_DISKS_THRESHOLD   70\nHIGH_IDLE_CPU_THRESHOLD -5\nEXTRAHIGH_CPU_THRESHOLD hot\nDAYS_BLOCK 2\n");
		MonitorThread monitor = monitor();
		assertEquals(70, field(monitor, "EXTRAHIGH_DISKS_THRESHOLD"));
		assertEquals(60, field(monitor, "HIGH_IDLE_CPU_THRESHOLD"));
		assertEquals(90, field(monitor, "EXTRAHIGH_CPU_THRESHOLD"));
		assertEquals(2 * 86400000L, field(monitor, "MILLIS_IN_A_WEEK"));
	}

	private static Object field(Object target, String name) throws Exception
	{
		// Finds only fields declared on the target's own class, not inherited ones.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	@Test
	public void extraHighDiskTemperatureSendsAnEncryptedBundleThenBlocks() throws Exception
	{
		Host.hardware(String.format(HARDWARE, 70, "yes", "PASSED"));
		// The previous SUPER-TEMP-DISK alert is dated 8 days back, far enough that the first check
		// is expected to send.
		Files.writeString(FOLDER.resolve("dateLastAlertSent_SUPER-TEMP-DISK"), date(System.currentTimeMillis() - 8 * 86400000L) + "\n");
		MonitorThread monitor = monitor();
		Host.call(monitor, "performCheck", 0);

		String name = "LiveMonitor_KS0042_7_SUPER-TEMP-DISK_" + today() + ".zip.gpg";
		assertEquals(List.of(name), received());
		List<String> entries = new ArrayList<>();
		String message = null;
		// The bundle is decrypted and read as a zip. It must hold the message plus hardwareInfo,
		// systemInfo and smartControlsLog, and the message names the alert, the user's first name
		// and the temperature.
		try( ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Host.decrypt(Files.readAllBytes(Host.HELPER_FOLDER.resolve(name))))) )
		{
			for( ZipEntry e; ( e = zip.getNextEntry() ) != null; )
			{
				entries.add(e.getName());
				if( e.getName().equals("messaggio.txt") ) message = new String(zip.readAllBytes());
			}
		}
		assertTrue(entries.containsAll(List.of("messaggio.txt", "hardwareInfo", "systemInfo", "smartControlsLog")));
		assertTrue(message, message.contains("alert : temperatura dischi estremamente elevata") && message.contains("nome : Ada") && message.contains("temperatura : 70 gradi"));
		// After sending, the date file holds today and the local copy of the bundle is gone.
		assertEquals(today(), Files.readString(FOLDER.resolve("dateLastAlertSent_SUPER-TEMP-DISK")).trim());
		assertFalse(Files.exists(FOLDER.resolve(name)));

		Files.delete(Host.HELPER_FOLDER.resolve(name));
		// With today in the date file the type is blocked, so a second check sends nothing.
		Host.call(monitor, "performCheck", 1);
		assertEquals(List.of(), received());
	}

	@Test
	public void failedSmartSelfAssessmentSendsAnAlert() throws Exception
	{
		// A FAILED SMART result alone, at a normal 38 degrees, raises ERRORE_SMART. No date file
		// exists beforehand to block it.
		Host.hardware(String.format(HARDWARE, 38, "yes", "FAILED"));
		MonitorThread monitor = monitor();
		Host.call(monitor, "performCheck", 0);
		assertEquals(List.of("LiveMonitor_KS0042_7_ERRORE_SMART_" + today() + ".zip.gpg"), received());

		// While the type is blocked, the list that a lasting failure fills is reset at 150 entries.
		Files.delete(Host.HELPER_FOLDER.resolve(received().get(0)));
		List<Object> alerts = (List<Object>) field(monitor, "alertData");
		// alertData is padded to 150 entries with copies of its first one, so the next blocked
		// check reaches the reset.
		alerts.addAll(java.util.Collections.nCopies(149, alerts.get(0)));
		Host.call(monitor, "performCheck", 1);
		assertEquals(List.of(), received());
		assertTrue(((List<?>) field(monitor, "alertData")).size() < 150);
	}

	@Test
	public void tenHighDiskReadingsSendAnAlert() throws Exception
	{
		// At 58 degrees nine checks send nothing and the tenth sends TEMP-DISK, so the alert needs
		// ten high readings in a row. The check argument meanwhile runs 0 to 5, then 0 to 3.
		Host.hardware(String.format(HARDWARE, 58, "yes", "PASSED"));
		MonitorThread monitor = monitor();
		for( int i = 0; i < 9; i++ ) Host.call(monitor, "performCheck", i % 6);
		assertEquals(List.of(), received());
		Host.call(monitor, "performCheck", 3);
		assertEquals(List.of("LiveMonitor_KS0042_7_TEMP-DISK_" + today() + ".zip.gpg"), received());
	}

	@Test
	public void configLocalStepsSetUpTheService() throws Exception
	{
		// Adds sdb and nvme0n1 to the readings. Below, sda and sdb go into the SMART script, only
		// sda gets SMART enabled, and nvme0n1 stays disabled.
		Host.hardware(String.format(HARDWARE, 38, "no", "PASSED") + "disk sdb 0 0 35 no no PASSED\ndisk nvme0n1 0 0 35 yes no PASSED\n");
		// Activating CODE-B over the CODE-A config moves CODE-A into usedCodes and restarts the
		// 365-day lease.
		ActivationData saved = Host.activate(data, "CODE-B", 0);
		assertEquals("CODE-B", saved.activationCode);
		assertEquals("CODE-A", saved.usedCodes[0]);
		assertEquals("365", Host.main("--daysOfValidity")[0]);
		assertTrue(Files.size(FOLDER.resolve("hardwareInfo")) > 0 && Files.readString(FOLDER.resolve("systemInfo")).startsWith("Versione:"));

		Path rcLocal = Paths.get("/etc/rc.local");
		// Called twice, yet rc.local gains a single livemonitor line, after the kinoserver line
		// and before exit 0.
		assertEquals(true, Host.call(LiveMonitor.class, "addToRcLocalFile"));
		assertEquals(true, Host.call(LiveMonitor.class, "addToRcLocalFile"));
		assertEquals(List.of("#!/bin/sh -e", "java -jar /kinosw/kinoserver.jar 1 eth0 wlan0", "java -jar /kinosw/livemonitor.jar 1 eth0 wlan0", "exit 0"), Files.readAllLines(rcLocal));

		ArrayList<DiskData> disks = UbuntuServerInfo.getDisksData();
		Host.call(LiveMonitor.class, "enableSmartOnAllDisks", disks);
		// This host's smartctl reports SMART support on the last line of its -i output.
		assertEquals("SMART support is: Enabled", Host.sh("smartctl -i /dev/sda | tail -n 1"));
		assertEquals("SMART support is: Disabled", Host.sh("smartctl -i /dev/nvme0n1 | tail -n 1"));

		Host.call(LiveMonitor.class, "createSmartControlScript", disks);
		String script = Files.readString(FOLDER.resolve("smartC.sh"));
		// The script runs short tests in one branch and long tests in the other, for sda and sdb
		// only, and must have mode 755.
		assertTrue(script, script.contains("then\n   smartctl --test=short /dev/sda\n   smartctl --test=short /dev/sdb\nelse\n   smartctl --test=long /dev/sda\n   smartctl --test=long /dev/sdb\nfi"));
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(FOLDER.resolve("smartC.sh"))));

		Host.call(LiveMonitor.class, "addSmartControlToCron");
		Host.call(LiveMonitor.class, "addSmartControlToCron");
		// Two calls still leave exactly two cron lines: Sundays at 02:00 and the first of each
		// month at 02:00.
		assertEquals("0 2 * * 0  '/kinosw/LiveMonitor/smartC.sh'\n0 2 1 * *  '/kinosw/LiveMonitor/smartC.sh'", Host.sh("crontab -l | grep smartC"));

		List<String> noKinoserver = List.of("#!/bin/sh -e", "exit 0");
		Files.write(rcLocal, noKinoserver);
		// Without a kinoserver line the step returns false and leaves the file untouched.
		assertEquals(false, Host.call(LiveMonitor.class, "addToRcLocalFile"));
		assertEquals(noKinoserver, Files.readAllLines(rcLocal));
	}

	@Test
	public void readingsForCallers() throws Exception
	{
		assertEquals("38 gradi", UbuntuServerInfo.getReadableDiskTemperature("sda"));
		// An unknown disk gives null rather than an error.
		assertNull(UbuntuServerInfo.getReadableDiskTemperature("sdz"));
		assertEquals("Buona (-55dbm)", UbuntuServerInfo.getReadableWifiSignalLevel());
		String upTime = UbuntuServerInfo.getReadableSystemUpTime();
		// The uptime uses Italian minute, hour or day words and drops the word up.
		assertTrue(upTime, upTime.matches(".*\\d+ (minut|or|giorn).*") && !upTime.contains("up"));
		// Units step by 1000: 1500 MB gives 1.5GB, 2,000,000 MB gives 2TB and 0.5 MB gives 500KB,
		// all without a trailing .0.
		assertEquals("1.5GB", UbuntuServerInfo.convertMegaToReadable(1500));
		assertEquals("2TB", UbuntuServerInfo.convertMegaToReadable(2000000));
		assertEquals("500KB", UbuntuServerInfo.convertMegaToReadable(0.5f));
		// Only a .0 decimal is dropped; 4.5 stays.
		assertEquals("2GB of 4.5MB", UbuntuServerInfo.removeUselessDecimalZeroFromMemoryString("2.0GB of 4.5MB"));

		// With a page cache well above the noise, the used memory is free's own figure and not less the cache.
		Host.sh("head -c 400M /dev/zero > target/cache");
		// In free -m's Mem: row split on spaces, index 1 is the total and index 2 the used figure.
		String[] free = Host.sh("free -m | grep ^Mem:").split("\\s+");
		String ram = UbuntuServerInfo.getRAMUsage();
		// The cache file is deleted before the assert so a failure does not leave 400 MB behind.
		Files.delete(Paths.get("target/cache"));
		int used = Integer.parseInt(ram.substring(0, ram.indexOf('/')));
		// A used figure that subtracted the roughly 400 MB of cache would miss the 200 MB
		// tolerance. The string must read used/totalMB followed by the percentage in brackets.
		assertTrue(ram + " " + free[2], Math.abs(used - Integer.parseInt(free[2])) < 200 && ram.startsWith(used + "/" + free[1] + "MB ("));
	}
}
