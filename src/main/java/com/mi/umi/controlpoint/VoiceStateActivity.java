package com.mi.umi.controlpoint;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Shows a voice event from the speaker; RemoteManager starts it with "voiceType" and "jsonData".
public class VoiceStateActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("voiceType") + "\n" + getIntent().getStringExtra("jsonData"));
		setContentView(text);
	}
}
