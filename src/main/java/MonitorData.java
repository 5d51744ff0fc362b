/**
 * Plain holder for one monitoring sample: CPU usage and temperature, RAM usage, plus per-disk and
 * per-interface arrays.
 */
public class MonitorData {
	String data;
	String cpu_uso;
	String cpu_temperatura;
	InfoDisco info_Dischi[];
	String ram_uso;
	InfoInterfacciaDiRete info_InterfaccieDiRete[];
}
