// Stand-in of the VPN provider's API server for tests and local runs: one VPN gateway's TCP listener.
package apistub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1 at a free port. "AUTH <username> <password>\n" gets "OK\n" for an account's
 * sign-in or fallback pair, else "DENIED\n"; the connection then stays open until the client closes.
 */
public final class Gateway {
	public final String location;
	public final int port;
	/** Usernames whose AUTH line was answered OK, in order. */
	public final List<String> logins = new CopyOnWriteArrayList<>();

	private final ApiServer server;
	private final ServerSocket serverSocket;
	private final List<Socket> open = new CopyOnWriteArrayList<>();

	Gateway(ApiServer server, String location) throws IOException {
		this.server = server;
		this.location = location;
		this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		this.port = serverSocket.getLocalPort();
		Thread t = new Thread(this::acceptLoop, "gateway-" + location + "-" + port);
		t.setDaemon(true);
		t.start();
	}

	public boolean isAlive() {
		return !serverSocket.isClosed();
	}

	/** Closes the port (connecting is refused from then on) and drops open connections. */
	public void kill() {
		close(serverSocket);
		open.forEach(Gateway::close);
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "gateway-conn-" + port);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line = in.readLine();
			if (line != null) {
				String[] parts = line.trim().split(" ");
				boolean ok = parts.length == 3 && parts[0].equals("AUTH") && server.gatewayAccepts(parts[1], parts[2]);
				if (ok) {
					logins.add(parts[1]);
				}
				out.write((ok ? "OK\n" : "DENIED\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				in.transferTo(Writer.nullWriter()); // held open until the client closes (or the gateway is killed)
			}
		} catch (IOException ignored) {
		} finally {
			open.remove(s);
			close(s);
		}
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
