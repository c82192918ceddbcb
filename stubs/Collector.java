/*
 * Collector stand-in (stubs/): the real collector is a server this project cannot have. This one
 * listens on a port (default 6600, the agent's collector_port), accepts agents and prints each
 * pack line it receives, with its fields, as the agent's DataPackSender writes it.
 * Run: java stubs/Collector.java [port]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Collector {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
		ServerSocket server = new ServerSocket(port);
		System.out.println("collector listening on " + port);
		while (true) {
			final Socket agent = server.accept();
			new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream(), "UTF-8"))) {
					String line;
					while ((line = in.readLine()) != null)
						System.out.println(agent.getRemoteSocketAddress() + " " + line);
				} catch (Exception e) {
					System.out.println("agent gone: " + e);
				}
			}).start();
		}
	}
}
