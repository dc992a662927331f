package com.mi.umi.controlpoint.utils.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network diagnosis steps: DNS resolution and a ping test. The steps, and the traceroute of
 * TracerouteWithPing, run one after another on one worker thread, so their results arrive in the
 * order they were started; the callbacks come on that thread.
 */
public class NetworkTester {
	static final ExecutorService worker = Executors.newSingleThreadExecutor();

	public interface DnsListener {
		void onStart();
		void onResult(ArrayList<String> ips);
		void onFinish();
	}

	public interface ConnectivityCallback {
		void onStart(String cmdline);
		void onOutput(String line);
		void onFinish();
	}

	/** Reports the host's addresses, or null when it cannot be resolved. */
	public static void resolveDns(final String host, final DnsListener listener) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				ArrayList<String> ips = null;
				try {
					ips = new ArrayList<String>();
					for (InetAddress address : InetAddress.getAllByName(host)) {
						ips.add(address.getHostAddress());
					}
				} catch (Exception e) {
					ips = null;
				}
				listener.onResult(ips);
				listener.onFinish();
			}
		});
	}

	/** Pings the host four times and hands on each line of ping's output, ending with its rtt summary. */
	public static void testConnectivity(final String host, final ConnectivityCallback callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String cmdline = "ping -c 4 -W 2 " + host;
				callback.onStart(cmdline);
				for (String line : ping("-c 4 -W 2 ", host)) {
					callback.onOutput(line);
				}
				callback.onFinish();
			}
		});
	}

	/** Pings the address the JVM resolves the host to (ping resolves no name itself); the resolver's error when there is none. */
	static ArrayList<String> ping(String options, String host) {
		try {
			return exec("ping " + options + InetAddress.getByName(host).getHostAddress());
		} catch (UnknownHostException e) {
			ArrayList<String> lines = new ArrayList<String>();
			lines.add(e.toString());
			return lines;
		}
	}

	/** Runs a command and returns its output lines (stderr included); none when it cannot run. */
	static ArrayList<String> exec(String cmdline) {
		ArrayList<String> lines = new ArrayList<String>();
		Process process = null;
		try {
			process = new ProcessBuilder(cmdline.split(" ")).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null; ) {
				lines.add(line);
			}
			process.waitFor();
		} catch (Exception e) {
			lines.add(e.toString());
		} finally {
			if (process != null) {
				try {
					process.getOutputStream().close();
					process.getInputStream().close();
					process.getErrorStream().close();
				} catch (Exception ignored) {
				}
				process.destroy();
			}
		}
		return lines;
	}
}
