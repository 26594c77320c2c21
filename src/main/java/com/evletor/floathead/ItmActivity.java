/*
 * Shows the settings page for the mode chosen by a long press in CtrActivity and lets the user
 * pick one of four items. onCreate reads MODE_TYPE from the PREF_DATA preferences and turns it
 * into a title through mode_names. An item tap writes MODE_TYPE and DEVICE (1 to 4) back to
 * PREF_DATA and opens websetview, while backMode returns to CtrActivity and date_set opens
 * AudioSetActivity. Between onResume and onPause, RECV holds ITM_RECV and an ItmReceiver is
 * registered, and it finishes the screen on a DISMISS command; onPause sets RECV to EMP and
 * unregisters the receiver.
 */
package com.evletor.floathead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fw.magicmirror.R;
import com.evletor.floathead.tool.AppTool;

import org.json.JSONObject;

public class ItmActivity extends AppCompatActivity implements View.OnClickListener,GestureDetector.OnGestureListener,View.OnLongClickListener{
    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;

    private LinearLayout linear_root;

    private TextView mode_title;

    /**
     * Static, so it is shared by every instance; it is set in onCreate and written back to
     * PREF_DATA on each item tap.
     */
    private static String MODE_TYPE;
    /**
     * Indexed by MODE_TYPE minus one, so the eight names match the stored values 1 to 8 in the
     * order of CtrActivity's buttons.
     */
    private String[] mode_names = {"外出","運動","咖啡","閱讀","居家","ＳＰＡ","宴客","娛樂"};

    private FrameLayout itm01Btn;
    private FrameLayout itm02Btn;
    private FrameLayout itm03Btn;
    private FrameLayout itm04Btn;

    public static final String ITM_RECV = "ITM_RECV";
    private BroadcastReceiver itmReceiver;

