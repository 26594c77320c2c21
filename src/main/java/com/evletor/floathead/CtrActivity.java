/*
 * Runs a full-screen panel of eight mode buttons that talk to a control server and hand off to the
 * per-mode settings screen. A tap builds a fresh CtrTask for the static serverUrl and serverPort
 * and runs it with that button's command string. A long press writes the mode number (1 to 8)
 * under MODE_TYPE in the PREF_DATA preferences, which ItmActivity reads on creation, and then
 * opens ItmActivity. While this screen is resumed, RECV holds CTR_RECV and a CtrReceiver is
 * registered for that action; in onDestroy RECV becomes EMP and the receiver is unregistered.
 * menuH, given message 0x25, sets up the WebView and loads MenuActivity.info_url.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fw.magicmirror.R;
import com.evletor.floathead.tool.AppTool;
import com.evletor.floathead.tool.CtrTask;

import org.json.JSONObject;

/**
 * Full-screen panel of eight mode buttons. A tap sends the mode's command through a CtrTask, and a
 * long press stores the mode and opens ItmActivity. The activity finishes when a DISMISS command
 * arrives on CTR_RECV.
 */
public class CtrActivity extends AppCompatActivity implements View.OnClickListener,GestureDetector.OnGestureListener,View.OnLongClickListener{

    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;

    private LinearLayout linear_root;

    /**
     * Broadcast action the receiver is registered for, and also the value written under RECV in
     * onResume.
     */
    public static final String CTR_RECV = "CTR_RECV";
    private BroadcastReceiver ctrReceiver;
    /**
     * Static, so every CtrTask built by any instance of this activity uses the same host and port.
     */
    public static String serverUrl = "ctrl-server.example";
    public static int serverPort = 4660;

    private FrameLayout mode01Btn;
    private FrameLayout mode02Btn;
    private FrameLayout mode03Btn;
    private FrameLayout mode04Btn;

    private FrameLayout mode05Btn;
    private FrameLayout mode06Btn;
    private FrameLayout mode07Btn;
    private FrameLayout mode08Btn;


    /**
     * Static, and assigned only when menuH handles message 0x25, so it is null until then.
     */
    public static WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //移除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏-隐藏通知栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // setNavigationBarColor exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

        // Whenever the system bars change visibility, for example after a swipe reveals them,
        // hideSystemUI hides them again; both branches make the same call.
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

        // requestWindowFeature above must run before setContentView, because Android rejects
        // window feature requests once content has been set.
        setContentView(R.layout.ctr_view);
        AppTool.addActivity(this);
        this.linear_root = findViewById(R.id.linear_root);

