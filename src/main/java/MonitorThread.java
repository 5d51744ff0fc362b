/*
 * Runs a background thread that samples CPU and disk readings, raises temperature and SMART
 * alerts, and keeps a rolling file of JSON snapshots of system usage. Each check feeds the shared
 * alertData list. Extra-high temperatures and failed SMART checks send at once, while ordinary
 * high temperatures need ten alerts of the same type within 3.5 minutes. Sending writes a message,
 * zips it with the logs and SMART output, encrypts the zip with gpg, streams it over TCP and
 * records the date. That date then blocks the same alert type for a configurable period.
 * Thresholds are read from a key/value file once, at construction.
 */
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class MonitorThread extends Thread
{
	/**
	 * Holds the contact details copied into every alert message; when it is null, run exits at
	 * once and startSendingAlertToKinoHelper builds nothing.
	 */
	ActivationData activationData = null;
	
	/**
	 * Both interface settings are passed to UbuntuServerInfo.getAllRXandTXBytes when each usage
	 * snapshot is built.
	 */
	private String[] ethernetInterfaces = null;
	private String wifiInterface = "wlan0";
	
	private final static int minutesForDataUpdate = 1; //1 minuto
	/**
	 * Together with minutesForDataUpdate this drives the loop in run: one check per ten-second
	 * sleep, and a snapshot once elapsed time reaches sixty seconds.
	 */
	private final static int secondsInterval = 10;
	
	/**
	 * Recent alerts shared by the three checks and the message builder; it is replaced with an
	 * empty list after a regular send, or once it reaches 150 entries.
	 */
	private ArrayList<AlertData> alertData = null;
	
	//soglie attuali
	private int HIGH_IDLE_CPU_THRESHOLD = 60; //°C
	/**
	 * CPU usage at or below this value counts as idle. The config file can only set it to a whole
	 * number from 0 to 100.
	 */
	private double IDLE_CPU_PERCENTAGE = 3;
	private int HIGH_NONIDLE_CPU_THRESHOLD = 80; //°C
	/**
	 * A disk counts as idle only when both its read rate and its write rate are at or below this
	 * value.
	 */
	private double IDLE_DISKS_KB = 2000.0; //KB
	private int HIGH_IDLE_DISKS_THRESHOLD = 55; //°C
	private int HIGH_NONIDLE_DISKS_THRESHOLD = 60; //°C
	private int EXTRAHIGH_CPU_THRESHOLD = 90; //°C
	private int EXTRAHIGH_DISKS_THRESHOLD = 65; //°C
	/**
	 * Length of the window in which a sent alert type stays blocked; the default is 7 days.
	 * DAYS_BLOCK in the config file replaces it with days times 86400000.
	 */
	private long MILLIS_IN_A_WEEK = 604800000;
	
	/**
	 * Loads the thresholds here, so changes to the config file take effect only when a new thread
	 * is built.
	 */
	public MonitorThread(ActivationData activationData, String[] ethernetInterfaces, String wifiInterface)
	{
		this.activationData = activationData;
		this.ethernetInterfaces = ethernetInterfaces;
		this.wifiInterface = wifiInterface;
		alertData = new ArrayList<>();
		getAllThresholdsNstuffFromFile();
	}
	
	private void printAllThresholdsNstuff()
	{
		System.out.println("###############################");
		System.out.println("LIVE MONITOR THRESHOLDS :");
		System.out.println("  HIGH_IDLE_CPU_THRESHOLD : " + HIGH_IDLE_CPU_THRESHOLD);
		System.out.println("  IDLE_CPU_PERCENTAGE : " + IDLE_CPU_PERCENTAGE);
		System.out.println("  HIGH_NONIDLE_CPU_THRESHOLD : " + HIGH_NONIDLE_CPU_THRESHOLD);
		System.out.println("  IDLE_DISKS_KB : " + IDLE_DISKS_KB);
		System.out.println("  HIGH_IDLE_DISKS_THRESHOLD : " + HIGH_IDLE_DISKS_THRESHOLD);
		System.out.println("  HIGH_NONIDLE_DISKS_THRESHOLD : " + HIGH_NONIDLE_DISKS_THRESHOLD);
		System.out.println("  EXTRAHIGH_CPU_THRESHOLD : " + EXTRAHIGH_CPU_THRESHOLD);
		System.out.println("  EXTRAHIGH_DISKS_THRESHOLD : " + EXTRAHIGH_DISKS_THRESHOLD);
		System.out.println("  MILLIS_IN_A_WEEK : " + MILLIS_IN_A_WEEK);
		System.out.println("###############################\n");
	}
	
	/**
	 * Reads lines of the form "KEY value". Lines that do not split into exactly two tokens,
	 * unknown keys, non-integer values and negative values are skipped, and the default stays. A
	 * missing or unreadable file is ignored, so all defaults stay.
	 */
	private void getAllThresholdsNstuffFromFile()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/kinosw/LiveMonitorTData"));
			String line;
			while( ( line = reader.readLine() ) != null )
			{
				// Trimming first stops leading spaces from yielding an empty first token. For
				// example, "  EXTRAHIGH_CPU_THRESHOLD   85" becomes two parts, and the limit
				// becomes 85.
				line = line.trim().replaceAll(" +", " "); //to remove multiple whitespaces
				String[] parts = line.split(" ");
				if( parts.length != 2 ) continue;
				if( parts[0].equals("HIGH_IDLE_CPU_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) HIGH_IDLE_CPU_THRESHOLD = value;
				}
				else if( parts[0].equals("IDLE_CPU_PERCENTAGE") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					// Unlike the other keys, this one is also capped at 100 because it is a
					// percentage.
					if( value >= 0 && value <= 100  ) IDLE_CPU_PERCENTAGE = value;
				}
				else if( parts[0].equals("HIGH_NONIDLE_CPU_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) HIGH_NONIDLE_CPU_THRESHOLD = value;
				}
				else if( parts[0].equals("IDLE_DISKS_KB") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) IDLE_DISKS_KB = value;
				}
				else if( parts[0].equals("HIGH_IDLE_DISKS_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) HIGH_IDLE_DISKS_THRESHOLD = value;
				}
				else if( parts[0].equals("HIGH_NONIDLE_DISKS_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) HIGH_NONIDLE_DISKS_THRESHOLD = value;
				}
				else if( parts[0].equals("EXTRAHIGH_CPU_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) EXTRAHIGH_CPU_THRESHOLD = value;
				}
				else if( parts[0].equals("EXTRAHIGH_DISKS_THRESHOLD") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					if( value >= 0 ) EXTRAHIGH_DISKS_THRESHOLD = value;
				}
				else if( parts[0].equals("DAYS_BLOCK") )
				{
					int value = -1;
					try { value = Integer.parseInt(parts[1]); } catch( NumberFormatException e ) { value = -1; }
					// The 86400L literal makes the product a long. For example, 30 days gives
					// 2592000000 ms, which would overflow an int.
					if( value >= 0 ) MILLIS_IN_A_WEEK = value /*giorni*/ *86400L /*secondi in un dì*/ *1000;
				}
			}
			reader.close();
		}
		catch (Exception e )
		{
			
		}
	}
	
	@Override
	public void run() 
	{
		// Without activation data no message can be built, so the thread does no monitoring at
		// all.
		if( activationData == null ) return;
		
		int iteration = 0;
		
		while( true )
		{
			// Stops on interruption whether it arrives between cycles here or during the sleep
			// below.
			if( interrupted() ) return;
			try
			{
				Thread.sleep( secondsInterval * 1000 );
			}
			catch(InterruptedException e ){ return; }
			
			// Traced: iterations 0 to 5 give elapsed times of 0 to 50 s, so six checks run. On the
			// seventh tick elapsed is 60, the snapshot is written and the counter resets, so one
			// cycle takes seven ten-second sleeps.
			int elapsedSeconds = iteration * secondsInterval;
			if( elapsedSeconds >= 60 /*secondi*/ * minutesForDataUpdate)
			{
				updateLiveMonitorDataFile();
				iteration = 0;
			}
			else
			{
				performCheck(iteration++);	
			}
		}
		
	}
	
//### classe con attributi gli elementi di un alert #####################	
	class AlertData
	{
		/**
		 * Timestamp in milliseconds, as stamped by performCheck; sameTypeCloseAlerts compares
		 * these values.
		 */
		long time;
		CpuData cpuData = UbuntuServerInfo.getCpuData();
		ArrayList<DiskData> diskData = UbuntuServerInfo.getDisksData();
		int alertType = -1;
		
		public AlertData(long time, CpuData cpuData, ArrayList<DiskData> diskData, int alertType)
		{
			this.time = time;
			this.cpuData = cpuData;
			this.diskData = diskData;
			this.alertType = alertType;
		}
	}
/////////////////////////////////////////////////////////////////////////	
	
//### update della lista dei dati live monitor nel file MonitorData ########	
	private void updateLiveMonitorDataFile()
	{
		// Gathers date, CPU, RAM, per-disk and per-interface figures into one MonitorData object
		// and appends it as a single JSON line, so the file holds one snapshot per line.
		MonitorData mData = new MonitorData();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar c = Calendar.getInstance(Locale.ITALY);
		
		mData.data = dateFormat.format( c.getTime() );
		mData.cpu_uso = UbuntuServerInfo.getReadableCpuUsage();
		mData.cpu_temperatura = UbuntuServerInfo.getReadableCpuTemperature();
		ArrayList<DiskData> arListDD = UbuntuServerInfo.getDisksData();
		InfoDisco[] array_info_dischi = new InfoDisco[ arListDD.size() ];
		for( int i=0; i<arListDD.size(); i++ )
		{
			DiskData dd = arListDD.get( i );
			// Only name, read and write rates, and temperature are kept for each disk.
			array_info_dischi[i] = new InfoDisco( dd.getDiskName(), dd.getKBReadPerSec(), dd.getKBWritePerSec(),  dd.getTemperature());
		}
		mData.info_Dischi = array_info_dischi;
		mData.ram_uso = UbuntuServerInfo.getRAMUsage();
		NetworkInterfaceRxTxData[] nifs = UbuntuServerInfo.getAllRXandTXBytes( ethernetInterfaces, wifiInterface);
		InfoInterfacciaDiRete[] interfaccie = new InfoInterfacciaDiRete[nifs.length];
		for(int i=0; i<nifs.length; i++ )
		{
			// Byte counts are rendered by convertBytesToReadable with "/s" appended, so the JSON
			// stores display strings rather than numbers.
			interfaccie[i] = new InfoInterfacciaDiRete( nifs[i].name, 
													    UbuntuServerInfo.convertBytesToReadable( nifs[i].RxBytes ) + "/s",
													    UbuntuServerInfo.convertBytesToReadable( nifs[i].TxBytes ) + "/s");				
		}
		mData.info_InterfaccieDiRete = interfaccie;
		
		Gson gson = new Gson();
		String json = gson.toJson(mData);
		
		addStringToMonitorDataFile(json);
	}
////////////////////////////////////////////////////////////////////////////////////		
	
//### aggiunge stringa nel file MonitorData ###################################
	private void addStringToMonitorDataFile(String json)
	{
		// n is -1 when the file does not exist yet, so no trimming happens. Past 3000 lines the
		// oldest 2500 are dropped first. For example, 3001 lines become 501, and then 502 after
		// this append.
		int n = linesInMonitorDataFile();
		if( n > 3000 ) removeFirst2500LinesFromMonitorDataFile();
		try
		{
			// Opens in append mode, which also creates the file when it is absent.
			BufferedWriter bw = new BufferedWriter(new FileWriter("/kinosw/LiveMonitor/MonitorData", true));
			bw.write(json);  
			bw.newLine();  
			bw.close (); 
		}catch (Exception e){  }
	}
///////////////////////////////////////////////////////////////////////////////

//### rimuove prime 2500 linee dal file MonitorData ################
	private void removeFirst2500LinesFromMonitorDataFile()
	{
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new FileReader("/kinosw/LiveMonitor/MonitorData")); 
			String line;
			
			// salto la parte da rimuovere
			int i = 0;
			// Reads and discards up to 2500 lines; a shorter file is consumed completely.
			while( i < 2500 && ( line = reader.readLine() ) != null )
			{
				i++;
			}
			
			ArrayList<String> datas = new ArrayList<>();
			
			while( (line = reader.readLine()) != null )
			{
				datas.add(line);
			}
			
			reader.close();
			
			File fout = new File("/kinosw/LiveMonitor/MonitorData");
			// Opening without append truncates the file, so only the lines kept in datas remain.
			FileOutputStream fos = new FileOutputStream(fout);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			
			// When nothing survives, a single empty line is written in place of the old content.
			if( datas.isEmpty() ) bw.newLine();
			
			for(String toPrint: datas)
			{
				bw.write(toPrint);
				bw.newLine();
			}
			bw.close();
		}
		catch (Exception e) { }
	}
////////////////////////////////////////////////	
	
//### copia i dati del MonitorData in un json nel file "/kinosw/LiveMonitor/LogFile" #####
	public static void saveDataToSendFile()
	{
		// Parses every snapshot line of MonitorData and writes them all as one JSON array to
		// LogFile, replacing its old content. If the data file is missing or a line fails to
		// parse, aListData becomes null and LogFile is left as it was.
		Gson gson = new Gson();
		ArrayList<MonitorData> aListData = new ArrayList<>();
		String line = null;
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader("/kinosw/LiveMonitor/MonitorData")); 
			while( ( line = reader.readLine() ) != null )
				aListData.add( gson.fromJson(line, MonitorData.class) );
			reader.close();
		}
		catch( Exception e)
		{
			aListData = null;
		}
		if( aListData != null )
		{
			try
			{
				File fout = new File("/kinosw/LiveMonitor/LogFile");
				FileOutputStream fos = new FileOutputStream(fout);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
				
				bw.write( gson.toJson( aListData ) );
				
				bw.close();
			}catch(Exception e){ }
		}
	}
