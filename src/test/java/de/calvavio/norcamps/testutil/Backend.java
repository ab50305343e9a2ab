package de.calvavio.norcamps.testutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Starts the backend stand-in (stubs/backend/BackendServer.java) once per JVM in a separate process
 * on port 18443 (a server inside Robolectric's sandbox had its TLS handshakes reset), and stops it
 * when the JVM exits. If something already listens there (started by the build), that one is used.
 */
public final class Backend {
	public static final int PORT = Integer.getInteger("norcamps.backend.port", 18443);

	public static synchronized void start() {
		// a JVM-wide mark: Robolectric may load this class once per sandbox
		if (System.getProperty("norcamps.backend.started") != null || listening()) {
			return;
		}
		try {
			Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "stubs/backend/BackendServer.java", String.valueOf(PORT))
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = out.readLine()) != null && !line.startsWith("READY")) {
				System.out.println("backend: " + line);
			}
			if (line == null) {
				throw new IllegalStateException("backend stand-in did not start");
			}
			Thread drain = new Thread(() -> { // keeps the server's output pipe from filling up
				try {
					for (String l; (l = out.readLine()) != null; ) System.out.println("backend: " + l);
				} catch (IOException ignored) {
				}
			});
			drain.setDaemon(true);
			drain.start();
			System.setProperty("norcamps.backend.started", "true");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The backend's stored data (GET /state), as JSON text. */
	public static String state() {
		try (java.io.InputStream in = new java.net.URL("https://localhost:" + PORT + "/state").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private Backend() {
	}
}