        this.mode01Btn = findViewById(R.id.mode01Btn);
        this.mode01Btn.setOnLongClickListener(this);
        this.mode01Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // serverUrl and serverPort are static and read at tap time, so a change to them
                // applies to the next tap. All eight buttons do the same with their own
                // command.
                new CtrTask(serverUrl,serverPort).execute("#9020$");
                Log.i("MODE01_", "9020");

            }
        });


        // Commands rise by two across buttons 1 to 4 (9020, 9022, 9024, 9026), and buttons 5 to 8
        // take the odd values in between (9021, 9023, 9025, 9027).
        this.mode02Btn = findViewById(R.id.mode02Btn);
        this.mode02Btn.setOnLongClickListener(this);
        this.mode02Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9022$");
                Log.i("MODE02_", "9022");

            }
        });


        this.mode03Btn = findViewById(R.id.mode03Btn);
        this.mode03Btn.setOnLongClickListener(this);
        this.mode03Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9024$");
                Log.i("MODE03_", "9024");

            }
        });


        this.mode04Btn = findViewById(R.id.mode04Btn);
        this.mode04Btn.setOnLongClickListener(this);
        this.mode04Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9026$");
                Log.i("MODE04_", "9026");

            }
        });





        this.mode05Btn = findViewById(R.id.mode05Btn);
        this.mode05Btn.setOnLongClickListener(this);
        this.mode05Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9021$");
                Log.i("MODE05_", "9021");

            }
        });


        this.mode06Btn = findViewById(R.id.mode06Btn);
        this.mode06Btn.setOnLongClickListener(this);
        this.mode06Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9023$");
                Log.i("MODE06_", "9023");

            }
        });


        this.mode07Btn = findViewById(R.id.mode07Btn);
        this.mode07Btn.setOnLongClickListener(this);
        this.mode07Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9025$");
                Log.i("MODE07_", "9025");

            }
        });



        this.mode08Btn = findViewById(R.id.mode08Btn);
        this.mode08Btn.setOnLongClickListener(this);
        this.mode08Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CtrTask(serverUrl,serverPort).execute("#9027$");
                Log.i("MODE08_", "9027");

            }
        });


    }


  @Override
    protected void onResume() {
      super.onResume();


      // commit in storePrefs is synchronous, so RECV already holds CTR_RECV when onResume goes on.
      storePrefs("RECV", CTR_RECV);


      // A long press disables its button before opening ItmActivity, so all eight are enabled
      // again whenever this screen comes back to the front.
      mode01Btn = findViewById(R.id.mode01Btn);
      mode01Btn.setEnabled(true);

      mode02Btn = findViewById(R.id.mode02Btn);
      mode02Btn.setEnabled(true);

      mode03Btn = findViewById(R.id.mode03Btn);
      mode03Btn.setEnabled(true);

      mode04Btn = findViewById(R.id.mode04Btn);
      mode04Btn.setEnabled(true);

      mode05Btn = findViewById(R.id.mode05Btn);
      mode05Btn.setEnabled(true);

      mode06Btn = findViewById(R.id.mode06Btn);
      mode06Btn.setEnabled(true);

      mode07Btn = findViewById(R.id.mode07Btn);
      mode07Btn.setEnabled(true);

      mode08Btn = findViewById(R.id.mode08Btn);
      mode08Btn.setEnabled(true);

      IntentFilter intentFilter = new IntentFilter(CTR_RECV);
      // No onPause unregisters, so the receiver stays registered while the screen is in the
      // background; dropping the old one first keeps repeated resumes from stacking duplicate
      // receivers.
      if (ctrReceiver != null) unregisterReceiver(ctrReceiver);
      ctrReceiver = new CtrReceiver();
      registerReceiver(ctrReceiver, intentFilter);

  }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Marks that no receiver of this screen is listening any more.
        storePrefs("RECV", "EMP");
        unregisterReceiver(ctrReceiver);
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus changes, such as when returning from another
        // activity or after a system dialog closes.
        hideSystemUI();
    }

    /**
     * 隐藏状态栏
     **/

    private void hideSystemUI() {
        // The LAYOUT flags lay the content out as if the bars were already hidden, so it does not
        // resize when they show or hide. Plain IMMERSIVE lets an edge swipe bring the bars back
        // and clear these flags, and the visibility listener set in onCreate then calls this
        // again.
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
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, which
     * is the thread that builds the activity. Only what == 0x25 does anything here; every message
     * is then also passed to the base handleMessage.
     */
    public Handler menuH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x25:
                    webview = findViewById(R.id.webview);
                    WebSettings webSettings = webview.getSettings();
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setAppCacheEnabled(true);
                    webSettings.setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Available from API 17; it lets the page start media playback without a
                        // user tap.
                        webSettings.setMediaPlaybackRequiresUserGesture(false);
                    }
                    // Exposes a CtrWebInterface to page scripts as the global object CTR; only its
                    // @JavascriptInterface methods can be called from JavaScript.
                    webview.addJavascriptInterface(new CtrWebInterface(CtrActivity.this), "CTR");
                    // With a plain WebViewClient set, link navigation stays inside this WebView
                    // instead of going to an external browser.
                    webview.setWebViewClient(new WebViewClient());
                    webview.setWebChromeClient(new WebChromeClient());
                    webview.loadUrl(MenuActivity.info_url);
                    // resumeTimers is global: it resumes JavaScript timers for every WebView in
                    // the process, not only this one.
                    webview.resumeTimers();
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Every gesture callback below reports the event as not handled and does nothing else.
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
    }


    @Override
    public boolean onLongClick(View view) {
        // Only the eight mode buttons register this listener, so exactly one branch matches. For
        // example, a long press on mode05Btn stores "5", and ItmActivity then titles itself with
        // mode_names[4].
        int v_id = view.getId();

        if(v_id == R.id.mode01Btn) {
            storePrefs("MODE_TYPE", String.valueOf(1));
        }

        if(v_id == R.id.mode02Btn) {
            storePrefs("MODE_TYPE", String.valueOf(2));
        }

        if(v_id == R.id.mode03Btn) {
            storePrefs("MODE_TYPE", String.valueOf(3));
        }

        if(v_id == R.id.mode04Btn) {
            storePrefs("MODE_TYPE", String.valueOf(4));
        }

        if(v_id == R.id.mode05Btn) {
            storePrefs("MODE_TYPE", String.valueOf(5));
        }

        if(v_id == R.id.mode06Btn) {
            storePrefs("MODE_TYPE", String.valueOf(6));
        }

        if(v_id == R.id.mode07Btn) {
            storePrefs("MODE_TYPE", String.valueOf(7));
        }

        if(v_id == R.id.mode08Btn) {
            storePrefs("MODE_TYPE", String.valueOf(8));
        }

        // Blocks a second long press while ItmActivity starts; onResume enables the button again.
        view.setEnabled(false);

        Intent setIntent = new Intent(CtrActivity.this, ItmActivity.class);
        // With NO_HISTORY, ItmActivity is dropped from the back stack once the user leaves it.
        setIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(setIntent);

        // Returning true consumes the long press, so the button's click listener does not also run
        // and no command is sent.
        return true;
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
            try {
                // getString throws JSONException when start or desc is missing, and so does the
                // constructor on malformed JSON; the catch below logs either case.
                JSONObject data = new JSONObject(ary);
                String start = data.getString("start");
                String desc = data.getString("desc");


            } catch (Exception e) {
                Log.i("TAG","error : "+e);
            }
        }

    }


    /**
     * Inner class, so finish() closes the enclosing CtrActivity.
     */
    public class CtrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String RECV_CMD = intent.getStringExtra("COMMAND");
            // Any other command, or a missing or empty COMMAND extra, is ignored.
            if(RECV_CMD != null && RECV_CMD.length()>0 && RECV_CMD != "") {
                if (RECV_CMD.equals("DISMISS")) {
                    Log.i("CTR_DISMISS", "FIN");
                    finish();
                }
            }
        }


    }




    /**
     * Returns null when the key is absent or stored as an empty string; otherwise it returns the
     * stored value. The lookup is done twice, once for the test and once for the result.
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
        // commit writes to disk before returning, on the calling thread, so the next screen that
        // reads PREF_DATA sees the new value.
        settings.edit().putString(pref_key, newVal).commit();
    }

}
