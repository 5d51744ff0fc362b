/*
 * Base of the test classes. Before each test, up() runs the kinoserver-host script to lay out a
 * fresh host. After each class, down() stops the helper, writes back the hardware file as the
 * first up() read it, and takes the host down. Tests run LiveMonitor.main in this JVM with
 * captured output, write configs straight through SaveConfigFile, reach private methods by
 * reflection and run bash scripts, gpg among them. One static Process field holds the helper, and
 * stopHelper does nothing when it is null.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;

/**
 * Base of the tests: lays out the stand-in host (stubs/kinoserver-host), runs the helper stand-in and
 * LiveMonitor.main as users do, and puts the stand-in hardware back.
 */
public class Host
{
	/**
	 * Folder where the helper saves what it receives. startHelper deletes it first, and the helper
	 * recreates it.
	 */
	static final Path HELPER_FOLDER = Paths.get("target/helper");
	/**
	 * File the tests rewrite to set hardware readings.
	 */
	static final Path HARDWARE = Paths.get("stubs/hardware");
	/**
	 * HARDWARE as the first up() after a down() read it. While it is non-null, later up() calls
	 * keep that copy rather than a test's edits.
	 */
	private static String hardware;
	private static Process helper;

	@Before
	public void freshHost() throws Exception
	{
		up();
	}

	@AfterClass
	public static void restore() throws Exception
	{
		down();
	}

	static void up() throws Exception
	{
		if( hardware == null ) hardware = Files.readString(HARDWARE);
		sh("bash stubs/kinoserver-host up");
	}

	static void down() throws Exception
	{
		stopHelper();
		// Clearing the copy makes the next class read the file afresh.
		if( hardware != null ) Files.writeString(HARDWARE, hardware);
		hardware = null;
		sh("bash stubs/kinoserver-host down");
	}

	static void hardware(String state) throws Exception
	{
		Files.writeString(HARDWARE, state);
	}

	/** Starts the stand-in as the README does and waits until it listens. */
	static void startHelper() throws Exception
	{
		sh("rm -rf " + HELPER_FOLDER);
		// The helper runs from source with the java launcher and shares this process's output, so
		// its errors appear in the test log.
		helper = new ProcessBuilder("java", "stubs/KinoHelper.java", HELPER_FOLDER.toString()).inheritIO().start();
		// Polls the port every 200 ms, at most 100 times (about 20 s), and returns on the first
		// accepted connection. The helper reads that probe as an empty request and ignores it.
		for( int i = 0; i < 100; i++ )
		{
			try( Socket s = new Socket("127.0.0.1", 3445) ) { return; }
			catch( Exception e ) { Thread.sleep(200); }
		}
		throw new IllegalStateException("the helper stand-in did not start");
	}

	static void stopHelper() throws Exception
	{
		// waitFor makes sure the old process has exited before a later start binds the same port.
		if( helper != null ) { helper.destroy(); helper.waitFor(); }
		helper = null;
	}

	/** Runs LiveMonitor.main and returns what it printed: stdout, then stderr. */
	static String[] main(String... args)
	{
		// Both streams go to buffers and are restored in finally even when main throws. The
		// results are trimmed, so a silent run gives two empty strings.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try { LiveMonitor.main(args); }
		finally { System.setOut(out); System.setErr(err); }
		return new String[]{ o.toString().trim(), e.toString().trim() };
	}

	/** Writes a config as --config does after the helper's acknowledgement. */
	static ActivationData activate(ActivationData old, String code, int daysAgo) throws Exception
	{
		// Moves today back daysAgo days. Calendar months start at 0, hence the +1. old is passed
		// to SaveConfigFile as given, and the config is read back for chaining into the next call.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		LiveMonitor.SaveConfigFile(old, code, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), "Ada", "Rossi", "555", "ada@example.com");
		return LiveMonitor.LoadConfigFile();
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		// A Class target means a static method, called with no receiver. Only methods declared on
		// that exact class are searched, matched by name and argument count but not types, so the
		// first overload with that count wins.
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for( Method m : type.getDeclaredMethods() )
		{
			if( m.getName().equals(name) && m.getParameterCount() == args.length )
			{
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs a bash script with its arguments as $1..., and returns its stdout as bytes. */
	static byte[] run(String script, String... args) throws Exception
	{
		// bash -c takes the script, then $0 (here the word bash), so the arguments land in $1
		// onward.
		String[] command = new String[args.length + 4];
		command[0] = "bash"; command[1] = "-c"; command[2] = script; command[3] = "bash";
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// stdout is read to the end before waitFor so a large output cannot stall the child. The
		// exit code is ignored.
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor();
		return out;
	}

	static String sh(String script, String... args) throws Exception
	{
		return new String(run(script, args), StandardCharsets.UTF_8).trim();
	}

	/** Decrypts with the stand-in secret key, as the vendor would. */
	static byte[] decrypt(byte[] data) throws Exception
	{
		File f = File.createTempFile("livemonitor", ".gpg");
		try
		{
			Files.write(f.toPath(), data);
			// Imports the key on every call, hiding its messages, then decrypts the temp file to
			// stdout. The temp file is deleted in finally.
			return run("gpg --batch -q --import stubs/KS_LiveMonitor_SecretGPGKey.asc 2>/dev/null; gpg --batch -q -d \"$1\"", f.getPath());
		}
		finally { f.delete(); }
	}
}
