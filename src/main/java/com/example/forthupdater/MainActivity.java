/*
 * On launch, extracts upgrade.tar into the upgrade folder and passes the extracted md5.txt to
 * MD5Verifier. The outcome is shown as the activity's only view.
 */
package com.example.forthupdater;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		Pair<Boolean, String> result = TarExtractor.extract("/mnt/sdcard/upgrade/upgrade.tar", "/mnt/sdcard/upgrade/", false);
		// Verification runs only after a successful extraction; on failure, the extractor's own
		// message is shown.
		if (!result.first) {
			message.setText(result.second);
		} else if (MD5Verifier.verify("/mnt/sdcard/upgrade/md5.txt")) {
			message.setText("Upgrade files verified.");
		} else {
			message.setText("File upgrade.tar failed the MD5 check.");
		}
		setContentView(message);
	}
}
