/*
 * Command-line tool that activates, reconfigures, validates and runs a machine monitoring service,
 * keeping its state in a Java-serialized ActivationData file under /kinosw/LiveMonitor. main loads
 * that file first and then dispatches on the arguments. Admin commands talk to a helper server
 * over a line-based TCP protocol on port 3445 and print one status word, such as done, error or
 * connection_error, for the calling script. Configuration and quit also edit /etc/rc.local, the
 * ServiceStatus file, a generated SMART test script and crontab through /bin/sh. Any other
 * argument list starts the monitor and expiry threads, but only while daysOfValidity is positive.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class LiveMonitor {
	/**
	 * Host name resolved on every helper request; each request connects to it on port 3445 and
	 * closes after reading one reply line.
	 */
	public static final String kinoHelperAddress = "helper.monitor.example";
	public static final boolean DEBUG = false;
	
	public static void main(String[] args) {
		// Loaded before any argument check so every command sees the same stored state; a missing
		// or unreadable file yields null, which daysOfValidity turns into -1 and
		// handleGetDataPersonalInfo into NO_DATA.
		ActivationData data = LoadConfigFile();

		//No arguments, program doesn't do anything
		if( args == null || args.length == 0 )
		{
			return;
		}
		//One argument - admin task
		else if( args.length == 1 )
		{
			if( args[0].equals("--daysOfValidity") )
			{
				// Prints whole days left, or -1 when there is no data, no current code, a used
				// code or an expired lease.
				int remainingTime = daysOfValidity(data);
				System.out.println( remainingTime + "" );
				return;
			}
			else if( args[0].equals("--getPersonalInfo") )
			{
				handleGetDataPersonalInfo(data);
				return;
			}
			else if( args[0].equals("--quit") )
			{
				handleQuit(data);
				return;
			}
		}
		//More than one argument...
		else 
		{
			//Configuration
			if( args[0].equals("--config") )
			{
				//6 parameters needed
				if( args.length == 6 )
				{
					// Expected order is --config, activation code, name, surname, phone, email;
					// any other count does nothing.
					handleConfiguration(args, data);
				}
				return;
			}
			//Reconfiguration
			else if( args[0].equals("--reconfig") )
			{
				//5 parameters needed
				if( args.length == 5 )
				{
					// Expected order is --reconfig, name, surname, phone, email; the activation
					// code and date stay as stored.
					handleReconfiguration(args, data);
				}
				return;
			}
			//isValidCode
			else if(args[0].equals("--isValidCode"))
			{
				//One argument needed
				if( args.length == 2 )
				{
					handleIsValidCode(args, data);
				}
			}
			//Starting the service
			else
			{
				// Any other list of two or more arguments is read as an interface count followed
				// by the interface names, e.g. 2 eth0 eth1 wlan0.
				startLiveMonitorService(args, data);
				return;
			}
		}
	}
	
	/**
	 * Nothing changes locally unless the helper acknowledges the quit. The current code is then
	 * moved into usedCodes so daysOfValidity returns -1 for it from now on, the file is saved, the
	 * service is marked OFF, and the boot line and SMART script are removed; failures in those
	 * last two steps are ignored, so done is still printed.
	 */
	public static void handleQuit(ActivationData data)
	{
		//send quit request to KinoHelper
		if( !sendQuitToKinoHelper() ){
			System.out.println("connection_error");
			return;
		}
		
		//Remove and update data file
		String oldActivationCode = data.activationCode;
		// Without a current code there is nothing to retire, and usedCodes stays as it is.
		if (oldActivationCode != null)
		{
			if (data.usedCodes != null)
			{
				// Copies into an array one longer and appends the current code, e.g. [A, B] with
				// current code C becomes [A, B, C].
				String[] newUsedCodes = new String[data.usedCodes.length+1];
				for (int i = 0; i < data.usedCodes.length; i++)
				{
					newUsedCodes[i] = data.usedCodes[i];
				}
				newUsedCodes[data.usedCodes.length] = data.activationCode;
				data.usedCodes = newUsedCodes;
			}
			else
			{
				data.usedCodes = new String[]{oldActivationCode};
			}
			
			data.activationCode = null;
		}
		
		try {
			writeActivationDataInConfigFile(data);
			// Runs only after the config file is saved; a failure in either step prints error and
			// skips the rc.local and script cleanup.
			Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","  echo \"OFF\" > /kinosw/LiveMonitor/ServiceStatus"});
			p.waitFor();
		} catch (Exception e) {
			System.out.println("error");
			return;
		}
		
		removeFromRcLocalFile();
		try
		{
			deleteSmartControlScript();
		} catch (Exception e) {
		}
		
		System.out.println("done");
	}
	
	/**
	 * Sends the quit request word, then the kino code and number read from /kinosw/kinoData. It
	 * succeeds only if the reply line is exactly LIVEMONITOR_QUIT_RECEIVED; any I/O failure,
	 * including an unresolvable host, gives false.
	 */
	private static boolean sendQuitToKinoHelper(){
		try {
			
			int HELPER_SERVER_PORT = 3445;
			String kinoCode = getKinoCode();
			String kinoNum = getKinoNumber();
			
			InetAddress address = InetAddress.getByName(kinoHelperAddress);
			
			Socket TCPSocket = new Socket(address, HELPER_SERVER_PORT);
			BufferedReader in = new BufferedReader(new InputStreamReader(TCPSocket.getInputStream()));
			PrintWriter out = new PrintWriter(TCPSocket.getOutputStream(), true);
			
			//In order, print the quit request, kino code and kino number
			out.println("SENDING_LIVEMONITOR_QUIT");
			out.println(kinoCode);
			out.println(kinoNum);
		
			String line = in.readLine();
			
			try{TCPSocket.close();}catch(Exception e){}
			
			if( line == null || !line.equals("LIVEMONITOR_QUIT_RECEIVED") )
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (IOException e1) {
			return false;
		}
	
	}
	
	/**
	 * Keeps every line of /etc/rc.local except those starting with the livemonitor jar command;
	 * any failure is swallowed.
	 */
	private static void removeFromRcLocalFile() {
		try {
			//Read rc.local file and store lines
			BufferedReader br = new BufferedReader(new FileReader("/etc/rc.local"));
			String line;
			ArrayList<String> rcFileLines = new ArrayList<String>();
			line = br.readLine();
			while( line != null )
			{
				rcFileLines.add(line);
				line = br.readLine();
			}
			br.close();
			
			//Re-write rc.local file without the LiveMonitor start line
			File fout = new File("/etc/rc.local");
			// Opening the file for output truncates it, which is why all lines were read and the
			// reader closed first.
			FileOutputStream fos = new FileOutputStream(fout);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			for( int i = 0; i < rcFileLines.size(); i++ )
			{
				if(!rcFileLines.get(i).startsWith("java -jar /kinosw/livemonitor.jar")) 
				{
					bw.write(rcFileLines.get(i));
					bw.newLine();
				}
			}
			bw.close();
			
		} catch(Exception e){}
	}

	/**
	 * Prints the four stored personal fields joined by the separator _l:@:m_, e.g.
	 * N_l:@:m_S_l:@:m_P_l:@:m_E, or NO_DATA when no config could be loaded.
	 */
	private static void handleGetDataPersonalInfo(ActivationData data) {
		if( data == null )
		{
			System.out.println("NO_DATA");
		}
		else
		{	//name _l:@:m_         surname _l:@:m_        phone number _l:@:m_        email
		System.out.println(data.name + "_l:@:m_" + data.surname + "_l:@:m_" + data.phoneNumber + "_l:@:m_" + data.email);
		}
		
	}

	/**
	 * Starts nothing when the lease is not positive. The first argument must parse to 1..10, and
	 * the argument count must equal 1 + that count + 1, with the last argument naming the wifi
	 * interface; e.g. 2 eth0 eth1 wlan0 has length 4. A non-numeric first argument becomes -1 and
	 * is rejected as a wrong count.
	 */
	private static void startLiveMonitorService(String[] args, ActivationData data) {
		
		if( daysOfValidity(data) <= 0 )
		{
			return;
		}
		
		String ethNum = args[0];
		int eth_n = -1;
		try{
			eth_n = Integer.parseInt(ethNum);
		}catch(NumberFormatException e){
			eth_n = -1;
		}
		
		if( eth_n > 0 && eth_n <= 10 )
		{
			//args.length must be 1 (eth_n)+eth_n+1 (wifi)
			if( args.length != 1+eth_n+1)
			{
				System.err.println("Missmatch between the given number of ethernet interfaces and the number of parameters!");
				return;
			}
			
			String ethernetInterfaces[] = new String[eth_n];
			for( int i = 0; i < eth_n; i++ )
			{
				ethernetInterfaces[i] = args[1+i];
			}
			// For 2 eth0 eth1 wlan0 the loop above gives {eth0, eth1}, and args[3] gives wlan0.
			String wifiInterface = args[1+eth_n];
			
			//Start monitor thread
			MonitorThread mThread = new MonitorThread(data, ethernetInterfaces, wifiInterface);
			// A daemon, so the process ends with the expiry watch even if an interrupt is lost in a check.
			mThread.setDaemon(true);
			mThread.start();
			
			//Start thread to check expiration date
			new CheckExpirationThread(mThread, data).start();
		}
		else
		{
			System.err.println("Wrong number of ethernet interfaces!");
			return;
		}
		
		
	}
	
	/**
	 * Asks the helper first, so a connection failure prints connection_error without looking at
	 * local data. A code listed in usedCodes prints is_used whatever the helper answered;
	 * otherwise the helper's answer chooses between is_valid and isnt_valid.
	 */
	private static void handleIsValidCode(String[] args, ActivationData data) {
		
		boolean valid;
		try {
			valid = askIfValidCodeToKinoHelper(args[1]);
		} catch (IOException e) {
			System.out.println("connection_error");
			return;
		}
		
		boolean used = alreadyUsedCode(args[1], data);
		
		boolean result = valid & !used;
		
		if( result )
		{
			System.out.println("is_valid");
		}
		else if(used)
		{
			System.out.println("is_used");
		}
		else
		{
			System.out.println("isnt_valid");
		}
	}
	
	/**
	 * Sends the request word and the code, then reads one reply line. Only a reply that
	 * Boolean.parseBoolean accepts (case-insensitive true) counts as valid, and a closed
	 * connection (null) counts as invalid. Connection errors propagate as IOException.
	 */
	private static boolean askIfValidCodeToKinoHelper(String code) throws IOException{
		
		int HELPER_SERVER_PORT = 3445;
		InetAddress address = InetAddress.getByName(kinoHelperAddress);
		
		Socket TCPSocket = new Socket(address, HELPER_SERVER_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(TCPSocket.getInputStream()));
		PrintWriter out = new PrintWriter(TCPSocket.getOutputStream(), true);
		
		//In order, print that we are asking if code is valid and the code
		out.println("IS_VALID_LIVEMONITOR_CODE");
		out.println(code);
		
		String line = in.readLine();
		
		try{TCPSocket.close();}catch(Exception e){}
				
		if( Boolean.parseBoolean(line) )
		{
			return true;
		}
		return false;
	
	}
	
	/**
	 * Sends the request word, kino code, kino number and activation code, then the four personal
	 * fields, each gpg-encrypted and base64-encoded on one line. Success needs the exact reply
	 * LIVEMONITOR_ACTIVATIONDATA_RECEIVED; every failure, including a failed encryption, closes
	 * the socket and returns false.
	 */
	private static boolean sendActivationToKinoHelper(String code, String name, String surn, String phone, String email){
		
		Socket TCPSocket = null;
		try {
			
			int HELPER_SERVER_PORT = 3445;
			InetAddress address = InetAddress.getByName(kinoHelperAddress);
			TCPSocket = new Socket(address, HELPER_SERVER_PORT);
			
			String kinoCode = getKinoCode();
			String kinoNum = getKinoNumber();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(TCPSocket.getInputStream()));
			PrintWriter out = new PrintWriter(TCPSocket.getOutputStream(), true);
			
			//In order, print the request, kino code, kino number and activation code
			out.println("SENDING_LIVEMONITOR_ACTIVATIONDATA");
			out.println(kinoCode);
			out.println(kinoNum);
			out.println(code);
			
			//Transform name,surn,phone,email in encrypted strings
			String encName = encryptStringUsingGpg(name);
			String encSurn = encryptStringUsingGpg(surn);
			String encPhone = encryptStringUsingGpg(phone);
			String encEmail = encryptStringUsingGpg(email);
			// The first four lines have already been sent at this point; the thrown exception only
			// routes control to the catch that closes the socket.
			if( encName == null || encSurn == null || encPhone == null || encEmail == null )
			{
				throw new Exception();
			}
			// An empty string means the pipeline printed nothing, and it is treated the same as an
			// exception inside encryptStringUsingGpg.
			if( encName.isEmpty() || encSurn.isEmpty() || encPhone.isEmpty() || encEmail.isEmpty() )
			{
				throw new Exception();
			}
			
			//Ok now send
			out.println(encName);
			out.println(encSurn);
			out.println(encPhone);
			out.println(encEmail);
			
			String line = in.readLine();
			
			try{TCPSocket.close();}catch(Exception e){}
			
			if( line == null || !line.equals("LIVEMONITOR_ACTIVATIONDATA_RECEIVED") )
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (Exception e) {
			try{if( TCPSocket != null ) TCPSocket.close();}catch(Exception e2){}
			return false;
		}
		
		
	}
	
	/**
	 * Same exchange as sendActivationToKinoHelper without the activation code line, using its own
	 * request and reply words.
	 */
	private static boolean sendReconfigurationDataToKinoHelper(String name, String surn, String phone, String email){
		
		Socket TCPSocket = null;
		try {
			
			int HELPER_SERVER_PORT = 3445;
			InetAddress address = InetAddress.getByName(kinoHelperAddress);
			TCPSocket = new Socket(address, HELPER_SERVER_PORT);
			
			String kinoCode = getKinoCode();
			String kinoNum = getKinoNumber();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(TCPSocket.getInputStream()));
			PrintWriter out = new PrintWriter(TCPSocket.getOutputStream(), true);
			
			//In order, print the request, kino code and kino number
			out.println("SENDING_LIVEMONITOR_RECONFIGURATIONDATA");
			out.println(kinoCode);
			out.println(kinoNum);
			
			//Transform name,surn,phone,email in encrypted strings
			String encName = encryptStringUsingGpg(name);
			String encSurn = encryptStringUsingGpg(surn);
			String encPhone = encryptStringUsingGpg(phone);
			String encEmail = encryptStringUsingGpg(email);
			if( encName == null || encSurn == null || encPhone == null || encEmail == null )
			{
				throw new Exception();
			}
			if( encName.isEmpty() || encSurn.isEmpty() || encPhone.isEmpty() || encEmail.isEmpty() )
			{
				throw new Exception();
			}
			
			//Ok now send
			out.println(encName);
			out.println(encSurn);
			out.println(encPhone);
			out.println(encEmail);
			
			String line = in.readLine();
			
			try{TCPSocket.close();}catch(Exception e){}
			
			if( line == null || !line.equals("LIVEMONITOR_RECONFIGURATIONDATA_RECEIVED") )
			{
				return false;
			}
			else
			{
				return true;
			}
		} catch (Exception e) {
			try{if( TCPSocket != null ) TCPSocket.close();}catch(Exception e2){}
			return false;
		}
		
		
	}
	
	/**
	 * Imports the public key file on every call, then pipes the text through gpg for the fixed
	 * recipient and through base64. It joins base64's output lines into one string with no
	 * separators so the result fits on a single protocol line. Returns null on an exception and an
	 * empty string if nothing was printed; callers reject both.
	 */
	private static String encryptStringUsingGpg(String plainText){
		
		String result = "";
		
		//Import KinoServer Public GPG Key
		try {
			Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," gpg --import /kinosw/KS_LiveMonitor_PublicGPGKey.asc "});
			p.waitFor();
			
			//Escape single quotes so the text stays one quoted shell word
			String quotedText = String.valueOf(plainText).replace("'", "'\\''");
			// For the input it's, the shell sees 'it'\''s' and rejoins it as it's; echo adds a
			// trailing newline, which is encrypted along with the text.
			p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," echo '"+quotedText+"' | gpg -r E5F70F52 --batch --always-trust --encrypt | base64 " });
			p.waitFor();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()) );
			String line = "";
			while ((line = reader.readLine())!= null) {
				result += line;
			} 
	
			return result;
			
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Reads the first line of /kinosw/kinoData, splits it on underscores and returns the part
	 * before the first one, e.g. AB_12 gives AB. Because split[1] is also read here, a line
	 * without an underscore returns null, like any other failure.
	 */
	public static String getKinoCode()
	{
		try{
			BufferedReader br;
			String line;
			br = new BufferedReader(new FileReader("/kinosw/kinoData"));
			line = br.readLine();
			String[] split = line.split("_");
			String kinoCode = split[0];
			String kinoNum = split[1];
			br.close();
			return kinoCode;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns the second underscore-separated field of the same line, e.g. 12 for AB_12, or null
	 * on any failure.
	 */
	public static String getKinoNumber()
	{
		try{
			BufferedReader br;
			String line;
			br = new BufferedReader(new FileReader("/kinosw/kinoData"));
			line = br.readLine();
			String[] split = line.split("_");
			String kinoNum = split[1];
			br.close();
			return kinoNum;
		}catch(Exception e){
			return null;
		}
	}
	
	//Handles configuration
	private static void handleConfiguration(String[] args, ActivationData data) {

		//Parse input
		String code = args[1];
		String name = args[2];
		String surn = args[3];
		String phone = args[4];
		String email = args[5];
		
		//Firstly, send data to KinoServer,
		if( !sendActivationToKinoHelper(code, name, surn, phone, email) )
		{
			// Nothing local changes unless the helper acknowledged the activation, so a connection
			// failure leaves config, rc.local and ServiceStatus untouched.
			System.out.println("connection_error");
			return;
		}
		
		//now we have the date of activation,
		Calendar c = Calendar.getInstance();
		// The activation date is today's local date; Calendar months are 0-based, so the +1 stores
		// January as 1, matching the month-1 in daysOfValidity.
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH)+1;
		int year = c.get(Calendar.YEAR);
		
		//And we can save data locally to config file in /kinosw/LiveMonitor/config
		try {
			// Passing the loaded data lets the previous activation code be moved into usedCodes of
			// the new record.
			SaveConfigFile(data, code, day, month, year, name, surn, phone, email);
		} catch (Exception e) {
			System.out.println("error");
			return;
		}
		
		//Add entry in /etc/rc.local
		if( !addToRcLocalFile() )
		{
			// Fails when /etc/rc.local has no kinoserver start line; the config has already been
			// saved by then.
			System.out.println("error");
			return;
		}

		//Add information to ServiceStatus file
		try {
			Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","  echo \"ON\" > /kinosw/LiveMonitor/ServiceStatus" });
			p.waitFor();
		} catch (Exception e) {
			System.out.println("error");
			return;
		}
		
		//DONE -> NOW WE CREATE A SMARTCONTROL SCRIPT
		try
		{
			// SMART setup runs last and its failures are ignored, so done is printed even if no
			// script or cron entry was created.
			ArrayList<DiskData> diskData = UbuntuServerInfo.getDisksData();
			
			enableSmartOnAllDisks(diskData);
			
			createSmartControlScript(diskData);
			addSmartControlToCron();
		}catch( Exception e){}
		System.out.println("done");
	}
	
	/**
	 * For each disk whose name starts with sd, reads smartctl -i output and turns SMART on only
	 * when the exact Available line appears and the exact Enabled line does not. The flags are
	 * reset for each disk; any exception stops the loop and is ignored.
	 */
	private static void enableSmartOnAllDisks(ArrayList<DiskData> diskData) {
		try
		{
		  	boolean smartAvailable = false;
        	boolean smartEnabled = false;
		    	Process p;
		    	BufferedReader reader;
		    	String line;
		    	for(DiskData dd : diskData)
		    	{
		    		 	smartAvailable = false;
		            		smartEnabled = false;
		        		String diskName = dd.getDiskName();
		        
		        		if(diskName.startsWith("sd")){
		        			p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," smartctl -i /dev/" + diskName });
			        		p.waitFor();
			        		reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			        		while ((line = reader.readLine())!= null) {
			        			if (line.equals("SMART support is: Available - device has SMART capability.")) {
			        				smartAvailable = true;
			        			}
			        			else if(line.equals("SMART support is: Enabled")){
			        				smartEnabled = true;
			        			}
			        		}
		        			if(smartAvailable && !smartEnabled){
		        				//Attiva smart
		        				p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," smartctl --smart=on /dev/" + diskName });
			        			p.waitFor();
		        			}
		        		}
	        		}
		} catch (Exception e) {		    }
	}

	/**
	 * Adds a weekly entry (Sundays 02:00) and a monthly entry (day 1, 02:00) for the script, each
	 * only if an identical line is not already listed, so repeated configuration does not
	 * duplicate them. Each addition re-reads the current crontab and pipes it back with the new
	 * line appended.
	 */
	private static void addSmartControlToCron() throws IOException, InterruptedException{
		
		//Aggiungo controllo smartC.sh a crontab sia settimanalmente che mensilmente.
		Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," crontab -l " });
		p.waitFor();
		
		//leggo e controllo se esistono crontab già
		boolean eachWeekPresent = false;
		boolean eachMonthPresent = false;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()) );
		String line = "";
		while ((line = reader.readLine())!= null) {
			if(line.equals("0 2 * * 0  '/kinosw/LiveMonitor/smartC.sh'"))
			{
				eachWeekPresent = true;
			}
			if(line.equals("0 2 1 * *  '/kinosw/LiveMonitor/smartC.sh'"))
			{
				eachMonthPresent = true;
			}
		}
		
		//Aggiungo crontab entry
		if(!eachWeekPresent)
		{
			p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," (crontab -l ; echo \"0 2 * * 0  \'/kinosw/LiveMonitor/smartC.sh\'\")| crontab -  " });
			p.waitFor();
		}
		
		if(!eachMonthPresent)
		{
			p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," (crontab -l ; echo \"0 2 1 * *  \'/kinosw/LiveMonitor/smartC.sh\'\")| crontab -  " });
			p.waitFor();
		}
		
	}
	
	/**
	 * Overwrites the script; with no disks it is left empty and not made executable. Otherwise it
	 * runs short self-tests on every sd disk, except on day 01 of the month, when it runs long
	 * tests. As a result, the monthly cron run does long tests, and the weekly run does short ones
	 * unless that Sunday is the 1st.
	 */
	private static void createSmartControlScript(ArrayList<DiskData> diskData) throws IOException, InterruptedException{
		
		//Creo smartcontrol script
		File fout = new File("/kinosw/LiveMonitor/smartC.sh");
		FileOutputStream fos = new FileOutputStream(fout);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
	
		if(diskData == null || diskData.size() <= 0)
		{
			bw.close();
			return;
		}
		bw.write("#!/bin/bash");
		bw.newLine();
		bw.newLine();
		bw.write("dayOfMonth=`date '+%d'`");
		bw.newLine();
		bw.write("if [ ! $dayOfMonth == 01 ]");
		bw.newLine();
		bw.write("then");
		bw.newLine();
		for(DiskData dd : diskData)
		{
			if(dd.getDiskName().startsWith("sd"))
			{
				bw.write("   smartctl --test=short /dev/" + dd.getDiskName());
				bw.newLine();
			}
		}
		bw.write("else");
		bw.newLine();
		for(DiskData dd : diskData)
		{
			if(dd.getDiskName().startsWith("sd"))
			{
				bw.write("   smartctl --test=long /dev/" + dd.getDiskName());
				bw.newLine();
			}
		}
		bw.write("fi");
		bw.newLine();
		bw.newLine();
		bw.close();
		
		Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","chmod 755 /kinosw/LiveMonitor/smartC.sh" });
		p.waitFor();
	}

	private static void deleteSmartControlScript() throws IOException, InterruptedException {
		
		Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","rm /kinosw/LiveMonitor/smartC.sh" });
		p.waitFor();
	}
	
	//Handle only reconfiguration
	private static void handleReconfiguration(String[] args, ActivationData data) {
		
		//Parse input
		String name = args[1];
		String surn = args[2];
		String phone = args[3];
		String email = args[4];
		
		//Send data to KinoServer,
		if( !sendReconfigurationDataToKinoHelper(name, surn, phone, email) )
		{
			System.out.println("connection_error");
			return;
		}
		
		//Update our local data
		try {
			// Keeps the activation code, date and used codes and changes only the four personal
			// fields. With no loaded config this step throws on the null data and prints error,
			// after the helper has already accepted the new details.
			SaveConfigFile(data, name, surn, phone, email);
		} catch (Exception e) {
			System.out.println("error");
			return;
		}
		
		System.out.println("done");
	}

	//Update the config file data on hard disk
	private static void SaveConfigFile(ActivationData data, String name,
			String surn, String phone, String email) throws IOException {
		
		// Changes the loaded object in place and rewrites the whole serialized file.
		data.name = name;
		data.surname = surn;
		data.phoneNumber = phone;
		data.email = email;
		
		writeActivationDataInConfigFile(data);
	}
	
	/**
	 * Overwrites /kinosw/LiveMonitor/config with the Java-serialized object; the directory is
	 * created by the nine-argument SaveConfigFile.
	 */
	private static void writeActivationDataInConfigFile(ActivationData data)
			throws FileNotFoundException, IOException {
		FileOutputStream fileOut = new FileOutputStream("/kinosw/LiveMonitor/config");
		   ObjectOutputStream out = new ObjectOutputStream(fileOut);
		   out.writeObject(data);
		   out.close();
		   fileOut.close();
	}
	
	/**
	 * Requires a line starting with the kinoserver jar command and puts the livemonitor start
	 * right after it, reusing the arguments of the last such line. Since 32 is the length of java
	 * -jar /kinosw/kinoserver.jar, a line ending in 2 eth0 eth1 wlan0 yields java -jar
	 * /kinosw/livemonitor.jar 2 eth0 eth1 wlan0. Existing livemonitor lines are dropped, so
	 * repeated calls leave one entry per kinoserver line. Returns false when there is no
	 * kinoserver line or on any I/O failure.
	 */
	private static boolean addToRcLocalFile() {
		try {
		//Read rc.local file and store lines
		BufferedReader br = new BufferedReader(new FileReader("/etc/rc.local"));
		String line;
		ArrayList<String> rcFileLines = new ArrayList<String>();
		String kinoserverLine = null;
		line = br.readLine();
		while( line != null )
		{
			rcFileLines.add(line);
			if (line.startsWith("java -jar /kinosw/kinoserver.jar"))
			{
				kinoserverLine = line;
			}
			line = br.readLine();
		}
		br.close();
		if (kinoserverLine == null || kinoserverLine.isEmpty())
		{
			return false;
		}
		
		//Re-write rc.local file adding LiveMonitor start just after kinoserver start
		File fout = new File("/etc/rc.local");
		FileOutputStream fos = new FileOutputStream(fout);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		for( int i = 0; i < rcFileLines.size(); i++ )
		{
			if(!rcFileLines.get(i).startsWith("java -jar /kinosw/livemonitor.jar")) 
			{
				bw.write(rcFileLines.get(i));
				bw.newLine();
				if( rcFileLines.get(i).startsWith("java -jar /kinosw/kinoserver.jar") )
					{
					bw.write("java -jar /kinosw/livemonitor.jar" + kinoserverLine.substring(32));
					bw.newLine();
					}
			}
		}
		bw.close();
		
		return true;
		} catch(Exception e){
			return false;
		}
	}
	
	public static int daysOfValidity(ActivationData data)
	{
		if( data == null )
		{
			return -1;
		}
		
		String code = data.activationCode;
		
		if( code == null || alreadyUsedCode(code, data) )
		{
			return -1;
		}
		
		long leaseInMillis = TimeUnit.DAYS.toMillis(data.activationDurationInDays);
		int day = data.dayOfActivation;
		int month = data.monthOfActivation;
		int year = data.yearOfActivation;
		
		Calendar cal = Calendar.getInstance();
		
		//Now time
		long nowTimeInMillis = cal.getTimeInMillis();
		
		//Activation time
		cal.set(year, month-1, day);
		// Setting only the date keeps the current time of day, so the elapsed time is a whole
		// number of days apart from daylight-saving shifts. For example, a 30-day lease activated
		// 10 days ago leaves exactly 20 days and prints 20, while on day 30 the remainder is 0 and
		// -1 is returned.
		long activationTimeInMillis = cal.getTimeInMillis();
		
		//remaining time...
		long remainingTimeInMillis = leaseInMillis - (nowTimeInMillis - activationTimeInMillis);
		
		if( remainingTimeInMillis <= 0 )
		{
			return -1;
		}
		
		// toDays truncates, so a remainder of 19 days and some hours reports 19.
		return (int)TimeUnit.MILLISECONDS.toDays(remainingTimeInMillis);
		
	}
	
	/**
	 * Linear search of usedCodes; null data or a null list means not used, and a null code never
	 * matches.
	 */
	private static boolean alreadyUsedCode(String code, ActivationData data) {
		
		if( data == null )
		{
			return false;
		}
		
		if( data.usedCodes == null )
		{
			return false;
		}
		
		for( int i = 0; i < data.usedCodes.length; i++ )
		{
			if( data.usedCodes[i].equals(code) )
			{
				return true;
			}
		}
		
		return false;
	}

	//SAVES DATA INSIDE /kinosw/LiveMonitor/config
	public static void SaveConfigFile( ActivationData oldData, String activationCode, int dayOfA, int monthOfA, int yearOfA, String name, String surname, String phoneNumber, String email ) throws IOException, InterruptedException
	{

		// Builds a fresh record, so the old personal fields and dates are replaced. Only the old
		// activation code is carried over, appended to the old usedCodes, e.g. old code C with [A]
		// gives [A, C]. If the old record has no current code, its usedCodes are not copied.
		ActivationData data = new ActivationData(activationCode, dayOfA, monthOfA, yearOfA, name, surname, phoneNumber, email);
		
		
		//Update used codes
		if( oldData != null && oldData.activationCode != null )
		{
			if( oldData.usedCodes != null )
			{
				data.usedCodes = new String[oldData.usedCodes.length+1];
				for( int i = 0; i  < oldData.usedCodes.length; i++ )
				{
					data.usedCodes[i] = oldData.usedCodes[i];
				}
				data.usedCodes[oldData.usedCodes.length] = oldData.activationCode;
			}
			else
			{
				data.usedCodes = new String[]{oldData.activationCode};
			}
		}
		
		//Crea la cartella LiveMonitor
		Process p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," mkdir /kinosw/LiveMonitor/ "});
		// The output and exit status of mkdir are not checked, so an existing directory does not
		// stop the save.
		p.waitFor();
		
		//Salva informazioni HardWare
		p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," lshw > /kinosw/LiveMonitor/hardwareInfo"});
		p.waitFor();
		
		//Salva informazioni su SistemaOperativo
		p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," echo $(lsb_release -d) | sed 's/Description/Versione/g' > /kinosw/LiveMonitor/systemInfo"});
		// The hardware and OS snapshots are rewritten on each configuration; the OS file gets the
		// relabelled lsb_release description followed by a uname -a line.
		p.waitFor();
		p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c"," echo $(uname -a) >> /kinosw/LiveMonitor/systemInfo"});
		p.waitFor();
		
	    // The config file is written last, so an exception in the shell steps leaves the previous
	    // file in place.
	    writeActivationDataInConfigFile(data);
	}
	
	/**
	 * Reads the Java-serialized ActivationData; a missing file, a class mismatch or any other
	 * exception returns null instead of failing.
	 */
	public static ActivationData LoadConfigFile() 
	{
		ActivationData data = null;
	      try
	      {
	         FileInputStream fileIn = new FileInputStream("/kinosw/LiveMonitor/config");
	         ObjectInputStream in = new ObjectInputStream(fileIn);
	         data = (ActivationData) in.readObject();
	         in.close();
	         fileIn.close();
	         return data;
	      }catch(Exception e)
	      {
	         return null;
	      }
	}

}
