/*
 * Collects Linux host metrics by running shell tools (top, sensors, iostat, hddtemp, free, uptime,
 * iwconfig) or reading /sys/class/net counters, and turns their text output into numbers or
 * Italian-labelled strings. Each getter starts its own process, waits for it to exit, reads its
 * stdout and parses it. Any exception is swallowed and becomes null or -1. Network figures come
 * from two counter reads one second apart, blended with the previous call's result kept in a
 * static field, so successive calls share state. The remaining helpers format sizes in decimal
 * units.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class UbuntuServerInfo {
	
	/**
	 * Array returned by the previous getAllRXandTXBytes call, shared by every caller of the class;
	 * the next call blends its new figures with these.
	 */
	private static NetworkInterfaceRxTxData[] oldNetIntfData = null;
	
	/**
	 * A null raw value makes parseDouble throw, so a failed top run also yields -1.
	 */
	public static double getCpuUsagePercentage() {
		try {
			String line = getRawCpuUsage();
			return Double.parseDouble(line);
		} catch (Exception e) {
		}
		return -1;
	}
	
	public static String getReadableCpuUsage() {
		try {
			String str = getRawCpuUsage();
			if( str == null )
				return null;
			return str + "%";
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Runs two batch iterations of top, keeps only the last "Cpu(s)" line and prints the sum of
	 * its second and fourth whitespace-separated fields.
	 */
	private static String getRawCpuUsage() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", " top -b -n2 | grep \"Cpu(s)\"|tail -n 1 | awk '{print $2 + $4}' "});
			// Output is read only after the process has exited.
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			// An empty line gives null; a missing line makes isEmpty throw, and the catch also
			// returns null.
			if( ! str.isEmpty() ) {
				return str;
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public static String getReadableCpuTemperature() {
		try {
			String str = getRawCpuTemperature();
			if( str == null )
				return null;
			return str + " gradi";
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * bc with its default scale prints an integer quotient, which parseInt accepts; null or
	 * non-numeric output gives -1.
	 */
	public static int getCpuTemperature() {
		try {
			String str = getRawCpuTemperature();
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return -1;
	}

	private static String getRawCpuTemperature()
			throws IOException, InterruptedException {
		try {
			// The pipeline keeps the sensors lines containing "Core" and takes the number between
			// "+" and the unit on each. It joins those numbers with "+", wraps them in parentheses
			// and divides by the line count, and bc evaluates the result. For cores at 40 and 45
			// the expression is (40+45)/2, printed as 42.
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "  __=`sensors | grep Core` && echo \\(`echo \"$__\" | sed 's/.*+\\(.*\\).C\\(\\s\\)\\+(.*/\\1/g' | tr \"\n\" \"+\" | head -c-1`\\)\\/`echo \"$__\" | wc -l` | bc && unset __  "});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			if( ! str.isEmpty() ) {
				return str;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Each call starts the two-iteration top run and the sensors pipeline; either failure shows up
	 * as -1 in the result.
	 */
	public static CpuData getCpuData(){

		double cpuUsage = getCpuUsagePercentage();
		int cpuTemperature = getCpuTemperature();

		return new CpuData(cpuUsage, cpuTemperature);
	}
	
	public static ArrayList<DiskData> getDisksData() {
		try {
			ArrayList<DiskData> dData = new ArrayList<DiskData>();
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", " iostat "});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			// Skips the CPU section up to the "Device:" header; without such a header the loop
			// hits end of output and the method returns an empty list.
			while( str != null && !str.startsWith("Device:") ) {
				str = reader.readLine();
			}
			str = reader.readLine();
			while( str != null ) {
				String[] strs = str.replaceAll("\\s+"," ").split(" ");
				// Only rows of exactly six fields are kept. Index 2 and index 3 are read as read
				// and write rates, with commas turned into dots for decimal-comma locales. For
				// example "sda 12,5 3,40 5,60 1000 2000" gives read 3.4 and write 5.6.
				if( strs.length == 6 ) {
					String diskName = strs[0];
					
					double diskReadKBPerSec = Double.parseDouble(strs[2].replaceAll(",", "."));
					double diskWriteKBPerSec = Double.parseDouble(strs[3].replaceAll(",", "."));
					// Runs a separate hddtemp process for every disk row.
					int diskTemp = getDiskTemperature( diskName );

					DiskData d = new DiskData(diskName, diskReadKBPerSec, diskWriteKBPerSec, diskTemp);
					dData.add(d);
				}
				str = reader.readLine();
			} 
			return dData;
		} catch (Exception e) {
		}
		return null;
	}
	
	public static String getReadableDiskTemperature(String disk) {
		int temp = getDiskTemperature(disk);
		// A reading of 0 is treated as unavailable, like -1.
		if( temp <= 0)
			return null;
		return temp + " gradi";
	}

	public static int getDiskTemperature(String disk) {
		try {
			// Run hddtemp directly so the disk name is passed as an argument, not parsed by a shell
			Process p = Runtime.getRuntime().exec(new String[] {"hddtemp", "/dev/"+disk});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			if( str == null || str.isEmpty() ) { return -1; }
			// The line is split on single spaces. The temperature is the second-to-last token, or,
			// if that is not a number, the last token minus its final two characters. For
			// "/dev/sda: MODEL: 38°C", "MODEL:" fails to parse and "38°C" gives 38.
			String[] strs = str.split(" ");
			if( strs.length <= 1 ) {
				return -1;
			}
			
			int temp = -1;
			try { temp = Integer.parseInt(strs[strs.length - 2]); } 
			catch( NumberFormatException ex2 ) {
				String s = strs[strs.length - 1];
				temp = Integer.parseInt(s.substring(0, s.length()-2));
			}
			return temp;
		} catch (Exception e) {
		}
		return -1;
	}
	
	public static String getRAMUsage(){
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", " lsb_release -r"});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			boolean isUbuntu16_04 = false;
			// The first lsb_release line must match this text exactly, tab included.
			if( "Release:\t16.04".equals(str) ) {
				isUbuntu16_04 = true;
			}
			p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", " free -m "});
			p.waitFor();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			str = reader.readLine();
			boolean buffCacheTogether = false;
			// Only the header line of free is checked for the combined column name.
			if( str.contains("buff/cache") ) {
				buffCacheTogether = true;
			}

			while( str != null && !str.startsWith("Mem:") ) {
				str = reader.readLine();
			}
			if( str == null ) {
				return null;
			}

			// In the Mem row, index 1 is total, 2 is used and 5 is buffers or buff/cache; with
			// separate columns, 6 is cache.
			String[] numsStrs = str.replaceAll("\\s+", " ").split(" ");
			int totalMem = Integer.parseInt(numsStrs[1]);
			int usedMem = Integer.parseInt(numsStrs[2]);
			int buffCache = Integer.parseInt(numsStrs[5]);
			if( ! buffCacheTogether ) {
				buffCache += Integer.parseInt(numsStrs[6]);
			}

			// Only separate buffer and cache columns are counted in the used column; on 16.04 or with
			// a combined "buff/cache" column it is taken as is. Example: total 8000, used 3000,
			// buffers and cache 1000 gives "2000/8000MB (25%)". A zero total throws, and the method
			// returns null.
			int reallyUsedMem = usedMem - buffCache;
			if( isUbuntu16_04 || buffCacheTogether ) {
				reallyUsedMem = usedMem;
			}

			// Integer arithmetic truncates: 2999 of 8000 gives 37%.
			int usedPercentage = (reallyUsedMem*100)/totalMem;
			return ""+reallyUsedMem+"/"+totalMem+"MB ("+usedPercentage+"%)";

		} catch (Exception e) {
		}
		return null;
	}
	
	public static String getReadableSystemUpTime() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "cat /proc/uptime | awk '{print $1;}' "});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			if( str != null ) {
				try { 
					float upSec = Float.parseFloat(str);
					// Uptimes under 65 seconds return "0 minuti" without running uptime; a parse
					// failure falls through to the uptime command.
					if( upSec < 65 ) {
						return "0 minuti";
					}
				} catch( Exception ex2 ) { }
			}
			// Plural forms are replaced before singular ones, otherwise "minutes" would become
			// "minutos".
			p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", " uptime -p | sed 's/minutes/minuti/g' | sed 's/minute/minuto/g' | sed 's/hours/ore/g' | sed 's/hour/ora/g' | sed 's/days/giorni/g' | sed 's/day/giorno/g'  "});
			p.waitFor();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			str = reader.readLine();
			if( str != null && ! str.isEmpty() ) {
				// Drops the first two characters, so "up 2 ore, 5 minuti" becomes " 2 ore, 5
				// minuti" with a leading space.
				return str.substring(2);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String getReadableWifiSignalLevel() {
		try {
			// Stderr is discarded and only the first line mentioning a signal level is used.
			Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "     sudo iwconfig 2> /dev/null | grep 'Signal level'"});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			if( str == null )
				return null;

			int idx = str.indexOf("Signal level=");
			// A match at index 0 is treated like no match.
			if( idx <= 0 )
				return null;

			// 13 is the length of "Signal level="; the token up to the next space is the dBm
			// value, e.g. "Signal level=-62 dBm" gives -62.
			str = str.substring(idx + 13);
			int dbm = Integer.parseInt(str.split(" ")[0]);
			return getReadableWifiStatusFromDBM(dbm);

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Bands: -50 and above Ottima, -51 to -60 Buona, -61 to -70 Media, below that Debole; -62
	 * gives "Media (-62dbm)".
	 */
	private static String getReadableWifiStatusFromDBM(int dbm) {
		if( dbm >= -50 ) {
			return "Ottima (" + dbm + "dbm)";
		}
		else if( dbm >= -60 ) {
			return "Buona (" + dbm + "dbm)";
		}
		else if( dbm >= -70 ) {
			return "Media (" + dbm + "dbm)";
		}

		return "Debole (" + dbm + "dbm)";
	}


	/**
	 * The array has one slot per ethernet name, with the wifi interface last. Counters are read
	 * once, then again after one second, so the values become bytes per second before smoothing.
	 * An interrupted sleep returns null and leaves oldNetIntfData unchanged.
	 */
	public static NetworkInterfaceRxTxData[] getAllRXandTXBytes(String[] ethernetInterfaces, String wifiInterface)
	{
		NetworkInterfaceRxTxData[] netwkD = getFirstRxandTxData(ethernetInterfaces, wifiInterface);

		try {
			Thread.sleep(1000);
		}
		catch( Exception ex ) {
			return null;
		}

		updateRealRxandTxData(wifiInterface, netwkD);

		if( oldNetIntfData != null ) {
			smoothNetworkDataUsingOldData(netwkD);
		}
		// The smoothed array is stored, so the next call blends with already smoothed values.
		oldNetIntfData = netwkD;

		return netwkD;
	}

	private static void smoothNetworkDataUsingOldData(NetworkInterfaceRxTxData[] netwkD) {
		if( oldNetIntfData == null || netwkD == null ) {
			return;
		}	

		// Smoothing is skipped when the interface count changed, and per slot when the names
		// differ.
		if( oldNetIntfData.length != netwkD.length ) {
			return;
		}
		for( int i=0; i<netwkD.length; i++ ) {
			if( netwkD[i].name.equals(oldNetIntfData[i].name) )
			{
				double oldRx = oldNetIntfData[i].RxBytes;
				double oldTx = oldNetIntfData[i].TxBytes;
				double newRx = netwkD[i].RxBytes;
				double newTx = netwkD[i].TxBytes;

				// Weights are one third old and two thirds new: old 300 and new 600 give
				// (300+1200)/3 = 500. The int cast truncates.
				double smoothRx = (oldRx+(newRx*2)) / 3;
				double smoothTx = (oldTx+(newTx*2)) / 3;

				netwkD[i].RxBytes = (int) smoothRx;
				netwkD[i].TxBytes = (int) smoothTx;
			}
		}
	}

	private static NetworkInterfaceRxTxData[] getFirstRxandTxData(String[] ethernetInterfaces, String wifiInterface)
	{
		int nEth = 0;
		if( ethernetInterfaces != null ){
			nEth = ethernetInterfaces.length;
		}
		// The extra slot holds the wifi interface, even when ethernetInterfaces is null.
		NetworkInterfaceRxTxData[] netwkD = new NetworkInterfaceRxTxData[ nEth + 1 ];
		for( int i=0; i<nEth; i++ )
		{
			netwkD[i] = new NetworkInterfaceRxTxData();
			netwkD[i].name = ethernetInterfaces[i];

			try {
				BufferedReader br=new BufferedReader(new FileReader("/sys/class/net/" + netwkD[i].name + "/statistics/rx_bytes"));
				String str = br.readLine();
				netwkD[i].RxBytes = Long.parseLong(str);
				br.close();

				br=new BufferedReader(new FileReader("/sys/class/net/" + netwkD[i].name + "/statistics/tx_bytes"));
				str = br.readLine();
				netwkD[i].TxBytes = Long.parseLong(str);
				br.close();
			}
			catch( Exception ex ) {
				// -1 marks a counter that could not be read or parsed.
				netwkD[i].RxBytes = -1;
				netwkD[i].TxBytes = -1;
			}
		}

		//Wlan
		netwkD[nEth] = new NetworkInterfaceRxTxData();
		netwkD[nEth].name = wifiInterface;

		try {
			BufferedReader br=new BufferedReader(new FileReader("/sys/class/net/" + wifiInterface + "/statistics/rx_bytes"));
			String str = br.readLine();
			netwkD[nEth].RxBytes = Long.parseLong(str);
			br.close();

			br=new BufferedReader(new FileReader("/sys/class/net/" + wifiInterface + "/statistics/tx_bytes"));
			str = br.readLine();
			netwkD[nEth].TxBytes = Long.parseLong(str);
			br.close();
		}
		catch( Exception ex ) {
			netwkD[nEth].RxBytes = -1;
			netwkD[nEth].TxBytes = -1;
		}

		return netwkD;
	}

	private static void updateRealRxandTxData(
			String wifiInterface, NetworkInterfaceRxTxData[] netwkD )
	{
		// Relies on the layout from getFirstRxandTxData, where the last slot is wifi.
		int nEth = netwkD.length - 1;

		for( int i=0; i<nEth; i++ )
		{
			try {
				BufferedReader br=new BufferedReader(new FileReader("/sys/class/net/" + netwkD[i].name + "/statistics/rx_bytes"));
				String str = br.readLine();
				long newRxBytes = Long.parseLong(str);
				// Replaces the first reading with the delta: 1000000 then 1250000 leaves 250000
				// bytes for the interval.
				netwkD[i].RxBytes = newRxBytes - netwkD[i].RxBytes;
				br.close();

				br=new BufferedReader(new FileReader("/sys/class/net/" + netwkD[i].name + "/statistics/tx_bytes"));
				str = br.readLine();
				long newTxBytes = Long.parseLong(str);
				netwkD[i].TxBytes = newTxBytes - netwkD[i].TxBytes;
				br.close();
			}
			catch( Exception ex ) {
				netwkD[i].RxBytes = -1;
				netwkD[i].TxBytes = -1;
			}
		}

		try {
			BufferedReader br=new BufferedReader(new FileReader("/sys/class/net/" + wifiInterface + "/statistics/rx_bytes"));
			String str = br.readLine();
			long newRxBytes = Long.parseLong(str);
			netwkD[nEth].RxBytes = newRxBytes - netwkD[nEth].RxBytes;
			br.close();

			br=new BufferedReader(new FileReader("/sys/class/net/" + wifiInterface + "/statistics/tx_bytes"));
			str = br.readLine();
			long newTxBytes = Long.parseLong(str);
			netwkD[nEth].TxBytes = newTxBytes - netwkD[nEth].TxBytes;
			br.close();
		}
		catch( Exception ex ) {
			netwkD[nEth].RxBytes = -1;
			netwkD[nEth].TxBytes = -1;
		}
	}

	/**
	 * Strips a ".0" before a unit suffix, so "10.0MB" becomes "10MB" while "10.5MB" is unchanged;
	 * null or empty input gives null.
	 */
	public static String removeUselessDecimalZeroFromMemoryString(String str)
	{
		if( str == null || str.isEmpty() ) {
			return null;
		}
		String result = str.replace(".0B", "B");
		result = result.replace(".0KB", "KB");
		result = result.replace(".0MB", "MB");
		result = result.replace(".0GB", "GB");
		result = result.replace(".0TB", "TB");

		return result;
	}

	/**
	 * Uses decimal steps of 1000 and one decimal with Locale.ROOT, so the separator is a dot, and
	 * drops a trailing ".0". For example 1500 gives "1.5GB", 2000 gives "2GB" and 0.25 gives
	 * "250KB". The final null is reached only for NaN, which fails every comparison.
	 */
	public static String convertMegaToReadable(float mega) {
		if( mega >= 1000000 ) {
			float n = mega / 1000000;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "TB";
		}
		if( mega >= 1000 ) {
			float n = mega / 1000;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "GB";
		}
		if( mega >= 1 ) {
			String str = String.format(Locale.ROOT, "%.1f", mega);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "MB";
		}
		if( mega < 1 ) {
			float n = mega * 1000;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "KB";
		}
		
		return null;
	}
	
	/**
	 * Same scheme for bytes; values under 1000, negatives included, print as whole bytes, and
	 * 1234567 gives "1.2MB".
	 */
	public static String convertBytesToReadable(long bytes) {
		if( bytes >= 1000000000 ) {
			float n = bytes / 1000000000f;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "GB";
		}
		if( bytes >= 1000000 ) {
			float n = bytes / 1000000f;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "MB";
		}
		if( bytes >= 1000 ) {
			float n = bytes / 1000f;
			String str = String.format(Locale.ROOT, "%.1f", n);

			if( str.endsWith(".0") ) {
				str = str.substring(0, str.length()-2);
			}

			return str + "KB";
		}
		
		return bytes+"B";
	}
}
