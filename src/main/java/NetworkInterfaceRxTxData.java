/**
 * Holds an interface name with received and transmitted byte counts; -1 in a counter means it was
 * not set.
 */
public class NetworkInterfaceRxTxData {
	public String name = null;
	public long RxBytes  = -1;
	public long TxBytes  = -1;
}
