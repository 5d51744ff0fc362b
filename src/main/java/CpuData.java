/**
 * Holds a CPU usage value and an integer temperature, each read through its own getter.
 */
public class CpuData
{
	private double cpuUsage = -1;
	private int cpuTemperature = -1;
	
	public CpuData(double cpuUsage, int cpuTemperature)
	{
		this.cpuUsage = cpuUsage;
		this.cpuTemperature = cpuTemperature;
	}
	
	public double getUsage()
	{
		return this.cpuUsage;
	}
	
	public int getTemperature()
	{
		return this.cpuTemperature;
	}
	
}
