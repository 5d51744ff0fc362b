/**
 * Background thread that re-checks the activation's remaining days of validity every three hours.
 * Once that count is zero or less, it interrupts the given monitor thread, calls
 * LiveMonitor.handleQuit and then ends.
 */
public class CheckExpirationThread extends Thread
{
	private static final long millisecondsInAnHour = 1000 * 60 * 60;
	
	private MonitorThread monitorThread = null;
	private ActivationData activationData = null;
	
	public CheckExpirationThread(MonitorThread monitorThread, ActivationData activationData)
	{
		this.monitorThread = monitorThread;
		this.activationData = activationData;
	}
	
	public void run()
	{
		while(true)
		{
			try
			{
				// every 3 hours the thread wakes up and check the validity
				Thread.sleep(3 * millisecondsInAnHour);
			}
			catch(InterruptedException intex)
			{
				// An interrupt during the sleep ends the thread without a validity check.
				return;
			}
			
			// check validity now
			if(LiveMonitor.daysOfValidity(activationData) <= 0)
			{
				if(this.monitorThread != null)
				{
					this.monitorThread.interrupt();
				}
				
				LiveMonitor.handleQuit(activationData);
				return;
			}
		}
	}
	
}
