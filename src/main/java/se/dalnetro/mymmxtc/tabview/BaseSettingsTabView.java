/*
 * Base for a settings screen that keeps a list of SettingsValue wrappers, each comparing a current
 * value with a saved baseline, and enables the save button only while at least one of them
 * differs. The checkbox and edit-field wrappers bind to views and call postModifyValue on every
 * change. postModifyValue rechecks every registered value through settingsChanged and posts the
 * button state through the handler. save persists each changed value and then the core settings.
 * back asks for confirmation when changes are unsaved, then returns to the view that opened this
 * one. addChoiceButton links a row to a radio-list picker that sets an integer setting.
 */
package se.dalnetro.mymmxtc.tabview;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Action;
import se.dalnetro.mymmxtc.base.CodecSettingItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.ui.DialogList;
import se.dalnetro.mymmxtc.ui.DialogListCallback;

public class BaseSettingsTabView extends BaseTabView {
	/**
	 * Only values added through addSettingsValue take part in settingsChanged and save.
	 */
	List<SettingsValue> settings = new ArrayList<SettingsValue>();
	/**
	 * enableSaveButton posts its work here, so the button update runs later on this handler's
	 * looper rather than inside the change listener.
	 */
	Handler handler = new Handler();

	public class RadioAction extends Action {
		String displayText;
		String text;
		boolean selected;

		public RadioAction(String text, boolean selected) {
			this(text, text, selected);
		}

		public RadioAction(String displayText, String text, boolean selected) {
			this.displayText = displayText;
			this.text = text;
			this.selected = selected;
		}

		@Override
		public void init(View view) {
			// The cast means the view handed to init must be a RadioButton; selected decides the
			// starting checked state.
			RadioButton radio = (RadioButton) view;
			radio.setText(displayText);
			radio.setTextColor(Color.BLACK);
			radio.setChecked(selected);
		}
	}

	public class CheckboxAction extends Action {
		String displayText;
		String text;
		boolean selected;

		public CheckboxAction(String text, boolean selected) {
			this(text, text, selected);
		}

		public CheckboxAction(String displayText, String text, boolean selected) {
			this.displayText = displayText;
			this.text = text;
			this.selected = selected;
		}

		@Override
		public void init(View view) {
			// The view handed to init must be a CheckBox.
			CheckBox checkbox = (CheckBox) view;
			checkbox.setText(displayText);
			checkbox.setTextColor(Color.BLACK);
			checkbox.setChecked(selected);
		}
	}

	/**
	 * Each subclass compares its current value against a baseline in isChanged; save makes the
	 * current value the new baseline and persists it.
	 */
	public abstract class SettingsValue {
		public abstract boolean isChanged();

		public abstract void save();
	}

	public abstract class SettingsCheckBoxValue extends SettingsValue {
		boolean defaultValue;
		CheckBox checkbox;

