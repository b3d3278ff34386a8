/*
 * Displays a help page: the raw resource id comes from the "helpId" extra, its text is read line
 * by line and joined with spaces, and the result is loaded as HTML into a gray WebView. In
 * single-entry mode the quickstart page is swapped for its personal variant.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import de.lorrazo.budgetbuddy.android.helpers.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BBHelpActivity extends Activity {

	private int rawResource = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.rawResource = getIntent().getIntExtra("helpId", 0);
		super.onCreate(savedInstanceState);
		init();

	}

	private void init() {
		boolean singleEntry = Config.getInstance().isSingleEntryMode();
		// Only the quickstart page has a personal variant; other help ids are shown unchanged in
		// either mode.
		if (singleEntry && rawResource == R.raw.quickstart) {
			rawResource = R.raw.personal_quickstart;
		}
		InputStream inputStream = getResources().openRawResource(rawResource);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder content = new StringBuilder();
		try {
			while (reader.ready()) {
				content.append(reader.readLine());
				// Lines are joined with a space instead of a newline, which HTML rendering treats
				// the same way.
				content.append(" ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.helplayout);
		WebView webview = (WebView) findViewById(R.id.helpWebview);
		webview.setBackgroundColor(Color.GRAY);
		String html = content.toString();

		// The HTML is passed as a string rather than loaded from a URL.
		webview.loadData(html, "text/html", "UTF-8");
	}
}
