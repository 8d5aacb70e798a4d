/*
 * Edits the key assignments of the current preset: each widget mirrors a field of the static
 * Assigns state, and every edit writes all of them back. onStart finds the widgets in the activity
 * and wires the listeners, and onResume fills the widgets through load(). Giving focus to a key
 * field sends a "KeySet" command through Send. The static assignKey or noAssignKey callback then
 * completes the request on the UI thread. Those callbacks rely on _activity, so they need onStart
 * to have run, and a long press clears the focused field.
 */
package jp.belnovik.volumecontroller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

public class KeyassignFragment extends Fragment {

	/**
	 * Static so that the static assignKey and noAssignKey can reach the UI thread and the focused
	 * view. It is set in onStart.
	 */
	private static Activity _activity;
	/**
	 * True from onStart until onStop.
	 */
	static boolean active = false;

	/**
	 * Key field that last gained focus and sent "KeySet". noAssignKey only drops focus if this
	 * field still holds it.
	 */
	private static EditText _lastView;

	private SharedPreferences sp;
	
	/**
	 * Turned off while load() fills the widgets. Each setText there fires textChangedListener, and
	 * without the flag save() would run after L1 is set. It would then copy the still-old text of
	 * R1 through tT back into Assigns.
	 */
	private boolean saveFlg = true;

	/**
	 * Touching blank space hides the soft keyboard and requests focus for the touched view, which
	 * pulls focus away from the fields. The touch is not consumed, so the screen still scrolls.
	 */
	private View.OnTouchListener spaceTouchListener = new View.OnTouchListener() {
		/** 余白でキーボードを隠す処理 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//ソフトキーボード非表示
			InputMethodManager inputMethodManager = (InputMethodManager)
			getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			v.requestFocus();
			return false;
		}
	};
	
	/**
	 * Only onLongPress acts. Every other callback returns false and does nothing.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		/** 長押しクリア処理 */
		@Override
		public void onLongPress(MotionEvent e) {
			// Clears whichever view holds focus. If that view is not an EditText, the cast throws
			// and the exception is swallowed, so nothing changes.
			try {
				View v = getActivity().getCurrentFocus();
				EditText edit = (EditText)v;
				edit.setText("");
			} catch (ClassCastException ex) {}
	    }
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};
	
