/*
 * Tests the server end to end over real sockets: each test starts a server, connects peers that
 * name themselves with an ID line, and checks what the server relays or answers. startServer runs
 * the server in a thread of this JVM on a port found free, and replaces System.in with a pipe so
 * tests can type console commands through the console field. startMain and start instead launch
 * separate JVMs from target/classes, so the classes must be compiled first. The tests that use the
 * fixed port 4449 cannot run while another process holds that port.
 */
package de.drarivo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ServerTest {
	/**
	 * Write end of the pipe that startServer installs as System.in; bytes written here reach the
	 * server's console, and each startServer call replaces it.
	 */
	private PipedOutputStream console;

	/** a car or client: a socket to the server that names itself with its first line */
	private static class Peer {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Peer(int port, String id) throws Exception {
			Socket connected = null;
			// the server may not listen yet
			for (int tries = 1; connected == null; tries++) {
				try {
					connected = new Socket("localhost", port);
				} catch (ConnectException e) {
					if (tries == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			socket = connected;
			// A readLine in any test fails after five seconds of silence instead of hanging.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush sends each println to the server at once.
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println(id);
			// the server answers nothing when it registers a car or client
			Thread.sleep(200);
		}
	}

	/** starts a server in this JVM on a free port, its console reading {@link #console} */
	private int startServer() throws IOException {
		int port;
		// Binding port 0 lets the operating system pick a free port, which is closed again so the
		// server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		console = new PipedOutputStream();
		// Set before the server thread starts so that its console reads from this pipe.
		System.setIn(new PipedInputStream(console));
		new Thread(() -> new Server(port)).start();
		return port;
	}

	/** starts the server as the README does and waits until it serves on 4449 */
	private static Process startMain() throws IOException {
		Process server = start("de.drarivo.main.Main");
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		do {
			line = log.readLine();
		} while (line != null && !line.startsWith("[SERVER] started service on port 4449"));
		assertNotNull(line);
		return server;
	}

	private static Process start(String mainClass) throws IOException {
		// Runs the class in a fresh JVM of the same Java installation, with only the compiled main
		// classes on the classpath.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", mainClass).start();
	}

	@Test
	void forwardsEachWordOfTheClientToTheCar() throws Exception {
		int port = startServer();
		Peer car = new Peer(port, "ID:CAR");
		Peer client = new Peer(port, "ID:CLIENT");
		client.out.println("FORWARD");
		client.out.println("LEFT");
		assertEquals("FORWARD", car.in.readLine());
		assertEquals("LEFT", car.in.readLine());
	}

	@Test
	void forwardsAWordSentTogetherWithTheId() throws Exception {
		int port = startServer();
		Peer car = new Peer(port, "ID:CAR");
		// ID and command arrive in one write, so lines after the ID must be read as commands.
		new Peer(port, "ID:CLIENT\nFORWARD");
		assertEquals("FORWARD", car.in.readLine());
	}

	@Test
	void answersAnUnknownId() throws Exception {
		assertEquals("ERROR:UNKNOWN ID", new Peer(startServer(), "ID:BOAT").in.readLine());
	}

	@Test
	void refusesASecondCarAndASecondClient() throws Exception {
		int port = startServer();
		new Peer(port, "ID:CAR");
		new Peer(port, "ID:CLIENT");
		// A taken place is answered with the exception text after an "[ERROR]:" prefix, unlike the
		// "ERROR:" prefix for an unknown ID.
		assertEquals("[ERROR]:de.drarivo.server.CarException: already connected", new Peer(port, "ID:CAR").in.readLine());
		assertEquals("[ERROR]:de.drarivo.server.ClientException: already connected", new Peer(port, "ID:CLIENT").in.readLine());
	}

	@Test
	void tellsTheClientWhenNoCarIsOnline() throws Exception {
		Peer client = new Peer(startServer(), "ID:CLIENT");
		client.out.println("FORWARD");
		assertEquals("ERROR:de.drarivo.server.CarException: Car not online", client.in.readLine());
	}

	@Test
	void quitClosesTheConnectionAndFreesThePlace() throws Exception {
		int port = startServer();
		Peer car = new Peer(port, "ID:CAR");
		Peer client = new Peer(port, "ID:CLIENT");
		client.out.println("QUIT");
		// Null means the server closed the socket.
		assertNull(client.in.readLine());
		client = new Peer(port, "ID:CLIENT");
		car.out.println("QUIT");
		assertNull(car.in.readLine());
		car = new Peer(port, "ID:CAR");
		client.out.println("FORWARD");
		assertEquals("FORWARD", car.in.readLine());
	}

	@Test
	void droppingFreesThePlace() throws Exception {
		int port = startServer();
		// Closing without QUIT checks that a dropped peer also frees its place.
		new Peer(port, "ID:CAR").socket.close();
		new Peer(port, "ID:CLIENT").socket.close();
		Peer car = new Peer(port, "ID:CAR");
		Peer client = new Peer(port, "ID:CLIENT");
		client.out.println("FORWARD");
		assertEquals("FORWARD", car.in.readLine());
	}

	@Test
	void kickClientEndsTheClientsConnection() throws Exception {
		int port = startServer();
		Peer car = new Peer(port, "ID:CAR");
		Peer client = new Peer(port, "ID:CLIENT");
		console.write("KICKCLIENT\n".getBytes());
		console.flush();
		// The kick first sends QUIT, then closes the client's socket.
		assertEquals("QUIT", client.in.readLine());
		assertNull(client.in.readLine());
		// This word on the kicked socket must not reach the car; only LEFT from the new client is
		// expected next.
		client.out.println("FORWARD");
		new Peer(port, "ID:CLIENT").out.println("LEFT");
		assertEquals("LEFT", car.in.readLine());
	}

	@Test
	void consoleQuitTellsCarAndClientAndEndsTheServer() throws Exception {
		Process server = startMain();
		try {
			Peer car = new Peer(4449, "ID:CAR");
			Peer client = new Peer(4449, "ID:CLIENT");
			server.getOutputStream().write("QUIT\n".getBytes());
			server.getOutputStream().flush();
			assertEquals("QUIT", car.in.readLine());
			assertEquals("QUIT", client.in.readLine());
			// waitFor returns true only if the server process exits within ten seconds.
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	void harnessRelaysTypedWordsToTheCar() throws Exception {
		Process server = startMain();
		Process harness = start("de.drarivo.main.Test");
		try {
			harness.getOutputStream().write("FORWARD\nLEFT\nq\n".getBytes());
			// Closing standard input ends the harness's input after the three lines.
			harness.getOutputStream().close();
			assertTrue(harness.waitFor(10, TimeUnit.SECONDS));
			List<String> done = new String(harness.getInputStream().readAllBytes()).lines()
					.filter(line -> line.startsWith("[CAR] Befehl ")).map(line -> line.split(" ")[2]).toList();
			assertEquals(List.of("RIGHT", "FORWARD", "LEFT"), done);
			// Empty error output means the harness printed no errors.
			assertEquals("", new String(harness.getErrorStream().readAllBytes()));
			// the harness freed both places
			Peer car = new Peer(4449, "ID:CAR");
			new Peer(4449, "ID:CLIENT\nFORWARD");
			assertEquals("FORWARD", car.in.readLine());
		} finally {
			// Destroying in finally stops both JVMs even when an assertion fails, freeing port
			// 4449 for later tests.
			harness.destroy();
			server.destroy();
			server.waitFor();
		}
	}
}