///////////////////////////////////////////////////////////////////////////////////////////////
	
//### ritorn il numero di linee del file /kinosw/LiveMonitor/MonitorData ############
	private int linesInMonitorDataFile()
	{
		// Counts lines by reading the whole file and returns -1 when it cannot be read;
		// addStringToMonitorDataFile relies on -1 being below the trim limit.
		try 
		{
			BufferedReader reader = new BufferedReader(new FileReader("/kinosw/LiveMonitor/MonitorData")); 
			int lines = 0;
			while (reader.readLine() != null) lines++;
			reader.close();
			return lines;
		}
		catch( Exception e)
		{
			return -1;
		}
	}
////////////////////////////////////////////////////////////////////
	
//### classe con Attributi lista dii tipi di alert #####################	
	public static class AlertType
	{
		/**
		 * Integer codes stored in AlertData.alertType; convertToCode turns them into the suffixes
		 * used in the block-marker file names and zip names.
		 */
		public final static int EXTRAHIGH_TEMP_CPU_AND_DISKS = 0;
		public final static int HIGH_TEMP_CPU_AND_DISKS = 1;
		public final static int EXTRAHIGH_TEMP_DISKS = 2;
		public final static int EXTRAHIGH_TEMP_CPU = 3;
		public final static int SMART_CONTROL = 4;
		public final static int HIGH_TEMP_CPU = 5;
		public final static int HIGH_TEMP_DISKS = 6;
		
		public static String convertToMessage(int alertType)
		{
			switch( alertType )
			{
				case EXTRAHIGH_TEMP_CPU_AND_DISKS: return "temperatura cpu e dischi estremamente elevata";
				case HIGH_TEMP_CPU_AND_DISKS: return "temperatura della CPU e di uno o piu' dischi troppo elevata";
				case EXTRAHIGH_TEMP_DISKS: return "temperatura dischi estremamente elevata";
				case EXTRAHIGH_TEMP_CPU: return "temperatura cpu estremamente elevata";
				case SMART_CONTROL: return "errore durante lo smart control di uno o piu' dischi";
				case HIGH_TEMP_CPU: return "temperatura della CPU troppo elevata";
				case HIGH_TEMP_DISKS: return "temperatura di uno o piu' dischi troppo elevata";
				default: return "alert generico (non specifico a causa di un errore)";
			}
		}
		
		public static String convertToCode(int alertType)
		{
			switch( alertType )
			{
				case EXTRAHIGH_TEMP_CPU_AND_DISKS: return "SUPER-TEMP-CPUDISK";
				case HIGH_TEMP_CPU_AND_DISKS: return "TEMP-CPUDISK";
				case EXTRAHIGH_TEMP_DISKS: return "SUPER-TEMP-DISK";
				case EXTRAHIGH_TEMP_CPU: return "SUPER-TEMP-CPU";
				case SMART_CONTROL: return "ERRORE_SMART";
				case HIGH_TEMP_CPU: return "TEMP-CPU";
				case HIGH_TEMP_DISKS: return "TEMP-DISK";
				// An unknown type maps to an empty code, which still yields a marker path ending
				// in "dateLastAlertSent_".
				default: return "";
			}
		}
	}
