/*
 * Fills the About screen from Core with account labels, the version, links that open the bundled
 * license and readme text in an AboutWebTabView, and browser links for the privacy policy and
 * terms of use. On tablets the settings button is hidden and back returns at once; on phones the
 * button moves to the settings list. A static debug buffer collects text from any caller. The
 * send-log button is wired only when the debug config string is "true".
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.LogUtil;

public class AboutTabView extends BaseTabView {

    /**
     * Static, so text persists across instances for the life of the process; StringBuffer
     * synchronizes each append.
     */
    private static StringBuffer debugString = new StringBuffer();
    public static void addDebugString(String s)
    {
        debugString.append(s + '\n');
        if (debugString.length() > 10000)
        {
            // Caps the buffer at 10000 characters by cutting its end: the oldest text is kept and
            // newer text past the limit is dropped.
            debugString.setLength(10000);
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Core.getInstance().isTablet())
		{
			activity.findViewById(R.id.btn_about_settings).setVisibility(View.GONE);
		}
		else
		{
			activity.findViewById(R.id.btn_about_settings).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reached only on phones, since on tablets this button is hidden and gets no
					// listener.
					moveTo(new SettingsListTabView());
				}
			});
		}
		Core core = Core.getInstance();
		setLabel(R.id.label_about_username, core.getUsername());
		setLabel(R.id.label_about_displayname, core.getDisplayAddress());
		setLabel(R.id.label_about_sipaddress, core.getDisplaySipAddress());
		setLabel(R.id.label_about_registrar, core.getDomain());
		setLabel(R.id.label_about_version, core.getVersionName());
		
		TextView licence = (TextView)activity.findViewById(R.id.label_about_licence);
		licence.setContentDescription("License. " + activity.getString(R.string.open_in_new_window_accessibility_text));
        // The anchor only styles the text as a link; the tap is handled by the listener below,
        // which swaps to a web view of the bundled license file.
        licence.setText(Html.fromHtml("<a href=\"a\">License</a>"));
        licence.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				swapTo(new AboutWebTabView("file:///android_asset/copying.txt"));
			}
		});
		
		TextView copyright = (TextView)activity.findViewById(R.id.label_about_copyright);
		copyright.setContentDescription("Copyright. " + activity.getString(R.string.open_in_new_window_accessibility_text));
        copyright.setText(Html.fromHtml("<a href=\"a\">Copyright</a>"));
		copyright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				swapTo(new AboutWebTabView("file:///android_asset/readme.txt"));
			}
		});
		
		TextView PrivacyPolicy = (TextView)activity.findViewById(R.id.label_about_privacy_policy);
		// The label text is a string resource parsed as HTML, so its markup controls how it is
		// shown.
		PrivacyPolicy.setText(Html.fromHtml(activity.getString(R.string.label_about_privacy_policy)));
		PrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setType("text/html");
                intent.setData(Uri.parse(activity.getString(R.string.url_about_privacy_policy)));
                // startActivity throws if no app can handle the intent; the exception is logged
                // and the tap does nothing more.
                try {
                	activity.startActivity(intent);
                } catch (Exception e) {
                	Log.w("myMMXtc", "Caught exception launching browser: ", e);
                }
            }
        });

		TextView TermsOfUse = (TextView)activity.findViewById(R.id.label_about_terms_of_use);
		TermsOfUse.setText(Html.fromHtml(activity.getString(R.string.label_about_terms_of_use)));
		TermsOfUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setType("text/html");
                intent.setData(Uri.parse(activity.getString(R.string.url_about_terms_of_use)));
                try {
                	activity.startActivity(intent);
                } catch (Exception e) {
                	Log.w("myMMXtc", "Caught exception launching browser: ", e);
                }
            }
        });
		final TextView heading = (TextView)activity.findViewById(R.id.label_setting_category_text);

		heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
         	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info){
               super.onInitializeAccessibilityNodeInfo(host, info);
               // In CollectionItemInfo.obtain the -1 row and column values give no grid position,
               // and the final true marks the node as a heading for screen readers.
               info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(-1, -1, -1, -1, true));
               // Built each time the node is set up, so it reads the heading's current text
               // followed by the spoken heading suffix.
               info.setContentDescription(heading.getText() + ". " + activity.getString(R.string.heading_accessibility_text));
            }
		});

        final Button sendLog = (Button)activity.findViewById(R.id.button_send_log);
        final String debug = activity.getString(R.string.config_debug);
        // Wired only when config_debug equals "true" in any letter case; otherwise the button
        // keeps its layout visibility and has no listener.
        if (debug != null && debug.equalsIgnoreCase("true")) {
            sendLog.setVisibility(View.VISIBLE);
            sendLog.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LogUtil.sendLog(activity);
                }
            });
        }
	}

	@Override
	public boolean onBackPressed() {
		// On a tablet this returns true without swapping or destroying anything.
		if (Core.getInstance().isTablet())
			return true;
		
		// If another view was swapped in on top, that view handles back and its result is
		// returned.
		if (swappedTo != null)
			return swappedTo.onBackPressed();
		if (swappedFrom != null)
		{
			// Swaps back to the previous view before destroying this one, then reports false.
			swapTo(swappedFrom);
			onDestroy();
		}
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.about_tabview;
	}
}
