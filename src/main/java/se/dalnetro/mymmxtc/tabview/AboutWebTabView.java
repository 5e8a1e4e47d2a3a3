/*
 * Shows one URL, given at construction, in a WebView; both the on-screen back button and the
 * system back return to the view this was swapped from and then destroy this one.
 */
package se.dalnetro.mymmxtc.tabview;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import se.dalnetro.mymmxtc.R;

public class AboutWebTabView extends BaseTabView {

	private String filePath = "";
	public AboutWebTabView(String filePath)
	{
		this.filePath = filePath; 
	}

	@Override
	public void onCreate() {
		super.onCreate();

		activity.findViewById(R.id.btn_about_web_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		WebView webView = (WebView)activity.findViewById(R.id.web_about_web);
		String urlName = Uri.parse(filePath).toString(); 
		webView.loadUrl(urlName);

	}

	@Override
	public boolean onBackPressed() {
		if (swappedFrom != null)
		{
			moveTo(swappedFrom);
			onDestroy();
		}
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.about_web_tabview;
	}
}
