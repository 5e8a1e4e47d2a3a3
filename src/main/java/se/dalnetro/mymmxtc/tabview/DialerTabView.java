/*
 * Builds the dialer screen: a keypad whose keys append to an address field, an erase key that
 * removes one character per tap or repeats while held, a call button, and two toggles for the
 * dialer's audio and video preference. onCreate wires the key listeners and onResume only
 * refreshes the toggles and the keyboard state, so setupToggleButtons is written to be called
 * again and rebinds or clears each toggle's click listener every time. The erase repeat is shared
 * between the touch listener, a Timer and a Handler. On tablets a limited history list is embedded
 * in a sub-tab beside the keypad.
 */
package se.dalnetro.mymmxtc.tabview;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Settings;

public class DialerTabView extends BaseTabView
{
	/**
	 * The repeating erase task for the current press, if any; a new one is made on each press
	 * because a cancelled TimerTask cannot be scheduled again.
	 */
	private TimerTask eraseTast;
	/**
	 * One Timer, and so one background thread, serves every erase-repeat press for the life of
	 * this view.
	 */
	private Timer eraseTimer = new Timer();
	/**
	 * Bound to the thread that constructs this view, so posted runnables run there and not on the
	 * Timer's thread, which must not touch the EditText.
	 */
	private Handler eraseHandler = new Handler();
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		activity.findViewById(R.id.btn_ui_dialer_call).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Dials the trimmed field text and then empties the field, so the next number
				// starts blank; call receives the text even when it is empty.
				call(getAddress());
				setLabel(R.id.edit_dialer_address, "");
			}
		});
		
		activity.findViewById(R.id.btn_ui_dialer_erase).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Runs on release of a press, so a short tap removes one character; the touch
				// listener below handles holding.
				eraseCharacter();
			}
		});
		
		activity.findViewById(R.id.btn_ui_dialer_erase).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// The repeat starts only when the field has text: first erase after 500 ms, then
				// every 150 ms, so holding for 1 s erases at 500, 650, 800 and 950 ms. Once the
				// field is empty, later runs find the cursor at 0 and do nothing.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					String text = ((EditText)activity.findViewById(R.id.edit_dialer_address)).getText().toString();
					if (text != null && text.length() > 0)
					{						
						eraseTast = new TimerTask()
						{
							@Override
							public void run()
							{
								eraseHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										eraseCharacter();
									}
								});
								
							}
							
						};
						eraseTimer.scheduleAtFixedRate(eraseTast, 500, 150);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Up or cancel stops the repeat; purge drops cancelled tasks from the Timer's
					// queue so they do not pile up across presses.
					if (eraseTast != null)
					{
						eraseTast.cancel();
						eraseTimer.purge();
					}
				}
				// Returning false leaves the event unconsumed, so the button keeps its pressed
				// state and the click listener above still runs.
				return false;
			}
		});	
		
		setupToggleButtons();
		
		// The soft keyboard is hidden only while the field is empty.
		if (((EditText)activity.findViewById(R.id.edit_dialer_address)).getText().length() == 0)
		{
			Core.getInstance().hideKeyBoard();
		}
		
		// Each key appends its character at the end of the field, whatever the cursor position.
		addDialerNumberKey(R.id.btn_ui_dialer_0, "0");
		addDialerNumberKey(R.id.btn_ui_dialer_1, "1");
		addDialerNumberKey(R.id.btn_ui_dialer_2, "2");
		addDialerNumberKey(R.id.btn_ui_dialer_3, "3");
		addDialerNumberKey(R.id.btn_ui_dialer_4, "4");
		addDialerNumberKey(R.id.btn_ui_dialer_5, "5");
		addDialerNumberKey(R.id.btn_ui_dialer_6, "6");
		addDialerNumberKey(R.id.btn_ui_dialer_7, "7");
		addDialerNumberKey(R.id.btn_ui_dialer_8, "8");
		addDialerNumberKey(R.id.btn_ui_dialer_9, "9");
		addDialerNumberKey(R.id.btn_ui_dialer_star, "*");
		addDialerNumberKey(R.id.btn_ui_dialer_block, "#");
		
		// A long press on 0, * and # appends +, comma or semicolon instead of the key's own
		// character.
		addLongPress(R.id.btn_ui_dialer_0, "+");
		addLongPress(R.id.btn_ui_dialer_star, ",");
		addLongPress(R.id.btn_ui_dialer_block, ";");
		
		// On tablets a limited HistoryTabView fills the sub-tab area next to the keypad.
		if (Core.getInstance().isTablet())
		{
			subTab = new TabView(activity, activity.findViewById(R.id.dialer_tablet_subtab), tab);
			BaseTabView baseTabView = new HistoryTabView(true);
			swapTo(subTab, baseTabView);
			baseTabView.setTab(tab);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rechecked on every resume, because audio or video availability and the saved settings
		// may have changed while the view was paused.
		setupToggleButtons();
		
		if (((EditText)activity.findViewById(R.id.edit_dialer_address)).getText().length() == 0)
		{
			Core.getInstance().hideKeyBoard();
		}
	}
	
	/**
	 * Shows each toggle in its saved state when the feature is usable, and otherwise blanks it.
	 * Audio needs both core availability and the global use-audio setting; video needs only core
	 * availability.
	 */
	public void setupToggleButtons()
	{
		final Core core = Core.getInstance();
		final Settings settings = core.getSettings();
	
		final ImageButton audioToggleButton = (ImageButton)activity.findViewById(R.id.btn_ui_dialer_audio_toggle);
		if (core.isAudioAvailable() && settings.isUseAudio())
		{
			audioToggleButton.setImageResource(settings.isDialerUseAudio() ? R.drawable.dialer_speaker_on : R.drawable.dialer_speaker_off);
			audioToggleButton.setBackgroundResource(settings.isDialerUseAudio() ? R.drawable.dialer_toggle_button_selected : R.drawable.dialer_button_key);
			
			audioToggleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Reads the current value on each click rather than when the listener is
					// built, then flips it, shows the new state and saves it at once.
					boolean isUseAudio = settings.isDialerUseAudio();
					int resId = isUseAudio ? R.drawable.dialer_speaker_off : R.drawable.dialer_speaker_on;
					int resBg = isUseAudio ? R.drawable.dialer_button_key : R.drawable.dialer_toggle_button_selected;
					audioToggleButton.setBackgroundResource(resBg);
					audioToggleButton.setImageResource(resId);
					settings.setDialerUseAudio(!isUseAudio);
					settings.save();
				}
			});
		}
		else
		{
			// Unavailable: transparent image, plain key background and no listener, so a listener
			// bound by an earlier call cannot linger.
			audioToggleButton.setImageResource(android.R.color.transparent);
			audioToggleButton.setBackgroundResource(R.drawable.dialer_button_key);
			audioToggleButton.setOnClickListener(null);
		}
	
		final ImageButton videoToggleButton = (ImageButton)activity.findViewById(R.id.btn_ui_dialer_video_toggle);
		if (core.isVideoAvailable())
		{
			videoToggleButton.setImageResource(settings.isDialerUseVideo() ? R.drawable.dialer_mute_video : R.drawable.dialer_unmute_video);
			videoToggleButton.setBackgroundResource(!settings.isDialerUseVideo() ? R.drawable.dialer_button_key : R.drawable.dialer_toggle_button_selected);
			
			videoToggleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					boolean isUseVideo = settings.isDialerUseVideo();
					int resId = isUseVideo ? R.drawable.dialer_unmute_video : R.drawable.dialer_mute_video;
					int resBg = isUseVideo ? R.drawable.dialer_button_key : R.drawable.dialer_toggle_button_selected;
					videoToggleButton.setBackgroundResource(resBg);
					videoToggleButton.setImageResource(resId);
					settings.setDialerUseVideo(!isUseVideo);
					settings.save();
				}
			});
		}
		else
		{
			videoToggleButton.setImageResource(android.R.color.transparent);
			videoToggleButton.setBackgroundResource(R.drawable.dialer_button_key);
			videoToggleButton.setOnClickListener(null);
		}			
	}
	
	/**
	 * Deletes the character before the cursor, or the whole selected range, and puts the cursor
	 * where the deleted text began. It does nothing when both selection ends are 0.
	 */
	public void eraseCharacter()
	{
		EditText dialEdit = (EditText)activity.findViewById(R.id.edit_dialer_address);
		String text = dialEdit.getText().toString();
		
		int selStart = dialEdit.getSelectionStart();
		int selEnd = dialEdit.getSelectionEnd();
		
		if (selStart > 0 || selEnd > 0)
		{
			// A negative end, meaning no selection, is treated as a cursor at selStart.
			if (selEnd <= 0)
			{
				selEnd = selStart;
			}
			else if (selStart == selEnd)
			{
				if (selStart <= 0)
				{
					selStart = 0;
				}
			}
			else
			{
				// A selected range is removed as a whole
				selStart++;
			}
			
			// Removes text from selStart-1 up to selEnd. With a cursor, "123" at 2 gives "1"+"3" =
			// "13" and the cursor moves to 1. With range 1..3 on "12345", selStart was raised to
			// 2, giving "1"+"45" = "145" with the cursor at 1.
			if (text != null && text.length() > 0)
			{
				text = text.substring(0, selStart - 1) + text.substring(selEnd, text.length());
				selStart--;
			}
			
			// Clamps the cursor so setSelection never receives a negative index.
			if (selStart < 0)
			{
				selStart = 0;
			}
	
			dialEdit.setText(text);
			dialEdit.setSelection(selStart);
		}
	}
	
	private void addLongPress(int buttonId, final String addCharacter)
	{
		activity.findViewById(buttonId).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				EditText dialEdit = (EditText)activity.findViewById(R.id.edit_dialer_address);
				String text = dialEdit.getText().toString();
				
				dialEdit.setText(text + addCharacter);
				// The new length is text.length() + 1 because each character passed in is one
				// char, so this puts the cursor at the end.
				dialEdit.setSelection(text.length() + 1);
				
				// Consuming the long click keeps the ordinary click from also appending the key's
				// digit.
				return true;
			}
		});
	}
	
	private void addDialerNumberKey(int btnId, final String addCharacter)
	{
		activity.findViewById(btnId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				EditText dialEdit = (EditText)activity.findViewById(R.id.edit_dialer_address);
				String text = dialEdit.getText().toString();
				
				dialEdit.setText(text + addCharacter);
				dialEdit.setSelection(text.length() + 1);
			}
		});
	}
	
	/**
	 * Leading and trailing whitespace is removed; the result may be empty.
	 */
	public String getAddress()
	{
		TextView addressField = (TextView)activity.findViewById(R.id.edit_dialer_address);
		
		return addressField.getText().toString().trim();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.dialer_tabview;		
	}
}
