/*
 * Stand-in for the vendor's helper server (TCP 3445), for tests and tries only.
 * Start: java stubs/KinoHelper.java FOLDER
 * It listens on 127.0.0.1 and serves one connection after another. It never grants a licence:
 * code checks answer false and activations are refused. Reconfigurations, quits and alert files
 * are kept in FOLDER and acknowledged.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class KinoHelper
{
	public static void main(String[] args) throws IOException
	{
		Path folder = Paths.get(args[0]);
		Files.createDirectories(folder);
		ServerSocket server = new ServerSocket(3445, 50, InetAddress.getByName("127.0.0.1"));
		while( true )
		{
			try( Socket socket = server.accept() )
			{
				serve(socket, folder);
			}
			catch( Exception e )
			{
				System.err.println("KinoHelper: " + e);
			}
		}
	}

	private static void serve(Socket socket, Path folder) throws IOException
	{
		// Text lines and raw file bytes share the stream, so it is read without a buffer.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String request = readLine(in);
		if( "IS_VALID_LIVEMONITOR_CODE".equals(request) )
		{
			readLines(in, 1);
			out.println("false");
		}
		else if( "SENDING_LIVEMONITOR_ACTIVATIONDATA".equals(request) )
		{
			// Kino code, kino number, activation code and four encrypted fields; always refused.
			readLines(in, 7);
		}
		else if( "SENDING_LIVEMONITOR_RECONFIGURATIONDATA".equals(request) )
		{
			List<String> lines = readLines(in, 6);
			keep(folder, "reconfiguration_" + lines.get(0) + "_" + lines.get(1), lines.subList(2, 6));
			out.println("LIVEMONITOR_RECONFIGURATIONDATA_RECEIVED");
		}
		else if( "SENDING_LIVEMONITOR_QUIT".equals(request) )
		{
			List<String> lines = readLines(in, 2);
			keep(folder, "quit_" + lines.get(0) + "_" + lines.get(1), lines);
			out.println("LIVEMONITOR_QUIT_RECEIVED");
		}
		else if( "EMAIL_DELIVERY_REQUEST".equals(request) )
		{
			out.println("EMAIL_DELIVERY_REQUEST_OK");
			String fileName = Paths.get(readLine(in)).getFileName().toString();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if( "EMAIL_FILE_SENT".equals(readLine(in)) )
			{
				Files.write(folder.resolve(fileName), data);
				out.println("EMAIL_FILE_RECEIVED");
			}
		}
	}

	private static void keep(Path folder, String name, List<String> lines) throws IOException
	{
		Files.write(folder.resolve(Paths.get(name).getFileName()), lines);
	}

	private static List<String> readLines(InputStream in, int count) throws IOException
	{
		List<String> lines = new ArrayList<>();
		for( int i = 0; i < count; i++ )
		{
			String line = readLine(in);
			if( line == null ) throw new IOException("connection closed early");
			lines.add(line);
		}
		return lines;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while( ( b = in.read() ) != '\n' )
		{
			if( b == -1 ) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
			if( b != '\r' ) line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