    private ImageView date_set;
    private Button backMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏-隐藏通知栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });

        setContentView(R.layout.itm_view);
        this.linear_root = findViewById(R.id.linear_root);
        AppTool.addActivity(this);

        this.itm01Btn = findViewById(R.id.itm01Btn);
        this.itm02Btn = findViewById(R.id.itm02Btn);
        this.itm03Btn = findViewById(R.id.itm03Btn);
        this.itm04Btn = findViewById(R.id.itm04Btn);

        this.date_set = findViewById(R.id.date_set);
        this.backMode = findViewById(R.id.backMode);



        // MODE_TYPE must already hold a value from "1" to "8". If it is unset, restorePrefs
        // returns null and Integer.parseInt throws NumberFormatException. A number outside 1 to 8
        // makes the array lookup below throw.
        MODE_TYPE = restorePrefs("MODE_TYPE");
        this.mode_title = findViewById(R.id.mode_title);

        int MODE_TYPE_int = Integer.parseInt(MODE_TYPE);
        // For example, MODE_TYPE "3" gives mode_names[2], so the title reads "咖啡-設定頁".
        String mode_title_str = mode_names[MODE_TYPE_int - 1] + "-設定頁";
        this.mode_title.setText(mode_title_str);


        this.backMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setIntent = new Intent(ItmActivity.this, CtrActivity.class);
                setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(setIntent);
            }
        });


        this.date_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setIntent = new Intent(ItmActivity.this, AudioSetActivity.class);
                setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(setIntent);

            }
        });


        // The four item buttons share this activity's onClick, which tells them apart by view id.
        itm01Btn.setOnClickListener(this);
        itm02Btn.setOnClickListener(this);
        itm03Btn.setOnClickListener(this);
        itm04Btn.setOnClickListener(this);


    }


    @Override
    protected void onResume() {
        super.onResume();


        // Through commit, RECV holds ITM_RECV for as long as this screen is in the foreground.
        storePrefs("RECV", ITM_RECV);
        // An item tapped before this screen was left can be tapped again.
        itm01Btn.setEnabled(true);
        itm02Btn.setEnabled(true);
        itm03Btn.setEnabled(true);
        itm04Btn.setEnabled(true);



        IntentFilter intentFilter = new IntentFilter(ITM_RECV);
        // Registration here is paired with the unregister in onPause, so DISMISS is acted on only
        // while the screen is in the foreground.
        itmReceiver = new ItmReceiver();
        registerReceiver(itmReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Written before the receiver is dropped, so RECV reads EMP whenever no ItmReceiver is
        // registered.
        storePrefs("RECV", "EMP");
        unregisterReceiver(itmReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again on every focus change, as the visibility listener does after a
        // swipe.
        hideSystemUI();
    }

    /**
     * 隐藏状态栏
     **/

    private void hideSystemUI() {
        // Same flag set as CtrActivity: content is laid out as if the bars were hidden, and a
        // swipe from the edge brings them back until the listener in onCreate hides them again.
        getWindow().getDecorView().setSystemUiVisibility(
                // 防止activity大小改变
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // 防止activity大小改变
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // 防止activity大小改变
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // 隐藏状态栏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // 沉浸式
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }


    /**
     * With no cases, every message goes straight to the base handleMessage.
     */
    public Handler menuH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                default:
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Every gesture callback reports the event as not handled.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Writes back the mode read in onCreate, so PREF_DATA holds this screen's mode together
        // with the chosen DEVICE when websetview starts.
        storePrefs("MODE_TYPE", MODE_TYPE);
        int v_id = view.getId();

        // Only the four item buttons use this listener. For example, tapping itm03Btn stores
        // DEVICE "3".
        if(v_id == R.id.itm01Btn) {
            storePrefs("DEVICE", String.valueOf(1));
        }

        if(v_id == R.id.itm02Btn) {
            storePrefs("DEVICE", String.valueOf(2));
        }

        if(v_id == R.id.itm03Btn) {
            storePrefs("DEVICE", String.valueOf(3));
        }

        if(v_id == R.id.itm04Btn) {
            storePrefs("DEVICE", String.valueOf(4));
        }

        // Disabled to block repeat taps while websetview starts; onResume enables it again.
        view.setEnabled(false);

        Intent setIntent = new Intent(ItmActivity.this, websetview.class);
        // With NO_HISTORY, websetview leaves no back-stack entry, so returning lands on this
        // screen and onResume re-enables the item.
        setIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(setIntent);


    }


    @Override
    public boolean onLongClick(View view) {
        int v_id = view.getId();

        if(v_id == R.id.mode01Btn) {
            view.setEnabled(false);
            Intent setIntent = new Intent(ItmActivity.this, AudioSetActivity.class);
            setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(setIntent);
        }


        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Logs every non-empty command it receives, and finishes this activity only on DISMISS.
     */
    public class ItmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String RECV_CMD = intent.getStringExtra("COMMAND");
            if(RECV_CMD != null && RECV_CMD.length()>0 && RECV_CMD != "") {
                Log.i("ITM_RECV--", "CMD: " + RECV_CMD);
                if (RECV_CMD.equals("DISMISS")) {

                    finish();
                }
            }
        }


    }

    //供 js 呼叫
    public class CtrWebInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        CtrWebInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {

        }

        /* Get weatherInfo */
        @JavascriptInterface
        public void wetterInfo(String ary){
            // Malformed JSON, or a missing start or desc field, throws inside the try and is only
            // logged.
            try {
                JSONObject data = new JSONObject(ary);
                String start = data.getString("start");
                String desc = data.getString("desc");


            } catch (Exception e) {
                Log.i("TAG","error : "+e);
            }
        }

    }


    /**
     * Returns null when the key is absent or holds an empty string; otherwise it returns the
     * stored text.
     */
    private String restorePrefs(String pref_key) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        String pref_value = null;
        if (!settings.getString(pref_key, "").equals("")) {
            pref_value = settings.getString(pref_key, "");
        }
        return pref_value;
    }

    private void storePrefs(String pref_key,String newVal){
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // commit persists synchronously before returning, so DEVICE and MODE_TYPE are on storage
        // before websetview is started.
        settings.edit().putString(pref_key, newVal).commit();
    }

}
