/*
 * Shows a tab whose layout id is given at construction, and puts the given text in its default
 * label once the view is created.
 */
package se.dalnetro.mymmxtc.tabview;

import se.dalnetro.mymmxtc.R;

public class SimpleTabView extends BaseTabView{
	
	int resourceId;
	String text;
	
	public SimpleTabView(int resourceId, String text){
		this.resourceId = resourceId;
		this.text = text;
	}
	
	@Override
	public int getLayoutId() {
		return resourceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setLabel(R.id.label_tablet_default_item_view, text);
	}
}
