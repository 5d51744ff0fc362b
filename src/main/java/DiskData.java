/**
 * Holds one disk's name, its read and write rates in kilobytes per second, and an integer
 * temperature, each exposed through a getter.
 */
public class DiskData
{
	private String diskName = null;
	/**
	 * The constructor always replaces these -1 defaults.
	 */
	private double kBReadPerSec = -1;
	private double kBWritePerSec = -1;
	private int temperature = -1;
	
	public DiskData(String diskName, double kBReadPerSec, double kBWritePerSec, int temperature)
	{
		this.diskName = diskName;
		this.kBReadPerSec = kBReadPerSec;
		this.kBWritePerSec = kBWritePerSec;
		this.temperature = temperature;
	}
	
	public String getDiskName()
	{
		return this.diskName ;
	}
	
	public double getKBReadPerSec()
	{
		return this.kBReadPerSec;
	}
	
	public double getKBWritePerSec()
	{
		return this.kBWritePerSec;
	}
	
	public int getTemperature()
	{
		return this.temperature;
	}

}
