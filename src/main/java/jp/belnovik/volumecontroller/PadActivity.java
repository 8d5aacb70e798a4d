/*
 * Turns touches on a full-screen pad into text commands passed to Send.command, using command
 * strings copied from Assigns. onResume runs load() and then update(): load copies the clamped
 * sensitivity and the commands and asks for an address if none is stored, and update derives the
 * swipe step adjust from the screen size. onTouchEvent first feeds each event to a
 * GestureDetector, whose single taps pick one of ten commands by height band. It then tracks one-
 * and two-finger movement: after a short press it locks onto a horizontal swipe, vertical swipe,
 * pinch or still hold, sends a first command, and repeats it each time the accumulated movement
 * passes adjust. Static positions, counts and flags carry this state between events; onCreate
 * resets them all and ACTION_DOWN resets part of them.
 */
package jp.belnovik.volumecontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PadActivity extends AppCompatActivity {

    /**
     * Pixel threshold used several ways: a single-event jump of twice this (16 px) starts a swipe,
     * pinch accumulation must pass it, a hold needs both swipe accumulators under it, and a pinch
     * needs the midpoint to drift under twice it.
     */
    private static final int DEAD_ZONE = 8;

    /**
     * Clamped to 1..100 in load; update divides twice the shorter screen side by it, so a higher
     * value gives a smaller step.
     */
    private int sensitivity;
    /**
     * When true, each movement delta is scaled by how far the gesture has gone from its start, so
     * motion near the starting point adds little or nothing after int truncation.
     */
    private boolean soft_sensitive;
    private SharedPreferences sp;
    private View view;
    private LinearLayout layout;
    private EditText dialogEditText;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Product of pinch scale factors; in this class it is only logged.
     */
    private float scale;

    public static Point disp_size;
    public static float disp_scale;
    /**
     * Accumulated movement in pixels needed for each repeated command once a direction is locked.
     */
    public static float adjust;
    /**
     * volume_* accumulate movement since the last command sent; *_s are finger spans in pixels,
     * where 0 means no span has been measured.
     */
    private int volume_x,volume_y,volume_s,prev_s,last_s,start_s;
    /**
     * start is the first pointer at touch-down, prev/last the first pointer at the previous and
     * current move, last2 the second pointer, and lastM/prevM the two-finger midpoint (the first
     * pointer alone with one finger).
     */
    public static PointF start,prev,last, last2,lastM, prevM;
    /**
     * pushtime is milliseconds since touch-down; nothing is classified before pushtime_adjust, and
     * a still hold needs pushtime_h_adjust.
     */
    public static long pushtime, pushtime_adjust, pushtime_h_adjust;
    /**
     * Lock flags: while any is set no new gesture is chosen; x, y and s are cleared on the next
     * touch-down, h only on up or cancel after its KeyUp is sent.
     */
    public static boolean move_x,move_y,move_h,move_s;
    public static int tap_count, move_count, prev_move_count, const_move_count;
    /**
     * Pointer count when the hold began; above 1 selects H2 for both KeyDown and the matching
     * KeyUp, and 0 (a hold started from onLongPress) selects H1.
     */
    public static int h_count;

    private String L1,R1,D1,U1,L2,R2,D2,U2,H1,H2,O,I,T0,T1,T2,T3,T4,T5,T6,T7,T8,T9;
    public static String tL1,tR1,tD1,tU1,tL2,tR2,tD2,tU2,tH1,tH2,tO,tI,tT;

    /**
     * Refreshes all settings from Assigns on every resume, so values edited in the Settings or
     * key-assign screens take effect when the user comes back.
     */
    private void load() {
        Log.d("PadActivity","load");
        Assigns.load();
        // Re-reads the preset with the address and the OS, so that changes made in Settings apply.
        Assigns.load(Assigns.preset);
        sensitivity = Assigns.sensitivity;
        // Keeps the divisor used in update between 1 and 100, e.g. a stored 0 becomes 1 and 150
        // becomes 100.
        if (sensitivity<1) {
            sensitivity=1;
        } else if (sensitivity>100) {
            sensitivity=100;
        }
        soft_sensitive = Assigns.soft_sensitive;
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
        tL1 = Assigns.tL1;
        tR1 = Assigns.tR1;
        tD1 = Assigns.tD1;
        tU1 = Assigns.tU1;
        tL2 = Assigns.tL2;
        tR2 = Assigns.tR2;
        tD2 = Assigns.tD2;
        tU2 = Assigns.tU2;
        tH1 = Assigns.tH1;
        tH2 = Assigns.tH2;
        tO = Assigns.tO;
        tI = Assigns.tI;
        tT = Assigns.tT;

        // Cancelling the dialog stores nothing, so the prompt appears again on the next resume
        // until an address is saved.
        if (!sp.contains("ipaddress")) {
            showEditTextDialog();
        }
    }

    /**
     * 入力用EditTextを含むダイアログ
     */
    private void showEditTextDialog() {
        // Pre-fills the default address with the cursor placed at its end so it can be edited in
        // place.
        String default_ip = getString(R.string.default_ipaddress);
        dialogEditText = new EditText(this);
        dialogEditText.setText(default_ip);
        dialogEditText.setSelection(default_ip.length());

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.ipaddress));
        ad.setView(dialogEditText);
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
            }
        });
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Applies the typed text to Send at once and also saves it, so load finds the key
                // from now on.
                String ip = dialogEditText.getText().toString();
                Send.setIpAddress(ip);
                SharedPreferences.Editor e = sp.edit();
                e.putString("ipaddress", ip);
                e.apply();
            }

        });
        ad.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigns must be ready before onResume calls load, which reads its fields.
        Assigns.init(this);

        //画面常時点灯を有効化
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        layout=new LinearLayout(this);
        layout.setBackgroundColor(Color.DKGRAY);
        //全画面＆常に出す
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layout.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }

        view = new PadActivityView(this);
        layout.addView(view);
        setContentView(layout);


        // This must be set before load(), which reads it. onResume runs load() and update(), so a
        // first start with no address stored prompts once.
        sp = PreferenceManager.getDefaultSharedPreferences(this);


        // Receives every touch event before the manual tracking in onTouchEvent; only long press
        // and single tap cause commands here.
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d("GestureEvent", "onDown:");
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d("GestureEvent", "onFling:");

                return true;
            }

            // 以下、実装しない場合でも必須のメソッド
            @Override
            public void onLongPress(MotionEvent e) {
                // Starts a one-finger hold unless one is already held; h_count stays 0 here, so
                // the release on ACTION_UP sends KeyUp for H1.
                if (!move_h) {
                    move_h = true;
                    Send.command("KeyDown "+ H1);
                }
                Log.d("GestureEvent", "onLongPress:");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.d("GestureEvent", "onScroll:");
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d("GestureEvent", "onShowPress:");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Splits the height into ten bands, 14% for the top band and 9% for each band
                // below it; e.g. on a 1920 px tall display a tap at y=1000 falls between 960 and
                // 1132.8 and sends T4.
                if      (e.getY()<0.14*disp_size.y)  Send.command(T9);
                else if (e.getY()<0.23*disp_size.y)  Send.command(T8);
                else if (e.getY()<0.32*disp_size.y)  Send.command(T7);
                else if (e.getY()<0.41*disp_size.y)  Send.command(T6);
                else if (e.getY()<0.50*disp_size.y)  Send.command(T5);
                else if (e.getY()<0.59*disp_size.y)  Send.command(T4);
                else if (e.getY()<0.68*disp_size.y)  Send.command(T3);
                else if (e.getY()<0.77*disp_size.y)  Send.command(T2);
                else if (e.getY()<0.86*disp_size.y)  Send.command(T1);
                else                                 Send.command(T0);
                Log.d("GestureEvent", "onSingleTapUp:");
                return true;
            }
        });


        scale = 1.0f;
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                Log.d("ScaleGestureEvent", "onScale:" + scale);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d("ScaleGestureEvent", "onScaleBegin:" + scale);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d("ScaleGestureEvent", "onScaleEnd:" +scale);
            }

        });


        // Resets the shared static state, since static fields keep their values from any earlier
        // instance.
        disp_size=new Point();
        disp_scale=1.0f;
        adjust=0.0f;
        start = new PointF();
        prev = new PointF();
        last = new PointF();
        last2 = new PointF();
        lastM = new PointF();
        prevM = new PointF();

        prev_s=last_s=start_s=0;
        pushtime = 0;
        // Classification waits a quarter of the platform long-press timeout, e.g. 100 ms for a 400
        // ms timeout, while a still hold needs the full timeout.
        pushtime_adjust = ViewConfiguration.getLongPressTimeout()/4;
        pushtime_h_adjust = ViewConfiguration.getLongPressTimeout();
        move_x=move_y=move_h=move_s=false;
        tap_count= move_count= prev_move_count= const_move_count=0;
        volume_x=volume_y=volume_s=0;
        h_count=0;
        view.invalidate();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pad, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens a separate screen; on returning, onResume reloads the settings.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent (this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_keyassign) {
            startActivity(new Intent (this, KeyassignActivity.class));
            return true;
        } else if (id == R.id.action_main) {
            startActivity(new Intent (this, MainActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // load must run first because update divides by the sensitivity that load sets.
        load();
        update();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation swaps width and height, so the shorter side and the step are computed again.
        update();
    }

    public void update(){
        // Integer arithmetic: e.g. 1080x1920 with sensitivity 10 gives 1080*2/10 = 216 px per
        // repeated command.
        getWindowManager().getDefaultDisplay().getSize(disp_size);
        if (disp_size.x>disp_size.y) {
            adjust = disp_size.y*2/sensitivity;
        } else {
            adjust = disp_size.x*2/sensitivity;
        }
        disp_scale=getResources().getDisplayMetrics().density;
    }


    @Override
    public boolean onTouchEvent(MotionEvent e){

        // Passed on before the switch below, so taps and long presses are detected whatever the
        // manual tracking does.
        gestureDetector.onTouchEvent(e);

        // Recomputed on every event, so the time gates below measure the time since the first
        // finger went down.
        pushtime = e.getEventTime() - e.getDownTime();



        switch(e.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    layout.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    );
                }
                // A new touch clears the swipe and pinch locks and accumulators but not move_h,
                // which only the release path clears.
                tap_count =e.getPointerCount();
                move_x=false;
                move_y=false;
                move_s=false;
                volume_x = volume_y =volume_s=0;

                // prev starts at the touch point so the first move's delta is measured from here.
                prev.x= e.getX(0);
                prev.y= e.getY(0);
                start.x=e.getX(0);
                start.y=e.getY(0);
                start_s=0;
                Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_DOWN");
                break;

            case MotionEvent.ACTION_MOVE:
                move_count = e.getPointerCount();
                last.x= e.getX(0);
                last.y= e.getY(0);
                lastM.x=last.x;
                lastM.y=last.y;

                // start_s is taken once per touch, at the first move that has two fingers, as the
                // base for soft pinch scaling.
                if (move_count>1) {
                    if (start_s==0) {
                        start_s = (int) Math.sqrt(Math.pow(e.getX(1)-e.getX(0),2)+Math.pow(e.getY(1)-e.getY(0),2));
                    }
                    last_s = (int) Math.sqrt(Math.pow(e.getX(1)-e.getX(0),2)+Math.pow(e.getY(1)-e.getY(0),2));
                    last2.x = e.getX(1);
                    last2.y = e.getY(1);
                    lastM.x = (last.x + last2.x)/2;
                    lastM.y = (last.y + last2.y)/2;
                }

                // When a finger is added, the midpoint jumps from one finger to the middle of two;
                // copying it here makes the drift check below see no movement for this event.
                if ((move_count>1) && (move_count>prev_move_count)) {
                    prevM.x = lastM.x;
                    prevM.y = lastM.y;
                }

                // When a finger lifts, the spans are cleared and nothing is accumulated for this
                // event, so the change in pointers is not read as movement.
                if (move_count<prev_move_count) {
                    last_s=0;
                    prev_s=0;
                    Log.d("TouchEvent", e.getPointerCount() + "getAction() ACTION_MOVE");
                } else {
                    if (move_count>1) {
                        // prev_s is 0 until one two-finger event has been seen; a span increase of
                        // adjust*2 or more in one event is ignored.
                        if ((prev_s>0) && ((last_s-prev_s)<(adjust*2))) {
                            if (soft_sensitive) {
                                // Scales by how far the span has moved from start_s relative to
                                // adjust*sensitivity (about twice the shorter side); e.g. with
                                // 216*10 = 2160, a span 540 px from its start gives a factor of 1.
                                volume_s = volume_s + (int) ((last_s-prev_s)*(Math.abs(last_s-start_s)*4.0/(adjust*sensitivity)));
                            } else {
                                volume_s = volume_s + (last_s - prev_s);
                            }
                        }
                    }

                    if (soft_sensitive) {
                        // e.g. on a 1080 px wide display, 540 px from the start a 20 px step adds
                        // 20*(540*2/1080) = 20, while near the start it adds about 0.
                        volume_x = volume_x + (int) ((last.x - prev.x)*(Math.abs(last.x - start.x)*2.0/disp_size.x));
                        volume_y = volume_y + (int) ((last.y - prev.y)*(Math.abs(last.y - start.y)*2.0/disp_size.y));
                    } else {
                        volume_x = volume_x + (int) (last.x - prev.x);
                        volume_y = volume_y + (int) (last.y - prev.y);
                    }
                    Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_MOVE X:" + (int) (last.x - prev.x) + " Y:" + (int) (last.y - prev.y) + " XVol:" + volume_x+ " YVol:" + volume_y);
                }

                // Runs only while nothing is locked and after the short press delay, and picks at
                // most one new gesture from pinch, swipe or hold.
                if (!move_x && !move_y && !move_s && !move_h && ((pushtime > pushtime_adjust))) {
                    // A pinch needs accumulated span change above 8 px while the midpoint moved
                    // under 16 px since the last event, which tells it apart from a two-finger
                    // drag.
                    if ((Math.abs(volume_s)>DEAD_ZONE) && (Math.sqrt(Math.pow(lastM.x-prevM.x,2)+Math.pow(lastM.y-prevM.y,2))<DEAD_ZONE*2)) {
                        move_s = true;
                        if (move_count>1) {
                            if (volume_s < 0) {
                                volume_s = 0;
                                Send.command(O);
                            } else if (volume_s > 0) {
                                volume_s = 0;
                                Send.command(I);
                            }
                            Log.d("Move ","S:"+volume_s);
                        }
                    }
                    if (!move_s) {
                        // The step in this one event must be over 16 px and more than twice the
                        // vertical step; the command's direction comes from the sign of the
                        // accumulated volume_x, and if that is 0 the lock is set without a
                        // command.
                        if ((Math.abs(last.x-prev.x)>Math.abs(last.y-prev.y)*2) && (Math.abs(last.x-prev.x)>DEAD_ZONE*2)) {
                            move_x = true;
                            // Records the finger count at lock time, so later repeats keep using
                            // the 1 or 2 commands even if fingers change.
                            const_move_count=e.getPointerCount();
                            if (volume_x < 0) {
                                volume_x=0;
                                if (const_move_count>1) {
                                    Send.command(L2);
                                } else {
                                    Send.command(L1);
                                }
                            } else if (volume_x > 0) {
                                volume_x=0;
                                if (const_move_count>1) {
                                    Send.command(R2);
                                } else {
                                    Send.command(R1);
                                }
                            }
                            Log.d("Move ","X:"+volume_x);
                        }

                        // Same test for the vertical axis; negative y is upward on screen, so U is
                        // sent for a negative total and D for a positive one.
                        if ((Math.abs(last.y-prev.y)>Math.abs(last.x-prev.x)*2) && (Math.abs(last.y-prev.y)>DEAD_ZONE*2)) {
                            move_y = true;
                            const_move_count=e.getPointerCount();
                            if (volume_y < 0) {
                                volume_y=0;
                                if (const_move_count>1) {
                                    Send.command(U2);
                                } else {
                                    Send.command(U1);
                                }
                            } else if (volume_y > 0) {
                                volume_y=0;
                                if (const_move_count>1) {
                                    Send.command(D2);
                                } else {
                                    Send.command(D1);
                                }
                            }
                            Log.d("Move ","Y:"+volume_y);
                        }
                    }

                    // A hold needs the full long-press time with both swipe accumulators still
                    // under 8 px.
                    if (!move_h && (pushtime > pushtime_h_adjust) && (Math.abs(volume_x) < DEAD_ZONE) && (Math.abs(volume_y) < DEAD_ZONE)) {
                        move_h = true;
                        h_count=move_count;
                        if (h_count>1) {
                            Send.command("KeyDown " + H2);
                        } else {
                            Send.command("KeyDown "+ H1);
                        }
                    }
                }
                // After a lock, each time the accumulated movement passes adjust in either
                // direction, the same command is sent again and the accumulator restarts at 0.
                if (move_s && (move_count>1)) {
                    if (volume_s < -adjust) {
                        volume_s=0;
                        Send.command(O);
                    } else if (volume_s > adjust) {
                        volume_s=0;
                        Send.command(I);
                    }
                    Log.d("Move ","S:"+volume_s);
                }
                if (move_x) {
                    if (volume_x < -adjust) {
                        volume_x=0;
                        if (const_move_count>1) {
                            Send.command(L2);
                        } else {
                            Send.command(L1);
                        }
                    } else if (volume_x > adjust) {
                        volume_x=0;
                        if (const_move_count>1) {
                            Send.command(R2);
                        } else {
                            Send.command(R1);
                        }
                    }
                    Log.d("Move ","X:"+volume_x);
                }

                if (move_y) {
                    if (volume_y < -adjust) {
                        volume_y=0;
                        if (const_move_count>1) {
                            Send.command(U2);
                        } else {
                            Send.command(U1);
                        }
                    } else if (volume_y > adjust) {
                        volume_y=0;
                        if (const_move_count>1) {
                            Send.command(D2);
                        } else {
                            Send.command(D1);
                        }
                    }
                    Log.d("Move ","Y:"+volume_y);
                }


                // Current values become the previous ones for the next move event, so each delta
                // covers exactly one event.
                prev_s= last_s;
                prev.x= last.x;
                prev.y= last.y;
                prevM.x = lastM.x;
                prevM.y = lastM.y;
                prev_move_count=move_count;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_POINTER_DOWN");
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_POINTER_UP");
                break;


            case MotionEvent.ACTION_CANCEL:
                Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_CANCEL");
                // A cancelled touch ends as ACTION_UP does, so a held key is released.
            case MotionEvent.ACTION_UP:
                // Counts return to 0 so the next touch starts without a leftover pointer count.
                tap_count =0;
                move_count=0;
                const_move_count=0;

                // The KeyUp uses the same key as the KeyDown, chosen by the h_count saved when the
                // hold started.
                if (move_h) {
                    move_h = false;
                    if (h_count>1) {
                        Send.command("KeyUp "+ H2);
                    } else {
                        Send.command("KeyUp "+ H1);
                    }
                    h_count = 0;
                }
                Log.d("TouchEvent", e.getPointerCount() + " getAction() ACTION_UP");
                break;
        }
        view.invalidate();

        return true;
    }



}
