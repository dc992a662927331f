package com.mi.umi.controlpoint.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a network test log or a diagnosis report to the developers: the text goes into an e-mail
 * that the user's mail app sends. The callback tells whether a mail app took it.
 */
public class CrashReporter {
	public interface SendCallback {
		void onResult(boolean ok);
	}

	public static void sendNetworkTestMail(Context context, String text, SendCallback callback) {
		sendMail(context, "Network test", text, callback);
	}

	/** Each item holds a "diagnosisTitle" and its "diagnosisData" rows (key-value maps). */
	public static void sendDiagnosisReport(Context context, String title, ArrayList<HashMap<String, Object>> data, SendCallback callback) {
		StringBuilder text = new StringBuilder(title).append('\n');
		for (HashMap<String, Object> item : data) {
			text.append("\n[").append(item.get("diagnosisTitle")).append("]\n");
			Object rows = item.get("diagnosisData");
			if (rows instanceof ArrayList) {
				for (Object row : (ArrayList<?>) rows) {
					for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
						text.append(e.getKey()).append('=').append(e.getValue()).append("  ");
					}
					text.append('\n');
				}
			}
		}
		sendMail(context, title, text.toString(), callback);
	}

	private static void sendMail(Context context, String subject, String text, SendCallback callback) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
				.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
		boolean ok = true;
		try {
			context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			ok = false;
		}
		callback.onResult(ok);
	}
}