		/**
		 * The view is looked up through activity, so setActivity must have run first. The check
		 * state is set before the listener is attached, so the initial value does not trigger
		 * onCheckChanged or postModifyValue.
		 */
		public SettingsCheckBoxValue(int viewId, boolean defaultValue) {
			this.defaultValue = defaultValue;
			checkbox = (CheckBox) activity.findViewById(viewId);
			checkbox.setChecked(defaultValue);
			checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean checked) {
							// Subclass hook runs before the save-button state is recomputed.
							onCheckChanged(checked);
							postModifyValue();
						}
					});
		}

		public boolean isEnabled() {
			return checkbox.isEnabled();
		}

		public boolean isChecked() {
			return checkbox.isChecked();
		}

		public void onCheckChanged(boolean checked) {
		}

		@Override
		public boolean isChanged() {
			// Compares only against the baseline, so toggling twice counts as unchanged again.
			return checkbox.isChecked() != defaultValue;
		}

		public abstract void onSave(boolean newValue);

		@Override
		public void save() {
			// The baseline is updated before onSave, so isChanged returns false after a save.
			defaultValue = checkbox.isChecked();
			onSave(defaultValue);
		}
	}

	public abstract class SettingsEditFieldValue extends SettingsValue {
		String defaultValue;
		EditText edittext;

		/**
		 * As with checkboxes, the text is set before the watcher is added, so filling in the
		 * baseline does not run postModifyValue.
		 */
		public SettingsEditFieldValue(int viewId, String defaultValue) {
			this.defaultValue = defaultValue;
			edittext = (EditText) activity.findViewById(viewId);
			edittext.setText(defaultValue);
			edittext.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					postModifyValue();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}

		/**
		 * Same as the id-based constructor but takes an EditText that has already been found, for
		 * example one outside the activity's own lookup.
		 */
		public SettingsEditFieldValue(EditText edittext, String defaultValue) {
			this.defaultValue = defaultValue;
			this.edittext = edittext;
			edittext.setText(defaultValue);
			edittext.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					postModifyValue();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
		}

		@Override
		public boolean isChanged() {
			String newValue = edittext.getText().toString();
			// If both are non-null this is plain string equality, e.g. baseline "" with field ""
			// is unchanged.
			if (defaultValue != null && newValue != null)
				return !defaultValue.equals(newValue);
			// A null baseline counts as equal to an empty field. For example, baseline null with
			// "" gives false, and baseline null with "abc" gives true.
			if ((defaultValue == null || defaultValue.equals(""))
					&& (newValue == null || newValue.equals("")))
				return false;
			return true;
		}

		public abstract void onSave(String newvalue);

		@Override
		public void save() {
			defaultValue = edittext.getText().toString();
			onSave(defaultValue);
		}
	}

	/**
	 * Value holder not bound to any view; callers push edits through setNewValue, as the choice
	 * picker callback does.
	 */
	public abstract class SettingsUnkownValue<T> extends SettingsValue {
		protected T defaultValue;
		protected T newValue;

		public SettingsUnkownValue(T defaultValue) {
			this.defaultValue = defaultValue;
			this.newValue = defaultValue;
		}

		public void setNewValue(T newValue) {
			this.newValue = newValue;
		}

		public T getNewValue() {
			return newValue;
		}

		public T getDefaultValue() {
			return defaultValue;
		}

		@Override
		public boolean isChanged() {
			// Null-aware equality: both null is unchanged, exactly one null is changed, otherwise
			// equals decides.
			if (defaultValue != null && newValue != null)
				return !defaultValue.equals(newValue);
			if (defaultValue == null && newValue == null)
				return false;
			if (defaultValue == null && newValue != null)
				return true;
			if (defaultValue != null && newValue == null)
				return true;
			return false;
		}

		public abstract void onSave(T newvalue);

		@Override
		public void save() {
			defaultValue = newValue;
			onSave(defaultValue);
		}
	}

	public abstract class SettingsCodecsValue extends SettingsValue {
		List<CodecSettingItem> newValue;
		List<CodecSettingItem> defaultValue = new ArrayList<CodecSettingItem>();

		/**
		 * The baseline is a separate list filled with the same item references, while newValue is
		 * the caller's list object itself.
		 */
		public SettingsCodecsValue(List<CodecSettingItem> defaultValue) {
			this.defaultValue.addAll(defaultValue);
			this.newValue = defaultValue;
		}

		public List<CodecSettingItem> getValue() {
			return newValue;
		}

		public void setNewValue(List<CodecSettingItem> newValue) {
			this.newValue = newValue;
		}

		@Override
		public boolean isChanged() {
			if (newValue == null && defaultValue == null)
				return false;
			if (newValue == null && defaultValue != null)
				return true;
			if (newValue != null && defaultValue == null)
				return true;

			// Only items in newValue are checked, each matched to a baseline item by name.
			// Example: baseline {A on, B off} and new {A on} is unchanged, new {A off} is changed,
			// and new {C on} is changed because C has no baseline match.
			for (CodecSettingItem item : newValue) {
				CodecSettingItem defaultsettings = getCodecFromList(
						defaultValue, item.getName());
				if (defaultsettings == null)
					return true;
				if (defaultsettings.isChecked() != item.isChecked())
					return true;
			}
			return false;
		}

		/**
		 * Linear search by name that returns the first match or null.
		 */
		private CodecSettingItem getCodecFromList(
				List<CodecSettingItem> codecSettings, String name) {
			for (CodecSettingItem item : codecSettings)
				if (item.getName().equals(name))
					return item;
			return null;
		}

		public abstract void onSave(List<CodecSettingItem> newvalue);

		@Override
		public void save() {
			// The baseline is cleared and refilled rather than reassigned, so it stays a separate
			// list from newValue.
			defaultValue.clear();
			defaultValue.addAll(newValue);
			onSave(newValue);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The overlay is optional in the layout; when present it starts hidden and a tap on it
		// hides it.
		View dialog = activity.findViewById(R.id.settings_dialog);
		if (dialog != null) {
			// Semi-transparent black backdrop (alpha 0xcc).
			dialog.setBackgroundColor(0xcc000000);
			dialog.setVisibility(View.GONE);
			dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialog();
				}
			});
			hideDialog();
		}
		// Tablets get no back button. On phones it calls back(), which checks for unsaved changes.
		if (Core.getInstance().isTablet())
			activity.findViewById(R.id.btn_settings_back).setVisibility(
					View.GONE);
		else
			activity.findViewById(R.id.btn_settings_back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							back();
						}
					});
		// The save button starts disabled until some value differs from its baseline.
		enableSaveButton(false);
		activity.findViewById(R.id.btn_settings_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
						// Phones leave the screen after saving; tablets stay on it.
						if (!Core.getInstance().isTablet())
							returnToPrevious();
					}
				});
	}

	@Override
	public boolean onBackPressed() {
		// Returns false in both cases; on tablets nothing else happens.
		if (!Core.getInstance().isTablet())
			back();
		return false;
	}

	public void addSettingsValue(SettingsValue value) {
		settings.add(value);
	}

	public void removeSetting(SettingsValue value) {
		settings.remove(value);
	}

	public boolean settingsChanged() {
		for (SettingsValue value : settings)
			if (value.isChanged())
				return true;
		return false;
	}

	/**
	 * Only changed values are saved, then the core settings are saved once. The final
	 * postModifyValue recomputes the button, which is disabled when every baseline now matches.
	 */
	public void save() {
		for (SettingsValue value : settings)
			if (value.isChanged())
				value.save();
		Core.getInstance().getSettings().save();
		postModifyValue();
	}

	public void back() {
		// Yes saves and leaves; No just leaves, and the edited values are not reset.
		if (settingsChanged()) {
			showConfirmationDialog(
					activity.getString(R.string.label_settings_message_unsaved_settings_question),
					activity.getString(R.string.button_yes),
					activity.getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							save();
							returnToPrevious();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							returnToPrevious();
						}
					});
		} else
			returnToPrevious();
	}

	public void showDialog() {
		activity.findViewById(R.id.settings_dialog).setVisibility(View.VISIBLE);
	}

	public void hideDialog() {
		activity.findViewById(R.id.settings_dialog).setVisibility(View.GONE);
		// The choice list is optional and is hidden along with the overlay.
		View dialogList = activity.findViewById(R.id.settings_choice_dialog_list);
		if (dialogList != null)
			dialogList.setVisibility(View.GONE);
	}

	public void postModifyValue() {
		enableSaveButton(settingsChanged());
	}

	/**
	 * enable is final so the posted runnable can capture it. A 1 ms alpha animation with fillAfter
	 * holds the button at 25% opacity when disabled and full opacity when enabled.
	 */
	private void enableSaveButton(final boolean enable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				View button = activity.findViewById(R.id.btn_settings_save);
				if (button != null) {
					button.setEnabled(enable);
					AlphaAnimation anim = new AlphaAnimation(
							enable ? 1.0f : 0.25f, enable ? 1.0f : 0.25f);
					anim.setDuration(1);
					anim.setFillAfter(true);
					button.startAnimation(anim);
				}
			}
		});
	}

	/**
	 * Does nothing when no view opened this one; otherwise it swaps back and destroys this view.
	 */
	private void returnToPrevious() {
		if (this.swappedFrom != null) {
			swapTo(this.swappedFrom);
			onDestroy();
		}
	}

	protected void addChoiceButton(int layoutId, String title, String dialogtitle,
			final List<String> options,
			final SettingsUnkownValue<Integer> setting) {
		View view = activity.findViewById(layoutId);
		final TextView selected = (TextView) view
				.findViewById(R.id.label_setting_choice_text);
		selected.setVisibility(View.VISIBLE);
		// The setting's value is used as an index into options.
		selected.setText(options.get(setting.getNewValue()));
		final TextView label = (TextView) view
				.findViewById(R.id.label_setting_text);
		label.setText(title);
		view.findViewById(R.id.image_setting_color_container).setVisibility(
				View.GONE);
		final View button = view.findViewById(R.id.btn_setting_button);
		// Builds the accessibility text from the title, the selected-choice label, the option and
		// the open-in-new-window text. For example, title "Ringtone" with option "Bell" gives
		// "Ringtone. <selected label> Bell. <open text>".
		if (setting.getNewValue() > -1) {
			button.setContentDescription(title
					+ ". "
					+ activity
							.getString(R.string.label_settings_selected_choice_accessibility_text)
					+ " " + options.get(setting.getNewValue()) + ". "
					+ activity.getString(R.string.open_in_new_window_accessibility_text));
		} else {
			button.setContentDescription(title
					+ ". "
					+ activity.getString(R.string.open_in_new_window_accessibility_text));
		}

		// Takes the first selected index, updates the setting, the shown text and the
		// accessibility text, recomputes the save button, then hides the overlay.
		final DialogListCallback callback = new DialogListCallback() {
			public void selected(List<Integer> selection) {
				setting.setNewValue(selection.get(0));
				selected.setText(options.get(setting.getNewValue()));
				button.setContentDescription(label.getText()
						+ ". "
						+ activity
								.getString(R.string.label_settings_selected_choice_accessibility_text)
						+ " " + options.get(setting.getNewValue()) + ". "
						+ activity.getString(R.string.open_in_new_window_accessibility_text));
				postModifyValue();
				hideDialog();
			}
		};

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The current value is read at click time, so the picker opens with the latest
				// selection checked.
				openChoicePicker(dialogtitle, options, setting.getNewValue(),
						callback);
			}
		});
	}

	public void openChoicePicker(String title, List<String> choices,
			int checkedIndex, DialogListCallback callback) {
		DialogList list = new DialogList(activity);
		list.setTitle(title);
		list.setCallback(callback);
		list.setVisibility(View.VISIBLE);
		list.init(true, choices.size());
		// One RadioAction per choice; only the one at checkedIndex starts checked, so an index
		// outside the list leaves none checked.
		for (int i = 0; i < choices.size(); i++)
			list.add(new RadioAction(choices.get(i), checkedIndex == i));
		list.invalidate();
		list.show();
	}
}