	/**
	 * Fed by keyTouchListener so that a long press on a key field reaches onLongPress.
	 */
	private GestureDetector gestureDetector = new GestureDetector(getActivity(), gestureListener);
	private View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
		/** 非表示処理 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector sees the event first. Returning true then consumes the touch, so the
			// field's own touch handling does not run. Focus comes only from the requestFocus
			// call.
			gestureDetector.onTouchEvent(event);
		    //ソフトキーボード非表示
			InputMethodManager inputMethodManager = (InputMethodManager)
			getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			v.requestFocus();
			return true;
		}	
	};

	private View.OnFocusChangeListener keyFocusChangeListener = new View.OnFocusChangeListener() {
		/** フォーカス時のキー検知処理 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == L1 || v == R1 || v == D1 || v == U1 ||
				v == L2 || v == R2 || v == D2 || v == U2 ||
				v == H1 || v == H2 || v == O  || v == I  ||
				v == T0 || v == T1 || v == T2 || v == T3 || v == T4 ||
				v == T5 || v == T6 || v == T7 || v == T8 || v == T9) {
				if (hasFocus) {
					Log.d("key: ", "FOCUS");
					// Remembers the field and asks for a key through Send. The answer comes back
					// as assignKey, which fills the field, or as noAssignKey.
					_lastView = (EditText)v;
					Send.command("KeySet");
				} else {
					Log.d("key: ", "NOT FOCUS");
				}
			}
		}
	};
	
	/**
	 * The adapter uses _activity, so this must run after onStart. Making the spinner unfocusable
	 * also marks that its adapter has just been replaced, which presetSelectedListener checks.
	 */
	private void setSpinner(Spinner spinner, String[] arr) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity, R.layout.spinner_item, arr);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setFocusable(false);
	}
	
	private Spinner preset;
	/**
	 * Focusability separates programmatic selection from user selection. load() calls setSpinner,
	 * which makes the spinner unfocusable, and then calls setSelection. The selection callback
	 * only restores focusability, so it does not call load() again and recurse. A later pick by
	 * the user finds the spinner focusable and loads that preset.
	 */
	private AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (preset.isFocusable() == false)
				preset.setFocusable(true);
			else
				load(position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private TextWatcher textChangedListener = new TextWatcher() {
		/** 入力変化検知 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Any edit to a key field, a t field or the preset name saves the whole screen, unless
			// load() is filling it.
			if (saveFlg)
				save();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		/** チェック変化検知 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (saveFlg)
				save();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		/** シークバー変化検知 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Saves only when the drag ends, not on every progress step.
			if (saveFlg)
				save();
		}
	};

	private EditText preset_name;
	private CheckBox soft_sensitive;
	private SeekBar  sensitivity;
	/**
	 * Reloads the preset that Assigns currently marks as selected.
	 */
	public void load() {
		load(Assigns.preset);
	}
	public void load(int position) {
		saveFlg = false; // セーブ禁止
		// Passes the new position to Assigns before Assigns.load. The widgets below are then
		// filled from the Assigns fields that load leaves behind.
		Assigns.savePreset(position);
		Assigns.load(position);       //  新しいデータを読み込む
		// The adapter is rebuilt on every load, so a renamed preset shows its new name. The
		// rebuild also makes the spinner unfocusable again for presetSelectedListener.
		setSpinner(preset, Assigns.getPresetNames());
		preset.setSelection(Assigns.preset);
		preset_name.setText(Assigns.preset_name);
		soft_sensitive.setChecked(Assigns.soft_sensitive);
		sensitivity.setProgress(Assigns.sensitivity);
		L1.setText(Assigns.L1);
		R1.setText(Assigns.R1);
		D1.setText(Assigns.D1);
		U1.setText(Assigns.U1);
		L2.setText(Assigns.L2);
		R2.setText(Assigns.R2);
		D2.setText(Assigns.D2);
		U2.setText(Assigns.U2);
		H1.setText(Assigns.H1);
		H2.setText(Assigns.H2);
		O.setText(Assigns.O);
		I.setText(Assigns.I);
		T0.setText(Assigns.T0);
		T1.setText(Assigns.T1);
		T2.setText(Assigns.T2);
		T3.setText(Assigns.T3);
		T4.setText(Assigns.T4);
		T5.setText(Assigns.T5);
		T6.setText(Assigns.T6);
		T7.setText(Assigns.T7);
		T8.setText(Assigns.T8);
		T9.setText(Assigns.T9);
		tL1.setText(Assigns.tL1);
		tR1.setText(Assigns.tR1);
		tD1.setText(Assigns.tD1);
		tU1.setText(Assigns.tU1);
		tL2.setText(Assigns.tL2);
		tR2.setText(Assigns.tR2);
		tD2.setText(Assigns.tD2);
		tU2.setText(Assigns.tU2);
		tH1.setText(Assigns.tH1);
		tH2.setText(Assigns.tH2);
		tO.setText(Assigns.tO);
		tI.setText(Assigns.tI);
		tT.setText(Assigns.tT);
		saveFlg = true; // セーブ許可
	}
	/**
	 * Copies every widget into the Assigns fields, including the preset index taken from the
	 * spinner, and then persists them with Assigns.save. The order mirrors load().
	 */
	public void save() {
		Assigns.preset         = preset.getSelectedItemPosition();
		Assigns.preset_name    = preset_name.getText().toString();
		Assigns.soft_sensitive = soft_sensitive.isChecked();
		Assigns.sensitivity    = sensitivity.getProgress();
		Assigns.L1 = L1.getText().toString();
		Assigns.R1 = R1.getText().toString();
		Assigns.D1 = D1.getText().toString();
		Assigns.U1 = U1.getText().toString();
		Assigns.L2 = L2.getText().toString();
		Assigns.R2 = R2.getText().toString();
		Assigns.D2 = D2.getText().toString();
		Assigns.U2 = U2.getText().toString();
		Assigns.H1 = H1.getText().toString();
		Assigns.H2 = H2.getText().toString();
		Assigns.O  = O.getText().toString();
		Assigns.I  = I.getText().toString();
		Assigns.T0 = T0.getText().toString();
		Assigns.T1 = T1.getText().toString();
		Assigns.T2 = T2.getText().toString();
		Assigns.T3 = T3.getText().toString();
		Assigns.T4 = T4.getText().toString();
		Assigns.T5 = T5.getText().toString();
		Assigns.T6 = T6.getText().toString();
		Assigns.T7 = T7.getText().toString();
		Assigns.T8 = T8.getText().toString();
		Assigns.T9 = T9.getText().toString();
		Assigns.tL1 = tL1.getText().toString();
		Assigns.tR1 = tR1.getText().toString();
		Assigns.tD1 = tD1.getText().toString();
		Assigns.tU1 = tU1.getText().toString();
		Assigns.tL2 = tL2.getText().toString();
		Assigns.tR2 = tR2.getText().toString();
		Assigns.tD2 = tD2.getText().toString();
		Assigns.tU2 = tU2.getText().toString();
		Assigns.tH1 = tH1.getText().toString();
		Assigns.tH2 = tH2.getText().toString();
		Assigns.tO = tO.getText().toString();
		Assigns.tI = tI.getText().toString();
		Assigns.tT = tT.getText().toString();
		Assigns.save();
	}


	/**
	 * Static and posted to the UI thread, because the views may only be touched there. The command
	 * text for key goes into the focused field, and that triggers save() through
	 * textChangedListener.
	 */
	public static void assignKey(final byte[] key) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View cf = _activity.getCurrentFocus();
					if (cf != null) {
						EditText v = (EditText)cf;
						int id = v.getId();
						// The resource name is used only for the log line.
						String viewName = _activity.getResources().getResourceEntryName(id);
						Log.d("AssignKey:", viewName + ", " + Keyassign.getCommand(key));
						v.setText(Keyassign.getCommand(key));
						// A field marked IME_ACTION_NEXT passes focus to the view on its right. If
						// that view is a key field, its focus listener sends "KeySet" again, so
						// keys can be assigned one field after another. Other fields just drop
						// focus.
						if (v.getImeOptions() == EditorInfo.IME_ACTION_NEXT) {
	                        v.focusSearch(View.FOCUS_RIGHT).requestFocus();
	                    } else {
	                        v.clearFocus();
	                    }
					}
				} catch (ClassCastException ex) {}
			}
		});
	}
	/**
	 * Called when no key was assigned. Focus is dropped only if it still rests on _lastView, so a
	 * field the user has since moved to keeps its focus.
	 */
	public static void noAssignKey() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View cf = _activity.getCurrentFocus();
					if (cf == _lastView) {
						cf.clearFocus();
					}
				} catch (ClassCastException ex) {}
			}
		});
	}
	
    /**
     * Key fields. Each gets the touch, focus and text listeners in onStart.
     */
    private EditText L1; 
    private EditText R1; 
    private EditText D1; 
    private EditText U1; 
    private EditText L2; 
    private EditText R2; 
    private EditText D2; 
    private EditText U2; 
    private EditText H1; 
    private EditText H2; 
    private EditText O; 
    private EditText I; 
    private EditText T0; 
    private EditText T1; 
    private EditText T2; 
    private EditText T3; 
    private EditText T4; 
    private EditText T5; 
    private EditText T6; 
    private EditText T7; 
    private EditText T8; 
    private EditText T9; 

    /**
     * These fields get only textChangedListener, so they are typed by hand and never request a
     * key.
     */
    private EditText tL1; 
    private EditText tR1; 
    private EditText tD1; 
    private EditText tU1; 
    private EditText tL2; 
    private EditText tR2; 
    private EditText tD2; 
    private EditText tU2; 
    private EditText tH1; 
    private EditText tH2; 
    private EditText tO; 
    private EditText tI; 
    private EditText tT; 

    
	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.keyassign_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;

		_activity = getActivity();
		
		// Blank-area touches go to spaceTouchListener. The scrolling root takes the focus itself
		// instead of handing it on to a field.
		getView().setOnTouchListener(spaceTouchListener);
		((ViewGroup) getView()).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		
		preset = (Spinner)getActivity().findViewById(R.id.preset);
		// Selected before the listener is attached, so this call does not load a preset.
		preset.setSelection(0);
		preset.setOnItemSelectedListener(presetSelectedListener);
		
		preset_name = (EditText)getActivity().findViewById(R.id.preset_name);
		preset_name.addTextChangedListener(textChangedListener);
		
		soft_sensitive = (CheckBox)getActivity().findViewById(R.id.soft_sensitive);
		soft_sensitive.setOnCheckedChangeListener(checkedChangeListener);
		
		sensitivity = (SeekBar)getActivity().findViewById(R.id.sensitivity);
		sensitivity.setOnSeekBarChangeListener(seekBarChangeListener);

		L1 = (EditText)getActivity().findViewById(R.id.L1);
		R1 = (EditText)getActivity().findViewById(R.id.R1);
		D1 = (EditText)getActivity().findViewById(R.id.D1);
		U1 = (EditText)getActivity().findViewById(R.id.U1);
		L2 = (EditText)getActivity().findViewById(R.id.L2);
		R2 = (EditText)getActivity().findViewById(R.id.R2);
		D2 = (EditText)getActivity().findViewById(R.id.D2);
		U2 = (EditText)getActivity().findViewById(R.id.U2);
		H1 = (EditText)getActivity().findViewById(R.id.H1);
		H2 = (EditText)getActivity().findViewById(R.id.H2);
		O  = (EditText)getActivity().findViewById(R.id.O);
		I  = (EditText)getActivity().findViewById(R.id.I);
		T0 = (EditText)getActivity().findViewById(R.id.T0);
		T1 = (EditText)getActivity().findViewById(R.id.T1);
		T2 = (EditText)getActivity().findViewById(R.id.T2);
		T3 = (EditText)getActivity().findViewById(R.id.T3);
		T4 = (EditText)getActivity().findViewById(R.id.T4);
		T5 = (EditText)getActivity().findViewById(R.id.T5);
		T6 = (EditText)getActivity().findViewById(R.id.T6);
		T7 = (EditText)getActivity().findViewById(R.id.T7);
		T8 = (EditText)getActivity().findViewById(R.id.T8);
		T9 = (EditText)getActivity().findViewById(R.id.T9);

		L1.setOnTouchListener(keyTouchListener);
		R1.setOnTouchListener(keyTouchListener);
		D1.setOnTouchListener(keyTouchListener);
		U1.setOnTouchListener(keyTouchListener);
		L2.setOnTouchListener(keyTouchListener);
		R2.setOnTouchListener(keyTouchListener);
		D2.setOnTouchListener(keyTouchListener);
		U2.setOnTouchListener(keyTouchListener);
		H1.setOnTouchListener(keyTouchListener);
		H2.setOnTouchListener(keyTouchListener);
		O .setOnTouchListener(keyTouchListener);
		I .setOnTouchListener(keyTouchListener);
		T0.setOnTouchListener(keyTouchListener);
		T1.setOnTouchListener(keyTouchListener);
		T2.setOnTouchListener(keyTouchListener);
		T3.setOnTouchListener(keyTouchListener);
		T4.setOnTouchListener(keyTouchListener);
		T5.setOnTouchListener(keyTouchListener);
		T6.setOnTouchListener(keyTouchListener);
		T7.setOnTouchListener(keyTouchListener);
		T8.setOnTouchListener(keyTouchListener);
		T9.setOnTouchListener(keyTouchListener);

		L1.setOnFocusChangeListener(keyFocusChangeListener);
		R1.setOnFocusChangeListener(keyFocusChangeListener);
		D1.setOnFocusChangeListener(keyFocusChangeListener);
		U1.setOnFocusChangeListener(keyFocusChangeListener);
		L2.setOnFocusChangeListener(keyFocusChangeListener);
		R2.setOnFocusChangeListener(keyFocusChangeListener);
		D2.setOnFocusChangeListener(keyFocusChangeListener);
		U2.setOnFocusChangeListener(keyFocusChangeListener);
		H1.setOnFocusChangeListener(keyFocusChangeListener);
		H2.setOnFocusChangeListener(keyFocusChangeListener);
		O .setOnFocusChangeListener(keyFocusChangeListener);
		I .setOnFocusChangeListener(keyFocusChangeListener);
		T0.setOnFocusChangeListener(keyFocusChangeListener);
		T1.setOnFocusChangeListener(keyFocusChangeListener);
		T2.setOnFocusChangeListener(keyFocusChangeListener);
		T3.setOnFocusChangeListener(keyFocusChangeListener);
		T4.setOnFocusChangeListener(keyFocusChangeListener);
		T5.setOnFocusChangeListener(keyFocusChangeListener);
		T6.setOnFocusChangeListener(keyFocusChangeListener);
		T7.setOnFocusChangeListener(keyFocusChangeListener);
		T8.setOnFocusChangeListener(keyFocusChangeListener);
		T9.setOnFocusChangeListener(keyFocusChangeListener);

		L1.addTextChangedListener(textChangedListener);
		R1.addTextChangedListener(textChangedListener);
		D1.addTextChangedListener(textChangedListener);
		U1.addTextChangedListener(textChangedListener);
		L2.addTextChangedListener(textChangedListener);
		R2.addTextChangedListener(textChangedListener);
		D2.addTextChangedListener(textChangedListener);
		U2.addTextChangedListener(textChangedListener);
		H1.addTextChangedListener(textChangedListener);
		H2.addTextChangedListener(textChangedListener);
		O .addTextChangedListener(textChangedListener);
		I .addTextChangedListener(textChangedListener);
		T0.addTextChangedListener(textChangedListener);
		T1.addTextChangedListener(textChangedListener);
		T2.addTextChangedListener(textChangedListener);
		T3.addTextChangedListener(textChangedListener);
		T4.addTextChangedListener(textChangedListener);
		T5.addTextChangedListener(textChangedListener);
		T6.addTextChangedListener(textChangedListener);
		T7.addTextChangedListener(textChangedListener);
		T8.addTextChangedListener(textChangedListener);
		T9.addTextChangedListener(textChangedListener);

		tL1 = (EditText)getActivity().findViewById(R.id.tL1);
		tR1 = (EditText)getActivity().findViewById(R.id.tR1);
		tD1 = (EditText)getActivity().findViewById(R.id.tD1);
		tU1 = (EditText)getActivity().findViewById(R.id.tU1);
		tL2 = (EditText)getActivity().findViewById(R.id.tL2);
		tR2 = (EditText)getActivity().findViewById(R.id.tR2);
		tD2 = (EditText)getActivity().findViewById(R.id.tD2);
		tU2 = (EditText)getActivity().findViewById(R.id.tU2);
		tH1 = (EditText)getActivity().findViewById(R.id.tH1);
		tH2 = (EditText)getActivity().findViewById(R.id.tH2);
		tO  = (EditText)getActivity().findViewById(R.id.tO);
		tI  = (EditText)getActivity().findViewById(R.id.tI);
		tT  = (EditText)getActivity().findViewById(R.id.tT);

		tL1.addTextChangedListener(textChangedListener);
		tR1.addTextChangedListener(textChangedListener);
		tD1.addTextChangedListener(textChangedListener);
		tU1.addTextChangedListener(textChangedListener);
		tL2.addTextChangedListener(textChangedListener);
		tR2.addTextChangedListener(textChangedListener);
		tD2.addTextChangedListener(textChangedListener);
		tU2.addTextChangedListener(textChangedListener);
		tH1.addTextChangedListener(textChangedListener);
		tH2.addTextChangedListener(textChangedListener);
		tO .addTextChangedListener(textChangedListener);
		tI .addTextChangedListener(textChangedListener);
		tT .addTextChangedListener(textChangedListener);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refills every widget from Assigns each time the screen returns to the foreground.
		load();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cleared on stop, mirroring onStart.
		active = false;
	}

}