///////////////////////////////////////////////////////////////////
	
//### MONITOR METODI IMPLEMENTATI ###########
	private void performCheck(int i)
	{
		// Order matters: an extra-high alert that is actually sent ends the check, then SMART
		// health is tested, and high temperatures are checked last.
		CpuData cpuData = UbuntuServerInfo.getCpuData();
		ArrayList<DiskData> dData = UbuntuServerInfo.getDisksData();
		// All alerts from one check share this stamp. sameTypeCloseAlerts only compares
		// differences, so the one-hour shift does not change its window, but it does show in the
		// times printed in the message.
		long time = System.currentTimeMillis() + 1000*60*60; // +1ora
		
		if( checkForExtraHighTemperatures(cpuData, dData, time) ) return;
		
		if( someSmartControlFailed(dData) )
		{
			AlertData ad = new AlertData(time, cpuData, dData, AlertType.SMART_CONTROL);
			alertData.add( ad );
			// While SMART_CONTROL is blocked the alert is still recorded, and the list is reset at
			// 150 entries so it cannot grow without bound.
			if( !onWeekBlock(AlertType.SMART_CONTROL) )
			{
				startSendingAlertToKinoHelper(AlertType.SMART_CONTROL);
				return;
			}
			else if( alertData.size() >= 150 )
				alertData = new ArrayList<>();  // as in addNewRegularAlert, while the type stays blocked
		}
		
		// Runs when no SMART failure was found or when the SMART alert was blocked.
		checkForHighTemperatures(cpuData, dData, time);
	}
	
	private void checkForHighTemperatures(CpuData cpuData, ArrayList<DiskData> dData, long time)
	{
		boolean cpuTemperatureTooHigh = false;
		boolean diskTemperatureTooHigh = false;
		
		//cpu temperature test
		if( cpuData.getUsage() <= IDLE_CPU_PERCENTAGE && cpuData.getTemperature() > HIGH_IDLE_CPU_THRESHOLD )
			cpuTemperatureTooHigh = true;
		else if( cpuData.getUsage() >= IDLE_CPU_PERCENTAGE && cpuData.getTemperature() > HIGH_NONIDLE_CPU_THRESHOLD ) 
			cpuTemperatureTooHigh = true;
		
		//disks temperature test
		if( dData != null )
		{
			for( DiskData data: dData )
			{
				if( !data.getDiskName().startsWith("sd") ) continue; //cerca solo tra i 'sdX' dischi e non le partizioni
				// For example, 1500 KB/s read with 2500 KB/s write counts as busy under the
				// default 2000, so the disk is compared against 60 rather than 55.
				if( data.getKBReadPerSec() <= IDLE_DISKS_KB && data.getKBWritePerSec() <= IDLE_DISKS_KB )
				{
					if( data.getTemperature() > HIGH_IDLE_DISKS_THRESHOLD )
						diskTemperatureTooHigh = true;
				}
				else
				{
					if( data.getTemperature() > HIGH_NONIDLE_DISKS_THRESHOLD )
						diskTemperatureTooHigh = true;
				}
				
			}
		}
		
		// A single alert is raised per check; the combined type covers the case where both flags
		// are set.
		if( cpuTemperatureTooHigh || diskTemperatureTooHigh )
		{
			int alertType = -1;
			if( cpuTemperatureTooHigh && !diskTemperatureTooHigh )
			{
				alertType = AlertType.HIGH_TEMP_CPU;
			}
			else if( !cpuTemperatureTooHigh && diskTemperatureTooHigh )
			{
				alertType = AlertType.HIGH_TEMP_DISKS;
			}
			else
			{
				alertType = AlertType.HIGH_TEMP_CPU_AND_DISKS;
			}
			
			AlertData ad = new AlertData(time, cpuData, dData, alertType);
			
			addNewRegularAlert( ad );
		}
	} 
	
	/**
	 * Returns true only when an alert was actually sent. A blocked alert is recorded but the loop
	 * continues, so several disks can each add an alert in one check. The disk limit is exceeded
	 * only when strictly greater, but the CPU limit counts when greater or equal.
	 */
	private boolean checkForExtraHighTemperatures(CpuData cpuData, ArrayList<DiskData> dData, long time)
	{
		//disks temperature test
		if( dData != null )
		{
			for( DiskData data: dData )
			{
				if( !data.getDiskName().startsWith("sd") ) continue;
				if( data.getTemperature() > EXTRAHIGH_DISKS_THRESHOLD )
				{
					if( cpuData.getTemperature() >= EXTRAHIGH_CPU_THRESHOLD )
					{
						AlertData ad = new AlertData(time, cpuData, dData, AlertType.EXTRAHIGH_TEMP_CPU_AND_DISKS);
						alertData.add( ad );
						if( !onWeekBlock(AlertType.EXTRAHIGH_TEMP_CPU_AND_DISKS) )
						{
							startSendingAlertToKinoHelper(AlertType.EXTRAHIGH_TEMP_CPU_AND_DISKS); 
							return true;
						}
					}
					else
					{
						AlertData ad = new AlertData(time, cpuData, dData, AlertType.EXTRAHIGH_TEMP_DISKS);
						alertData.add( ad );
						if( !onWeekBlock(AlertType.EXTRAHIGH_TEMP_DISKS) )
						{
							startSendingAlertToKinoHelper(AlertType.EXTRAHIGH_TEMP_DISKS); 
							return true;
						}
					}
				}
			}
		}
		
		// Reached even after blocked disk alerts, so a blocked combined alert can still lead to a
		// CPU-only send.
		if( cpuData.getTemperature() >= EXTRAHIGH_CPU_THRESHOLD )
		{
			AlertData ad = new AlertData(time, cpuData, dData, AlertType.EXTRAHIGH_TEMP_CPU);
			alertData.add( ad );
			if( !onWeekBlock(AlertType.EXTRAHIGH_TEMP_CPU) )
			{
				startSendingAlertToKinoHelper(AlertType.EXTRAHIGH_TEMP_CPU); 
				return true;
			}
		}
		
		return false;	
	}
	
	/**
	 * Runs smartctl for each disk whose name starts with "sd" and returns true at the first
	 * health-result line that lacks PASSED. Any error while running or reading counts as no
	 * failure.
	 */
	private boolean someSmartControlFailed( ArrayList<DiskData> dData )
	{
		try
		{
			if( dData != null )
			{
				for( DiskData data: dData )
				{
					String diskName = data.getDiskName();
					if( !diskName.startsWith("sd") ) continue;	
					Process p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " smartctl -a /dev/" + diskName + " "} );
					// The process is awaited before its output is read, so the full report is
					// scanned.
					p.waitFor();
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while( ( line = reader.readLine() ) != null )
					{
						if( line.startsWith("SMART overall-health self-assessment test result:") )
						{
							if( !line.contains("PASSED") ) return true;
						}
					}
				}
			}
			return false;
		}
		catch(Exception e) { return false; }
	}
	
	/**
	 * The new alert is added before counting, so it counts itself: ten means this alert plus nine
	 * earlier ones of the same type within 3.5 minutes.
	 */
	private void addNewRegularAlert( AlertData nowData )
	{
		alertData.add( nowData );
		int closeAlerts = sameTypeCloseAlerts( nowData.alertType, nowData.time );
		if( closeAlerts >= 10 )
		{
			startSendingAlertToKinoHelper( nowData.alertType );
			// The list is cleared even when the send returns early because the type is blocked.
			alertData = new ArrayList<>(); //clean completo
		}
		else if(alertData.size() >= 150)
			alertData = new ArrayList<>();  //se gli alert sono molti distanziati rispetto all'intervallo di function call
	}
	
	private int sameTypeCloseAlerts( int alertType, long nowTime )
	{
		int closeAlerts = 0;
		for( Iterator<AlertData> i = alertData.iterator(); i.hasNext(); )
		{
			AlertData data = i.next();
			
			// 1000*60*3.5 is 210000 ms. Only alerts whose stamp is at most 210 s before nowTime
			// count.
			if( nowTime - data.time <= 1000*60*3.5 && alertType == data.alertType )
				closeAlerts++;
		}
		return closeAlerts;
	}
	
	/**
	 * Builds the plain-text report from the activation data and every alert in alertData. The
	 * block is checked again here because addNewRegularAlert calls this method without checking it
	 * first.
	 */
	private void startSendingAlertToKinoHelper(int alertType)
	{
		if( onWeekBlock(alertType) ) return;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss EEE MMM dd yyyy");
		ArrayList<DiskData> diskData = null;
		Calendar calendar = Calendar.getInstance();
		String message = "----------ALERT-----------\n";
		if( activationData == null ) return; 
		message += "# dati :\n";
		message += "  nome : " + activationData.name + "\n";
		message += "  cognome : " + activationData.surname + "\n";
		message += "  numero di telefono : " + activationData.phoneNumber + "\n";
		message += "  email : " + activationData.email + "\n";
		message += "  codice di attivazione : " + activationData.activationCode + "\n";
		
		message += "# alert raccolti ultimamente :\n";
		if( alertData != null )
		{
			int i=1;
			for( Iterator<AlertData> iter = alertData.iterator(); iter.hasNext(); )
			{
				AlertData data = iter.next();
				calendar.setTimeInMillis(data.time);
				
				// The disk list of the oldest collected alert is what saveSmartControlLogFile
				// later reports on.
				if( i == 1)
					diskData = data.diskData;
				
				message += "  -alert[" + i + "]" + "\n";
				i++;
				message += "     tempo : " + dateFormatter.format(calendar.getTime()) + "\n";
				message += "     alert : " + AlertType.convertToMessage(data.alertType) + "\n"; 
				message += "     uso cpu : " + data.cpuData.getUsage() + "%%" + "\n";
				message += "     temperatura cpu : " + data.cpuData.getTemperature() + " gradi" + "\n";
				if( data.diskData != null )
				{
					for( int n=0; n<data.diskData.size(); n++ )
					{
						DiskData dd = data.diskData.get(n); 
						message += "     disco n." + (n+1) + "\n";
						message += "       nome : " + dd.getDiskName() + "\n";
						message += "       lettura_KB/s : " + dd.getKBReadPerSec() + "\n";
						message += "       scrittura_KB/s : " + dd.getKBWritePerSec() + "\n";
						message += "       temperatura : " + dd.getTemperature() + " gradi" + "\n";
					}
				}
			}
		}
		
		sendAlertToKinoHelper( message, diskData, alertType);
	}
	
	/**
	 * Reads a "dd-MM-yyyy" line written after a send, subtracting 1 from the month because
	 * Calendar months are zero-based. set keeps the current time of day, so the gap is whole days.
	 * With the default window, 7 days is not greater than the limit, so the type stays blocked
	 * until the eighth day. A missing or unreadable file means not blocked.
	 */
	private boolean onWeekBlock(int alertType)
	{
		String alertWord = AlertType.convertToCode(alertType);
		try
		{
			BufferedReader br = new BufferedReader(new FileReader( "/kinosw/LiveMonitor/dateLastAlertSent_" + alertWord ));
			String line = br.readLine();
			String[] strs = line.split("-");
			int day = Integer.parseInt(strs[0]);
			int month = Integer.parseInt(strs[1])-1;
			int year = Integer.parseInt(strs[2]);
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			calendar.set(year, month, day);
			long then = calendar.getTimeInMillis();
			br.close();
			if( now - then > MILLIS_IN_A_WEEK ) return false;			
			else return true;
		}
		catch(Exception e)
		{
			return false; //c'è stato qualche errore
		}
		
	}
	
	/**
	 * Steps run in order because zip needs messaggio.txt, LogFile and smartControlsLog to exist
	 * first. If the kino code or number is missing, nothing is zipped or sent and no date is
	 * written, so the type stays unblocked. Any exception skips every remaining step.
	 */
	private void sendAlertToKinoHelper(String message, ArrayList<DiskData> diskData, int alertType)
	{
		try
		{
			// il messaggio arriva alla shell come argomento posizionale ($1), non come testo del comando
			Process p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " printf \" $1\" > /kinosw/LiveMonitor/messaggio.txt", "sh", message} );
			p.waitFor();
			saveDataToSendFile();
			saveSmartControlLogFile(diskData);
			String kinoCode = LiveMonitor.getKinoCode();
			String kinoNum = LiveMonitor.getKinoNumber();
			if( kinoCode == null || kinoNum == null ) return;
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			Date now = new Date();
			String date = sdf.format(now);
			// Produces names like LiveMonitor_<code>_<number>_TEMP-CPU_<dd-MM-yyyy>, so each alert
			// type gets its own zip name.
			String zipName = "LiveMonitor_" + kinoCode + "_" + kinoNum + "_" + AlertType.convertToCode(alertType) + "_" + date;
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " zip -j /kinosw/LiveMonitor/" + zipName 
																+ ".zip /kinosw/LiveMonitor/messaggio.txt"
																+ " /kinosw/LiveMonitor/hardwareInfo "
																+ " /kinosw/LiveMonitor/LogFile "
																+ " /kinosw/LiveMonitor/systemInfo"
																+ " /kinosw/LiveMonitor/smartControlsLog "} );
			p.waitFor();
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " gpg --import /kinosw/KS_LiveMonitor_PublicGPGKey.asc "} );
			p.waitFor();
			
			// --batch and --always-trust let encryption run without prompts. gpg writes its output
			// next to the input with ".gpg" appended, which is the name sent below.
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " gpg -r E5F70F52 --batch --always-trust --encrypt /kinosw/LiveMonitor/" 
																				+ zipName + ".zip "} );
			p.waitFor();
			
			sendFileToKinoHelper("/kinosw/LiveMonitor/", zipName + ".zip.gpg");
			
			// Written after the send attempt in the same dd-MM-yyyy form that onWeekBlock parses,
			// which starts the block window for this type.
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " echo '" + date + "' > /kinosw/LiveMonitor/dateLastAlertSent_"
																					+ AlertType.convertToCode(alertType) + " "} );
			p.waitFor();

			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " rm  /kinosw/LiveMonitor/" + zipName + ".zip "} );
			p.waitFor();
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " rm  /kinosw/LiveMonitor/" + zipName + ".zip.gpg "} );
			p.waitFor();
		}
		catch( Exception e )
		{
			
		}
	}
	
	
	/**
	 * Runs the exchange with the helper server on port 3445. It sends a request line and needs
	 * "EMAIL_DELIVERY_REQUEST_OK" back, then sends the file and "EMAIL_FILE_SENT", and expects
	 * "EMAIL_FILE_RECEIVED". Any other reply ends the exchange.
	 */
	private void sendFileToKinoHelper(String pathToFile, String fileName)
	{
		Socket TCPSocket = null;
		try
		{
			int HELPER_SERVER_PORT = 3445;
			
			InetAddress address = InetAddress.getByName("alert-helper.example");
			TCPSocket = new Socket( address, HELPER_SERVER_PORT);
			
			// reader & writer
			BufferedReader in = new BufferedReader(new InputStreamReader(TCPSocket.getInputStream()));
			// Autoflush pushes each println to the socket at once, before the raw bytes written
			// through a separate stream.
			PrintWriter out = new PrintWriter(TCPSocket.getOutputStream(), true);
			
			out.println("EMAIL_DELIVERY_REQUEST");
			String line = in.readLine();
			
			if( line == null || !line.equals("EMAIL_DELIVERY_REQUEST_OK") ) 
			{
				in.close();
				out.close();
				TCPSocket.close();
				return;
			}
			
			if( sendFileViaTCPSocket( out, TCPSocket, pathToFile, fileName) )
			{
				out.println("EMAIL_FILE_SENT");
				line = in.readLine();
				if( !line.equals("EMAIL_FILE_RECEIVED") ) return;
			}
			
			in.close();
			out.close();
			
		}catch(Exception e) {}
		// Also closes the socket when the reply is wrong, missing or unreadable.
		finally { try { if( TCPSocket != null ) TCPSocket.close(); } catch(Exception e) {} }
	}
	
	
	/**
	 * Sends the file name as a text line, then the length as a four-byte big-endian int, then the
	 * bytes. For example, a 5000-byte file is sent as the int 5000 followed by 5000 bytes. Returns
	 * false if the file cannot be read or the write fails.
	 */
	private static boolean sendFileViaTCPSocket(PrintWriter out, Socket tCPSocket, String pathToFile, String fileName) 
	{
		try 
		{
			out.println(fileName);
			Path path = Paths.get(pathToFile, fileName);
			byte[] data = Files.readAllBytes( path );
			
			
			DataOutputStream output = new DataOutputStream( tCPSocket.getOutputStream() );
			System.out.println("Length " + data.length);
			output.writeInt(data.length);
			System.out.println("Writing.......");
			for(int i=0;i<data.length;i++){
			   output.writeByte(data[i]);
			}
			return true;
		} catch (Exception e) {
			return false;
		}	
	
	}
	
	/**
	 * The first echo uses ">" to truncate the log, and every later write uses ">>" to append. For
	 * each "sd" disk it writes two separator lines, a header with the disk name and the full
	 * smartctl report.
	 */
	private void saveSmartControlLogFile(ArrayList<DiskData> diskData) throws IOException, InterruptedException
	{
		if( diskData == null || diskData.size() <= 0 ) return;
		Process p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", 
					" echo \"################################################################################\" > /kinosw/LiveMonitor/smartControlsLog"} );
		p.waitFor();
		for( DiskData data: diskData )
		{
			String diskName = data.getDiskName();
			if( !diskName.startsWith("sd") ) continue;
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", 
					" echo \"################################################################################\" >> /kinosw/LiveMonitor/smartControlsLog"} );
			p.waitFor();
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", 
					" echo \"################################################################################\" >> /kinosw/LiveMonitor/smartControlsLog"} );
			p.waitFor();
			
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", 
					" echo \"################################## " + diskName + " #########################################\" >> /kinosw/LiveMonitor/smartControlsLog"} ); 
			p.waitFor();
			
			p = Runtime.getRuntime().exec( new String[]{ "/bin/sh", "-c", " smartctl -a /dev/" + diskName + " >> /kinosw/LiveMonitor/smartControlsLog" } );
			p.waitFor();
		}
	}
////////////////////////////////////
	
}
