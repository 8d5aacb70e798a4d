/*
 * Presents a remote-control panel whose buttons and sliders each send a configured command string
 * through Send.command. onStart looks up the views and wires the listeners, and onResume calls
 * load, which copies command strings and labels from Assigns, hides control groups that have no
 * labels, and asks for an IP address if none is stored. Five sliders act as spring-return levers:
 * the slider listener records which lever is held and its offset from center, and a 66 ms timer
 * started in the constructor adds that offset to volume, sending one direction command each time
 * the sum crosses plus or minus 500. The T slider and its two step buttons send one of ten T
 * commands per level.
 */
package jp.belnovik.volumecontroller;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivityFragment extends Fragment {

    private LinearLayout layoutX1;
    private TextView tL1, tR1;
    private SeekBar seekBarX1;
    /**
     * value is the held slider's signed offset from its midpoint, volume is the running sum the
     * timer adds value to on each tick, velocity mirrors seekBarT's level, and seekBarId is the
     * slider last touched, which picks the pair of commands the timer sends.
     */
    private int value = 0, volume = 0, velocity = 0, seekBarId;
    private LinearLayout layoutY1;
    private TextView tD1, tU1;
    private SeekBar seekBarY1;
    private LinearLayout layoutX2;
    private TextView tL2, tR2;
    private SeekBar seekBarX2;
    private LinearLayout layoutY2;
    private TextView tD2, tU2;
    private SeekBar seekBarY2;
    private LinearLayout layoutH;
    private Button buttonH1, buttonH2;
    private LinearLayout layoutS;
    private TextView tO, tI;
    private SeekBar seekBarS;
    private LinearLayout layoutT;
    private TextView tT;
    private SeekBar seekBarT;
    private Button buttonL1, buttonR1;
    private Button buttonD1, buttonU1;
    private Button buttonL2, buttonR2;
    private Button buttonD2, buttonU2;
    private Button buttonO, buttonI;
    private Button buttonT_L, buttonT_R;
    /**
     * Command strings copied from Assigns by load; the button listeners, the timer and the T
     * slider listener read them, so they stay null until load first runs.
     */
    private String L1, R1;
    private String D1, U1;
    private String L2, R2;
    private String D2, U2;
    private String H1, H2;
    private String O, I;
    /**
     * Indexed by seekBarT's progress: level 0 sends T0, and so on up to level 9, which sends T9.
     */
    private String T0, T1, T2, T3, T4, T5, T6, T7, T8, T9;
    private SharedPreferences sp;
    private EditText dialogEditText;
    /**
     * Attached to the fragment's root view in onStart: touching the background hides the soft
     * keyboard and moves focus to the touched view, and returning true consumes the touch.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            v.requestFocus();
            return true;
        }
    };
    /**
     * Maps each single-shot button to its command by view id and sends it once per click; an id
     * not listed here sends an empty command.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String command;
            switch (v.getId()) {
                case R.id.buttonL1:
                    command = L1;
                    break;
                case R.id.buttonR1:
                    command = R1;
                    break;
                case R.id.buttonD1:
                    command = D1;
                    break;
                case R.id.buttonU1:
                    command = U1;
                    break;
                case R.id.buttonL2:
                    command = L2;
                    break;
                case R.id.buttonR2:
                    command = R2;
                    break;
                case R.id.buttonD2:
                    command = D2;
                    break;
                case R.id.buttonU2:
                    command = U2;
                    break;
                case R.id.buttonO:
                    command = O;
                    break;
                case R.id.buttonI:
                    command = I;
                    break;
                default:
                    command = "";
                    break;
            }
            Send.command(command);
        }
    };
    private View.OnClickListener buttonTClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the current level first so the step starts from wherever the user last dragged
            // the slider.
            velocity = seekBarT.getProgress();
            // Steps seekBarT by one level per click within 0 to 9; the new progress reaches
            // seekBarTChangeListener, which sends the matching T command. At a limit, for example
            // level 0 with the left button, no inner case matches, so control falls through to the
            // final setProgress with the level unchanged.
            switch (v.getId()) {
                case R.id.buttonT_L:
                    switch (velocity) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            velocity--;
                            seekBarT.setProgress(velocity);
                            return;
                    }
                    break;
                case R.id.buttonT_R:
                    switch (velocity) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            velocity++;
                            seekBarT.setProgress(velocity);
                            return;
                    }
                    break;
            }
            seekBarT.setProgress(velocity);
        }
    };
    /**
     * Press-and-hold buttons: finger down sends "KeyDown " plus the key name and finger up sends
     * "KeyUp " plus it, so the key is reported down for as long as the button is pressed. Other
     * actions, such as moves, are ignored, and returning true keeps the button from also handling
     * clicks.
     */
    private View.OnTouchListener buttonHTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.buttonH1:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Send.command("KeyDown " + H1);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Send.command("KeyUp " + H1);
                    }
                    break;
                case R.id.buttonH2:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Send.command("KeyDown " + H2);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Send.command("KeyUp " + H2);
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Shared by the X1, Y1, X2, Y2 and S sliders; only one slider's offset is tracked at a time.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Offset from center, negative toward the low end. For example, with a max of 1000,
            // progress 750 gives value 250, so the timer adds 250 per tick and sends the positive
            // command every second tick.
            value = seekBar.getProgress() - (seekBar.getMax() / 2);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remembers which slider is held so the timer knows which pair of commands to send;
            // the id is kept after release.
            seekBarId = seekBar.getId();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Snaps the slider back to 500 on release. setProgress can fire onProgressChanged, so
            // value is zeroed after it and the timer stops adding any offset. volume is not reset
            // here, so a partial sum carries over to the next slider touched.
            seekBar.setProgress(500);
            value = 0;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarTChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String command;
            // Fires for user drags and for setProgress calls from the step buttons alike, so each
            // level change sends one command; a progress outside 0 to 9 sends an empty command.
            velocity = seekBar.getProgress();
            switch (velocity) {
                case 0:
                    command = T0;
                    break;
                case 1:
                    command = T1;
                    break;
                case 2:
                    command = T2;
                    break;
                case 3:
                    command = T3;
                    break;
                case 4:
                    command = T4;
                    break;
                case 5:
                    command = T5;
                    break;
                case 6:
                    command = T6;
                    break;
                case 7:
                    command = T7;
                    break;
                case 8:
                    command = T8;
                    break;
                case 9:
                    command = T9;
                    break;
                default:
                    command = "";
                    break;
            }
            Send.command(command);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Called from onResume, so every return to the fragment re-reads the assignments and reapplies
     * labels and visibility; it needs the views and sp that onStart sets up.
     */
    public void load() {
        Assigns.load();
        L1 = Assigns.L1;
        R1 = Assigns.R1;
        D1 = Assigns.D1;
        U1 = Assigns.U1;
        L2 = Assigns.L2;
        R2 = Assigns.R2;
        D2 = Assigns.D2;
        U2 = Assigns.U2;
        H1 = Assigns.H1;
        H2 = Assigns.H2;
        O = Assigns.O;
        I = Assigns.I;
        T0 = Assigns.T0;
        T1 = Assigns.T1;
        T2 = Assigns.T2;
        T3 = Assigns.T3;
        T4 = Assigns.T4;
        T5 = Assigns.T5;
        T6 = Assigns.T6;
        T7 = Assigns.T7;
        T8 = Assigns.T8;
        T9 = Assigns.T9;
        tL1.setText(Assigns.tL1);
        tR1.setText(Assigns.tR1);
        tL2.setText(Assigns.tL2);
        tR2.setText(Assigns.tR2);
        tD1.setText(Assigns.tD1);
        tU1.setText(Assigns.tU1);
        tD2.setText(Assigns.tD2);
        tU2.setText(Assigns.tU2);
        buttonH1.setText(Assigns.tH1);
        buttonH2.setText(Assigns.tH2);
        tO.setText(Assigns.tO);
        tI.setText(Assigns.tI);
        tT.setText(Assigns.tT);
        // Visibility is recomputed only when these labels are all non-null. A group is hidden when
        // all of its labels are empty; for example, blank tL1 and tR1 hide the whole X1 row,
        // buttons and slider included.
        if (Assigns.tL1 != null && Assigns.tR1 != null && Assigns.tD1 != null && Assigns.tU1 != null && Assigns.tL2 != null && Assigns.tR2 != null && Assigns.tD2 != null && Assigns.tU2 != null && Assigns.tO != null && Assigns.tI != null && Assigns.tT != null) {
            if (Assigns.tL1.isEmpty() && Assigns.tR1.isEmpty()) {
                layoutX1.setVisibility(View.GONE);
            } else {
                layoutX1.setVisibility(View.VISIBLE);
            }
            if (Assigns.tD1.isEmpty() && Assigns.tU1.isEmpty()) {
                layoutY1.setVisibility(View.GONE);
            } else {
                layoutY1.setVisibility(View.VISIBLE);
            }
            if (Assigns.tL2.isEmpty() && Assigns.tR2.isEmpty()) {
                layoutX2.setVisibility(View.GONE);
            } else {
                layoutX2.setVisibility(View.VISIBLE);
            }
            if (Assigns.tD2.isEmpty() && Assigns.tU2.isEmpty()) {
                layoutY2.setVisibility(View.GONE);
            } else {
                layoutY2.setVisibility(View.VISIBLE);
            }
            // The H row hides only when both labels are empty; otherwise each button is shown or
            // hidden by its own label.
            if (Assigns.tH1.isEmpty() && Assigns.tH2.isEmpty()) {
                layoutH.setVisibility(View.GONE);
            } else {
                layoutH.setVisibility(View.VISIBLE);
                if (Assigns.tH1.isEmpty()) {
                    buttonH1.setVisibility(View.GONE);
                } else {
                    buttonH1.setVisibility(View.VISIBLE);
                }
                if (Assigns.tH2.isEmpty()) {
                    buttonH2.setVisibility(View.GONE);
                } else {
                    buttonH2.setVisibility(View.VISIBLE);
                }
            }
            if (Assigns.tO.isEmpty() && Assigns.tI.isEmpty()) {
                layoutS.setVisibility(View.GONE);
            } else {
                layoutS.setVisibility(View.VISIBLE);
            }
            if (Assigns.tT.isEmpty()) {
                layoutT.setVisibility(View.GONE);
            } else {
                layoutT.setVisibility(View.VISIBLE);
            }
        }
        // Cancel stores nothing, so until an address has been saved the prompt reappears on every
        // resume.
        if (!sp.contains("ipaddress")) {
            showEditTextDialog();
        }
    }

    /**
     * Prompts for the address in an editable field filled with the default value, with the cursor
     * placed at its end so the user can edit the tail directly.
     */
    private void showEditTextDialog() {
        String default_ip = getString(R.string.default_ipaddress);
        dialogEditText = new EditText(getActivity());
        dialogEditText.setText(default_ip);
        dialogEditText.setSelection(default_ip.length());
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(getString(R.string.ipaddress));
        ad.setView(dialogEditText);
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK hands the typed text to Send and stores it under ipaddress. apply writes in
                // the background, and the stored key is what stops load from prompting again.
                String ip = dialogEditText.getText().toString();
                Send.setIpAddress(ip);
                SharedPreferences.Editor e = sp.edit();
                e.putString("ipaddress", ip);
                e.apply();
            }
        });
        ad.show();
    }

    /**
     * Field initializers run before the constructor body, so the timer's first tick already has a
     * handler to post to. A Handler made with no arguments is bound to the looper of the thread
     * that builds the fragment.
     */
    private Handler handler = new Handler();
    private Timer timer;

    public MainActivityFragment() {
        // Ticks every 66 ms on a non-daemon timer thread from the moment the fragment is built,
        // before any view exists, until onDestroy cancels it. Each tick only posts work, so the
        // step logic runs on the handler's thread.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // One tick adds the current offset, then takes at most one 500 step. For
                        // example, value -300 gives volume -300, then -600, which sends L1 for
                        // seekBarX1 and leaves -100. Because only one step is taken per tick, at
                        // most one command goes out every 66 ms, and any excess stays in volume
                        // for later ticks.
                        volume += value;
                        if (volume <= -500) {
                            volume += 500;
                            String command;
                            // seekBarId picks the negative-direction command of the slider last
                            // touched; any other id sends an empty command.
                            switch (seekBarId) {
                                case R.id.seekBarX1:
                                    command = L1;
                                    break;
                                case R.id.seekBarY1:
                                    command = D1;
                                    break;
                                case R.id.seekBarX2:
                                    command = L2;
                                    break;
                                case R.id.seekBarY2:
                                    command = D2;
                                    break;
                                case R.id.seekBarS:
                                    command = O;
                                    break;
                                default:
                                    command = "";
                                    break;
                            }
                            Send.command(command);
                        } else if (volume >= 500) {
                            volume -= 500;
                            String command;
                            switch (seekBarId) {
                                case R.id.seekBarX1:
                                    command = R1;
                                    break;
                                case R.id.seekBarY1:
                                    command = U1;
                                    break;
                                case R.id.seekBarX2:
                                    command = R2;
                                    break;
                                case R.id.seekBarY2:
                                    command = U2;
                                    break;
                                case R.id.seekBarS:
                                    command = I;
                                    break;
                                default:
                                    command = "";
                                    break;
                            }
                            Send.command(command);
                        }
                    }
                });
            }
        }, 0, 66);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onStart() {
        // Assigns is set up here, before load in onResume reads it.
        super.onStart();
        Assigns.init(getActivity());
        // Views are found through the activity rather than the fragment's own view, so the
        // fragment's layout must already be attached when onStart runs.
        getView().setOnTouchListener(touchListener);
        layoutX1 = (LinearLayout) getActivity().findViewById(R.id.layoutX1);
        seekBarX1 = (SeekBar) getActivity().findViewById(R.id.seekBarX1);
        // The five lever sliders share one listener, which distinguishes them only by the id
        // recorded on touch.
        seekBarX1.setOnSeekBarChangeListener(seekBarChangeListener);
        tL1 = (TextView) getActivity().findViewById(R.id.tL1);
        tR1 = (TextView) getActivity().findViewById(R.id.tR1);
        buttonL1 = (Button) getActivity().findViewById(R.id.buttonL1);
        buttonL1.setOnClickListener(buttonClickListener);
        buttonR1 = (Button) getActivity().findViewById(R.id.buttonR1);
        buttonR1.setOnClickListener(buttonClickListener);
        layoutY1 = (LinearLayout) getActivity().findViewById(R.id.layoutY1);
        seekBarY1 = (SeekBar) getActivity().findViewById(R.id.seekBarY1);
        seekBarY1.setOnSeekBarChangeListener(seekBarChangeListener);
        tD1 = (TextView) getActivity().findViewById(R.id.tD1);
        tU1 = (TextView) getActivity().findViewById(R.id.tU1);
        buttonD1 = (Button) getActivity().findViewById(R.id.buttonD1);
        buttonD1.setOnClickListener(buttonClickListener);
        buttonU1 = (Button) getActivity().findViewById(R.id.buttonU1);
        buttonU1.setOnClickListener(buttonClickListener);
        layoutX2 = (LinearLayout) getActivity().findViewById(R.id.layoutX2);
        seekBarX2 = (SeekBar) getActivity().findViewById(R.id.seekBarX2);
        seekBarX2.setOnSeekBarChangeListener(seekBarChangeListener);
        tL2 = (TextView) getActivity().findViewById(R.id.tL2);
        tR2 = (TextView) getActivity().findViewById(R.id.tR2);
        buttonL2 = (Button) getActivity().findViewById(R.id.buttonL2);
        buttonL2.setOnClickListener(buttonClickListener);
        buttonR2 = (Button) getActivity().findViewById(R.id.buttonR2);
        buttonR2.setOnClickListener(buttonClickListener);
        layoutY2 = (LinearLayout) getActivity().findViewById(R.id.layoutY2);
        seekBarY2 = (SeekBar) getActivity().findViewById(R.id.seekBarY2);
        seekBarY2.setOnSeekBarChangeListener(seekBarChangeListener);
        tD2 = (TextView) getActivity().findViewById(R.id.tD2);
        tU2 = (TextView) getActivity().findViewById(R.id.tU2);
        buttonD2 = (Button) getActivity().findViewById(R.id.buttonD2);
        buttonD2.setOnClickListener(buttonClickListener);
        buttonU2 = (Button) getActivity().findViewById(R.id.buttonU2);
        buttonU2.setOnClickListener(buttonClickListener);
        layoutH = (LinearLayout) getActivity().findViewById(R.id.layoutH);
        buttonH1 = (Button) getActivity().findViewById(R.id.buttonH1);
        // The H buttons get touch listeners instead of click listeners, so they can send separate
        // down and up commands.
        buttonH1.setOnTouchListener(buttonHTouchListener);
        buttonH2 = (Button) getActivity().findViewById(R.id.buttonH2);
        buttonH2.setOnTouchListener(buttonHTouchListener);
        layoutS = (LinearLayout) getActivity().findViewById(R.id.layoutS);
        seekBarS = (SeekBar) getActivity().findViewById(R.id.seekBarS);
        seekBarS.setOnSeekBarChangeListener(seekBarChangeListener);
        tO = (TextView) getActivity().findViewById(R.id.tO);
        tI = (TextView) getActivity().findViewById(R.id.tI);
        buttonO = (Button) getActivity().findViewById(R.id.buttonO);
        buttonO.setOnClickListener(buttonClickListener);
        buttonI = (Button) getActivity().findViewById(R.id.buttonI);
        buttonI.setOnClickListener(buttonClickListener);
        layoutT = (LinearLayout) getActivity().findViewById(R.id.layoutT);
        seekBarT = (SeekBar) getActivity().findViewById(R.id.seekBarT);
        // seekBarT has its own listener that sends a command on every change, unlike the lever
        // sliders, which only feed the timer.
        seekBarT.setOnSeekBarChangeListener(seekBarTChangeListener);
        tT = (TextView) getActivity().findViewById(R.id.tT);
        buttonT_L = (Button) getActivity().findViewById(R.id.buttonT_L);
        buttonT_L.setOnClickListener(buttonTClickListener);
        buttonT_R = (Button) getActivity().findViewById(R.id.buttonT_R);
        buttonT_R.setOnClickListener(buttonTClickListener);
        // sp is set last in onStart and first used by load in onResume, which the lifecycle runs
        // afterwards.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onDestroy() {
        // Stops the non-daemon timer thread; without this it would keep posting ticks after the
        // fragment is gone.
        timer.cancel();
        super.onDestroy();
    }

}
