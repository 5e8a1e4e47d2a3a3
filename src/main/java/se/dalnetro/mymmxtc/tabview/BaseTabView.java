/*
 * Base for views shown inside a tab, linked into a chain through swappedTo and swappedFrom. moveTo
 * pauses this view and records the target as swappedTo. It gives the target the activity and tab,
 * inflates its layout on first use, places it in the tab, then creates or resumes it depending on
 * whether onCreate has run. Resume, pause and back go to the swapped-to view, or else to the sub
 * tab; destroy goes to both. Helpers act on views found by id and show a confirmation dialog that
 * is dismissed on destroy.
 */
package se.dalnetro.mymmxtc.tabview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.base.Core;

public class BaseTabView {
	private boolean created = false;
	private View view;
	protected BaseTabViewActivity activity = null;
	protected BaseTabView swappedFrom = null;
	protected BaseTabView swappedTo = null;
	AlertDialog confirmDialog = null;
	protected TabView subTab = null;
	protected TabView tab = null;

	public TabView getSubTab() {
		return subTab;
	}

	public View getView() {
		return view;
	}

	public int getLayoutId() {
		return -1;
	}

	/**
	 * Follows swappedTo links recursively to the deepest view, so the chain must end.
	 */
	public BaseTabView getLeafView() {
		if (swappedTo != null)
			return swappedTo.getLeafView();
		return this;
	}

	public BaseTabView getSwappedTo() {
		return swappedTo;
	}

	public BaseTabView getSwappedFrom() {
		return swappedFrom;
	}

	public void setSwappedFrom(BaseTabView swappedFrom) {
		this.swappedFrom = swappedFrom;
	}

	public void setSwappedTo(BaseTabView swappedTo) {
		// Also sets the back-link on the target.
		swappedTo.setSwappedFrom(this);
		this.swappedTo = swappedTo;
	}

	public boolean isPastCreate() {
		return created;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setTab(TabView tab) {
		this.tab = tab;
	}

	public void setActivity(BaseTabViewActivity activity) {
		this.activity = activity;
	}

	public void call(String number) {
		// Null or empty numbers are ignored.
		if (number != null && number.length() > 0)
			activity.call(number);
	}

	public void focus() {
		// moveTo calls this on the target, so a reused view becomes a leaf again.
		swappedTo = null;
	}

	public void moveTo(TabView tab, BaseTabView viewToSwapTo) {
		onPause();
		swappedTo = viewToSwapTo;
		viewToSwapTo.setActivity(activity);
		viewToSwapTo.setTab(tab);
		viewToSwapTo.focus();
		// The layout is inflated only once; later moves reuse the stored view.
		if (viewToSwapTo.getView() == null)
			viewToSwapTo.setView(tab.inflateView(viewToSwapTo.getLayoutId()));
		tab.setContent(viewToSwapTo.getView());
		// The first visit runs onCreate, which sets created; later visits only resume.
		if (!viewToSwapTo.isPastCreate())
			viewToSwapTo.onCreate();
		else
			viewToSwapTo.onResume();
	}

	public void moveTo(BaseTabView viewToSwapTo) {
		moveTo(tab, viewToSwapTo);
	}

	public void swapTo(TabView tab, BaseTabView viewToSwapTo) {
		// Unlike moveTo, swapTo records this view as the target's swappedFrom, which is what
		// returnToPrevious in the settings view uses to go back.
		viewToSwapTo.setSwappedFrom(this);
		moveTo(tab, viewToSwapTo);
	}

	public void swapTo(BaseTabView viewToSwapTo) {
		viewToSwapTo.setSwappedFrom(this);
		moveTo(viewToSwapTo);
	}

	public void setViewEnabled(int id, boolean enabled) {
		View textView = activity.findViewById(id);
		if (textView != null)
			textView.setEnabled(enabled);
	}

	public void setViewVisibility(int id, int visibility) {
		View textView = activity.findViewById(id);
		if (textView != null)
			textView.setVisibility(visibility);
	}

	public void setLabel(int id, String label) {
		TextView textView = (TextView) activity.findViewById(id);
		if (textView != null)
			textView.setText(label);
	}

	public void setImageResource(int id, int image) {
		ImageView imageView = (ImageView) activity.findViewById(id);
		if (imageView != null)
			imageView.setImageResource(image);
	}

	public void onCreate() {
		created = true;

	}

	public void onResume() {
		// The history is cleared on every resume, including each forwarded level.
		TabHistoryManager.clear();
		if (swappedTo != null)
			swappedTo.onResume();
		else if (subTab != null)
			subTab.onResume();

	}

	public void onPause() {
		Core.getInstance().hideKeyBoard();
		// Hides the keyboard and sets the window so it stays hidden and does not resize while this
		// view is paused.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (swappedTo != null)
			swappedTo.onPause();
		else if (subTab != null)
			subTab.onPause();
	}

	public void onDestroy() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		// Unlike the other lifecycle calls, destroy reaches both the swapped-to view and the sub
		// tab.
		if (swappedTo != null)
			swappedTo.onDestroy();
		if (subTab != null)
			subTab.onDestroy();
	}

	public boolean onBackPressed() {
		if (swappedTo != null)
			return swappedTo.onBackPressed();
		if (subTab != null)
			return subTab.onBackPressed();
		// True when no child view or sub tab handles the press.
		return true;
	}

	public void showConfirmationDialog(String message, String yes, String no,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message).setCancelable(true);
		// A button is added only when its label is non-empty. Only the latest dialog is kept in
		// confirmDialog for onDestroy to dismiss.
		if( yes!= null && !yes.isEmpty())
		builder.setPositiveButton(yes, yesListener);
		if( no!= null && !no.isEmpty())
		builder.setNegativeButton(no, noListener);
		confirmDialog = builder.create();
		confirmDialog.show();
	}
}
