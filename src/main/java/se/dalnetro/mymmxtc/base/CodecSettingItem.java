package se.dalnetro.mymmxtc.base;

/**
 * A codec name and whether the user has it switched on.
 */
public class CodecSettingItem {
	
	private String name;
	private boolean checked;
	
	public CodecSettingItem(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
