/*
 * Shows the info page, a raw HTML resource, in a web view, as BBHelpActivity shows its help pages;
 * its button opens the product's website in the browser.
 */
package de.lorrazo.budgetbuddy.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutlayout);
		StringBuilder content = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources()
					.openRawResource(R.raw.infofile)));
			while (reader.ready()) {
				content.append(reader.readLine()).append(" ");
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WebView webview = (WebView) findViewById(R.id.aboutWebview);
		webview.loadData(content.toString(), "text/html", "UTF-8");

		Button visitWebsite = (Button) findViewById(R.id.aboutButtonVisitWebsite);
		visitWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.finance-app.example/")));
			}
		});
	}
}
