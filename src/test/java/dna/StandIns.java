/*
 * Runs Python scripts from stubs/ as child processes and points the settings at their ports
 * through system properties. Each public method follows the same order: pick free ports, set
 * properties, launch through start, then block in waitFor until every port accepts a connection.
 * Each call launches a fresh process on new ports and overwrites the properties.
 */
package dna;

import dna.social.network.facebook.FbConstants;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.joda.time.LocalDate;

/**
 * Starts the stand-ins of stubs/ on free loopback ports, for the life of the test JVM, and points
 * the settings at them. Call before anything reads the settings.
 */
public class StandIns
{
	public static void startRiak() throws Exception
	{
		int pbPort = freePort();
		int httpPort = freePort();
		System.setProperty("dna.riak.pb-port", String.valueOf(pbPort));
		System.setProperty("dna.riak.http-port", String.valueOf(httpPort));
		// Three days before today; IdsHolderTest stores a holder under that same date and expects
		// the reads that start from the beginning to reach it.
		System.setProperty("dna.beginning-local-date", LocalDate.now().minusDays(3).toString());
		start("riak", "stubs/riak_stub.py", "--pb-port", pbPort, "--http-port", httpPort);
		// Both ports must answer, since clients may use either protocol.
		waitFor(pbPort);
		waitFor(httpPort);
	}

	public static void startGraph() throws Exception
	{
		int port = freePort();
		System.setProperty("dna.facebook.graph-schema", "http");
		System.setProperty("dna.facebook.graph-host", "127.0.0.1:" + port);
		// Passes the application id and secret from the settings so the script checks the same
		// credentials that FacebookProvider sends.
		start("graph", "stubs/graph_stub.py", "--port", port, "--data", "stubs/graph_data.json",
				"--app-id", FbConstants.APPLICATION_ID.asString(), "--app-secret", FbConstants.APPLICATION_SECRET.asString());
		waitFor(port);
	}

	/**
	 * Binding to port 0 lets the OS pick a free port; the socket is closed on return so the script
	 * can bind that number.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Builds "python3" plus each argument as a string, so int ports become digits; stdout and
	 * stderr both go to target/<name>-stub.log.
	 */
	private static void start(String name, Object... arguments) throws Exception
	{
		String[] command = new String[arguments.length + 1];
		command[0] = "python3";
		for (int i = 0; i < arguments.length; i++)
		{
			command[i + 1] = String.valueOf(arguments[i]);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/" + name + "-stub.log")).start();
		// Kills the child when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
	}

	/**
	 * Up to 100 attempts 100 ms apart, about ten seconds in all; the first connection that
	 * succeeds returns at once.
	 */
	private static void waitFor(int port) throws Exception
	{
		for (int attempt = 0; attempt < 100; attempt++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (java.io.IOException notYet)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("No stand-in answers on port " + port + ", see target/*-stub.log");
	}
}
