package com.mi.umi.controlpoint.utils.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traceroute built on ping: one ping per hop with a growing time-to-live. A router that drops the
 * packet names itself in ping's "From ..." line; the hop that answers is the host, whose ping
 * output (with its rtt summary) closes the trace. Runs on NetworkTester's worker thread.
 */
public class TracerouteWithPing {
	public interface TraceListener {
		void onStart();
		void onOutput(String line);
		void onFinish(boolean ok);
	}

	private static final Pattern FROM = Pattern.compile("[Ff]rom ([^ :]+)");

	public TracerouteWithPing(Context context) {
	}

	public void trace(final String host, final int maxTtl, final TraceListener listener) {
		NetworkTester.worker.execute(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				for (int ttl = 1; ttl <= maxTtl; ttl++) {
					ArrayList<String> lines = NetworkTester.ping("-c 1 -W 1 -t " + ttl + " ", host);
					String hop = "*";
					for (String line : lines) {
						if (line.contains("bytes from")) {
							for (String l : lines) {
								listener.onOutput(l);
							}
							listener.onFinish(true);
							return;
						}
						Matcher m = FROM.matcher(line);
						if (m.find()) {
							hop = m.group(1);
						}
					}
					listener.onOutput(ttl + "  " + hop);
				}
				listener.onFinish(false);
			}
		});
	}
}
