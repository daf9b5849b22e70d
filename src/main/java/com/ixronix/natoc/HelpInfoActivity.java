/*
 * Shows a fixed help page in a WebView. The WebViewClient keeps followed links inside this view
 * instead of handing them to another app.
 */
package com.ixronix.natoc;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpInfoActivity extends Activity {
	private static String HELP_URL =  "http://help.example/android/index.html";

   @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_web_view);
		WebView web = findViewById(R.id.webview_id);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(HELP_URL);
   }
}
