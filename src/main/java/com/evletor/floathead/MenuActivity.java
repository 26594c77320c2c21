/*
 * Runs a full-screen home screen with a clock, weather and indoor air readings, shortcut tiles
 * that start other apps, and a swipe-to-delete message list, with most of its data coming from a
 * hidden zero-size WebView. On each resume it reloads the server URL and reader id from
 * preferences and rebuilds the list adapter. It then posts message 37 to menuH, which creates the
 * WebView, loads that URL and passes the reader id to the page once loading ends. The page calls
 * back through WebAppInterface, whose methods store values in fields and post numbered messages so
 * that menuH updates the views on the main thread. The static lists idxList, msgList and timeStamp
 * hold message ids, texts and times by position and back the adapter. onPause destroys the WebView
 * and unregisters the receiver that onResume registered, so the two always run as a pair.
 */
package com.evletor.floathead;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fw.magicmirror.R;
import com.evletor.floathead.tool.RecycVAdapter;
import com.evletor.floathead.tool.SwipeToDeleteCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener,
        RecycVAdapter.ItemClickListener {
    private String TAG = "TAG MenuActivity";
    private int[] def_app = new int[8];
    /**
     * Action string for the IntentFilter built in onResume; any broadcast with this action reaches
     * MenuReceiver while the activity sits between onResume and onPause.
     */
    public static final String MENU_RECV = "MENU_RECV";
    private BroadcastReceiver menuReceiver;
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    private TextView outIAQTxt,heuteTxt,fcTxt,fcTmp;
    private static TextView tempTxt;
    private ImageView addItm;
    private static ImageView heuteIcon;
    private static ImageView gpBtn,addItm01,addItm02,addItm03,ctrBtn,fcIcon;
    private static TextView co2Txt,applist,hchoTxt,pm25Txt;
    private TextView interTempTxt;
    private static LinearLayout gpFrame,ctrFrame,itmFrame01,itmFrame02,itmFrame03, itmFrame00, itmFrame04;
    private LinearLayout passwordlayout;
    private static ScrollView appScroll;
    private static ImageView closeList;

    /**
     * Created by initWebView and set back to null by destroywebView, so code that can run outside
     * the resume-to-pause span checks it for null before use.
     */
    public static WebView webview;
    /**
     * Filled only by restoreInstPrefs, and only when both the server and reader preferences are
     * non-empty; otherwise the earlier values stay in place.
     */
    public static String info_url = "";
    public static String ReaderID = "";
    private String outIAQ = "";
    private String heuteDesc = "";
    private String heuteMinT = "";
    private String heuteMaxT = "";
    private String heuteTmp = "";
    private String fcDesc = "";
    /**
     * Zero means the value has not arrived yet, because the forecast callbacks show the range only
     * once both bounds are above zero.
     */
    private Integer fcMinT = 0;
    private Integer fcMaxT = 0;


    private TextView footer;
    private static TextView levelTxt,coTxt,moistTxt,tvocTxt;

    private static final int PERMISSION_REQUEST_CODE = 1001;

    private static LinearLayout linear_root;

    /**
     * Holds this activity as a Context once onCreate has run.
     */
    public static Context INS;

    /**
     * Written by the page callbacks on the WebView's JavaScript thread and read by menuH on the
     * main thread when the matching message code arrives.
     */
    private static String co2V, pm25V, coV, levelV, interTempV,moistV,hchoV,tvocV;

    private Button btn_goback;

    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;

    private static final String APP_CACAHE_DIRNAME = "/webcache";

    private Handler password_handler;
    private Timer password_timer;
    private EditText password_txt;

    public static RecycVAdapter adapter;
    public static RecyclerView recyclerView;

    /**
     * The three lists go together by position: idxList has the message id, msgList the displayed
     * text and timeStamp the time string. The adapter shows msgList.
     */
    public static ArrayList<String> msgList = new ArrayList<>();
    public static ArrayList<String> timeStamp = new ArrayList<>();
    public static ArrayList<String> idxList = new ArrayList<>();

    private static int cnt = 0;
    /**
     * Index handed from notifyTest to message 18, because the Message sent to menuH carries only
     * its what code.
     */
    private static int idxCode = 0;

    long firstClickTime = 0;
    int count = 0;
    long firstClickTime2 = 0;
    int count2 = 0;

    /**
     * Deletes depth first and stops at the first failure, so a partly emptied tree can remain. For
     * a folder holding file a and subfolder b, it deletes a, recurses into b, then deletes the
     * folder. Null or a path that does not exist gives false.
     */
    public static boolean deleteDir(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Removes the app's internal cache directory, the directory itself included. Any exception is
     * printed rather than thrown. Message 23 on menuH triggers it.
     */
    public static void deleteCache(Context context) {
        Log.i("CACHE-- ", "CLEAR_CACHE");
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static Handler invadeH = new Handler();
    private static Runnable invadeRunnable;

    /**
     * requestWindowFeature must come before setContentView, because the platform rejects window
     * features once content is set. The overlay and launcher checks start their settings screens
     * before the layout is built, and those screens open on top of this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

        // Any change in system bar visibility, such as bars shown by an edge swipe, leads straight
        // back into hideSystemUI.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            hideSystemUI();
                        } else {
                            hideSystemUI();
                        }
                    }
                });

        // When the overlay right is missing, this opens the system settings screen, and the result
        // comes back to onActivityResult under DRAW_OVER_OTHER_APP_PERMISSION.
        askForSystemOverlayPermission();

        checkIfDefaultLauncher();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.FOREGROUND_SERVICE}, PERMISSION_REQUEST_CODE);
        }

        setContentView(R.layout.root);
        INS = this;

        linear_root = findViewById(R.id.linear_root);
        // mClock has to be assigned before startClock, since the clock runnable skips the text
        // update while mClock is null.
        mClock = this.findViewById(R.id.timeTxt);

        heuteIcon = findViewById(R.id.heuteIcon);
        tempTxt = findViewById(R.id.tempTxt);
        heuteTxt = findViewById(R.id.heuteTxt);
        outIAQTxt = findViewById(R.id.outIAQTxt);
        fcIcon = findViewById(R.id.fcIcon);
        fcTxt = findViewById(R.id.fcTxt);
        fcTmp = findViewById(R.id.fcTmp);
        co2Txt = findViewById(R.id.co2Txt);
        hchoTxt = findViewById(R.id.hchoTxt);
        pm25Txt = findViewById(R.id.pm25Txt);
        itmFrame01 = findViewById(R.id.itmFrame01);
        itmFrame02 = findViewById(R.id.itmFrame02);
        itmFrame03 = findViewById(R.id.itmFrame03);

        startClock();

        // Two seconds after creation this broadcasts Application.BROADCAST_ACTION with the boolean
        // extra set to true. The Handler is built on the main thread, so the broadcast is sent
        // from there.
        final Handler timerHandler = new Handler();
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent broadcastIntent = new Intent(Application.BROADCAST_ACTION);
                broadcastIntent.putExtra(Application.EXTRA_BOOLEAN_DATA, true);
                sendBroadcast(broadcastIntent);
            }
        }, 2000);

        passwordlayout = findViewById(R.id.passwordlayout);
        password_txt = findViewById(R.id.password_txt);
        btn_goback = findViewById(R.id.btn_goback);
    }

    /**
     * Runs on every return to the foreground. The order matters: clear the lists, reload
     * preferences, build a fresh adapter, wire the views, create the WebView through message 37,
     * then register the receiver that onPause removes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // clearList can replace msgList with a new ArrayList, so it runs before the adapter below
        // is created; the adapter then holds the live list and not a dropped one.
        clearList();

        restoreInstPrefs();

        recyclerView = findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecycVAdapter(this, msgList);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // The swipe callback gets the same adapter instance, so swipe removals act on the list the
        // RecyclerView is showing.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        footer = findViewById(R.id.footer);


        // Each tile launches another installed app by package name. getLaunchIntentForPackage
        // returns null when that app is missing or has no launcher entry, and the tap then does
        // nothing. FLAG_ACTIVITY_NEW_TASK starts the app in its own task.
        itmFrame00 = findViewById(R.id.itmFrame00);
        itmFrame00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.chromecast.app");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });

        itmFrame01 = findViewById(R.id.itmFrame01);
        itmFrame01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });

        /*小米手環*/
        itmFrame02 = findViewById(R.id.itmFrame02);
        itmFrame02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });

        /*Netflix*/
        itmFrame03 = findViewById(R.id.itmFrame03);
        itmFrame03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.netflix.mediaclient");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });

        /*KKBox*/
        itmFrame04 = findViewById(R.id.itmFrame04);
        itmFrame04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.skysoft.kkbox.android");
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
            }
        });

        /*模式*/
        ctrFrame = findViewById(R.id.ctrFrame);
        // Opens CtrActivity on top of this screen; nothing is passed in or read back.
        ctrFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, CtrActivity.class));
            }
        });

        // five quick taps on the footer open the password prompt
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only while each one comes less than 400 ms after the previous one.
                // For example, taps at 0, 300, 600, 900 and 1200 ms take count2 from 1 to 5, and
                // the fifth shows the prompt and resets both counters. A gap of 400 ms or more
                // restarts the count at 1.
                if (firstClickTime2 > 0) {
                    long lastClickTime = System.currentTimeMillis();
                    if (lastClickTime - firstClickTime2 < 400) {
                        count2++;
                        if (count2 == 5) {
                            passwordlayout.setVisibility(View.VISIBLE);
                            password_txt.requestFocus();
                            // The handler is created here on the main thread before startTimer,
                            // because the timer's background thread posts its close action through
                            // password_handler.
                            showSoftKeyboard();
                            password_handler = new Handler();
                            startTimer();
                            count2 = 0;
                            firstClickTime2 = 0;
                        } else {
                            firstClickTime2 = lastClickTime;
                        }
                    } else {
                        count2 = 1;
                        firstClickTime2 = lastClickTime;
                    }
                } else {
                    count2++;
                    firstClickTime2 = System.currentTimeMillis();
                }

            }
        });

        // Each edit, including the setText("") calls that clear the field, restarts the ten-second
        // timer through resetTimer, so the prompt closes only after ten seconds with no typing.
        password_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                resetTimer();
            }
        });

    /*
    * setting page
    * */
        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the check so it closes on both outcomes. The input
                // is compared with a fixed code. On a match the list and WebView are torn down
                // before the settings screen opens. The field is emptied on both outcomes.
                hideSoftKeyboard(MenuActivity.this);
                if (password_txt.getText().toString().equals("89793428")) {
                    password_txt.setText("");
                    clearList();
                    destroywebView();
                    Intent downloadIntent = new Intent(MenuActivity.this, SetActivity.class);
                    // Request code 0 is not the overlay code, so when the settings screen returns,
                    // onActivityResult's other branch finishes and restarts this activity.
                    startActivityForResult(downloadIntent, 0);
                } else {
                    password_txt.setText("");
                }
                passwordlayout.setVisibility(View.GONE);
            }
        });

        // Runs on every resume because onPause destroys the WebView; message 37 builds a new one
        // and loads info_url again.
        Message msg = new Message();
        msg.what = 37;
        menuH.sendMessage(msg);

        IntentFilter filter = new IntentFilter(MENU_RECV);
        menuReceiver = new MenuReceiver();

        // Registered on every resume and unregistered in onPause, so the receiver is never
        // registered twice.
        this.registerReceiver(menuReceiver, filter);

    }

    /**
     * A tap on a list row is accepted and ignored; rows are removed only by swiping.
     */
    @Override
    public void onItemClick(View view, int position) {
    }

    /**
     * The gesture callbacks all consume nothing: they return false or do nothing, and the
     * activity's own onClick is empty too.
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
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Only API 23 and above has a runtime overlay right to check, so older versions skip the
     * settings screen.
     */
    private void askForSystemOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // send user to the device settings
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, DRAW_OVER_OTHER_APP_PERMISSION);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the overlay screen returns and the right is still not granted, a toast explains why
        // and the activity closes.
        if (requestCode == DRAW_OVER_OTHER_APP_PERMISSION) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    //Permission is not available. Display error text.
                    errorToast();
                    finish();
                }
            }

        } else {
            // Any other request, such as the settings screen started with code 0, finishes this
            // activity and restarts it with its original intent, which runs onCreate and onResume
            // again.
            super.onActivityResult(requestCode, resultCode, data);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    private void errorToast() {
        Toast.makeText(this, "Draw over other app permission not available. Can't start the" +
                " application without the permission.", Toast.LENGTH_LONG).show();
    }

    /**
     * The file name is joined to the external cache path as plain text, so it must begin with a
     * separator. For example, "/a.txt" gives "<external cache>/a.txt".
     */
    public static File filePath(Context context, String fileName) {
        return new File(context.getExternalCacheDir() + fileName);
    }

    /**
     * Destroys the WebView and unregisters the receiver, the counterparts of message 37 and
     * registerReceiver in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("msg", "where in onPause");

        destroywebView();
        unregisterReceiver(menuReceiver);
    }
        /*
    * 顯示時間
    * */

    private final Handler mHandler = new Handler();
    private TextView mClock;
    private boolean mActive;

    /**
     * Reposts itself every 1000 ms for as long as mActive stays true, so the "HH:mm" text follows
     * a new minute within about a second. Setting mActive to false ends the loop at its next run.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActive) {
                if (mClock != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String str = sdf.format(new Date());
                    mClock.setText(str);
                }
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    private void startClock() {
        mActive = true;
        mHandler.post(mRunnable);
    }

    private String temperature = "0";

    /*
     * comapre weather
     * */
    private static int heuteImg;

    /**
     * Picks today's icon from words in the description: rain first, then overcast or cloud, then
     * clear sky. With no match, heuteImg keeps its previous id. The text is returned unchanged for
     * display.
     */
    private String cmpInfo(String info) {
        if (info.contains("雨")) {
            heuteImg = R.drawable.wrain;
        } else if (info.contains("陰") || info.contains("雲")) {
            heuteImg = R.drawable.wcloud;
        } else if (info.contains("晴")) {
            heuteImg = R.drawable.wsunny;
        }
        return info;
    }

    /**
     * Builds a drawable name from the hour and the weather code. Hours 7 to 17 count as day and
     * all others as night. For example, code "3" at 14:00 gives "ic_d_03", while at 18:00 it gives
     * "ic_n_03". getIdentifier returns 0 when no drawable has that name, and parseLong throws on a
     * non-numeric code.
     */
    private void cmpInfoCode(String code) {
        Date date = new Date();
        SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH", Locale.getDefault());
        String chr = timeFormat2.format(date);
        String daynight = "";
        if ((Integer.parseInt(chr) > 6) && (Integer.parseInt(chr)) < 18) {
            daynight = "d_";
        } else {
            daynight = "n_";
        }

        String mDrawableName ="ic_"+daynight+String.format("%02d", Long.parseLong(code));
        Log.i("msg", "mDrawableName:" + mDrawableName);

        heuteImg = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
    }

    private static int fcImg;
    /**
     * Same word rules as cmpInfo, but it writes the forecast icon id fcImg.
     */
    private String cmpFc(String info) {
        if (info.contains("雨")) {
            fcImg = R.drawable.wrain;
        } else if(info.contains("陰") || info.contains("雲")) {
            fcImg = R.drawable.wcloud;
        } else if(info.contains("晴")) {
            fcImg = R.drawable.wsunny;
        }
        return info;
    }

    /**
     * Same day and night naming as cmpInfoCode, writing fcImg instead. For example, code "12" at
     * 08:00 gives "ic_d_12".
     */
    private void cmpFcCode(String code) {
        Date date = new Date();
        SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH", Locale.getDefault());
        String chr = timeFormat2.format(date);
        String daynight = "";
        if ((Integer.parseInt(chr) > 6) && (Integer.parseInt(chr)) < 18) {
            daynight = "d_";
        } else {
            daynight = "n_";
        }

        String mDrawableName ="ic_"+daynight+String.format("%02d", Long.parseLong(code));
        Log.i("msg", "mDrawableName:" + mDrawableName);

        fcImg = getResources().getIdentifier(mDrawableName , "drawable", getPackageName());
    }


       /*
               * rev message
               * */

    public class MenuReceiver extends BroadcastReceiver {

        /**
         * Only DEL_MSG is acted on. A non-empty value is sent to the page's readNote, provided the
         * WebView currently exists.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String COMMAND = intent.getStringExtra("COMMAND");
            String DEL_MSG = intent.getStringExtra("DEL_MSG");

            if (DEL_MSG != null) {
                if (DEL_MSG.length() > 0 && DEL_MSG != "") {
                    // jsArgument passes a numeric value bare and quotes any other text, so the
                    // page always receives one well-formed argument.
                    String _act = "javascript:readNote(" + jsArgument(DEL_MSG) + ")";

                    if (webview != null) {
                        webview.loadUrl(_act);
                    }

                    for (int s=0; s<idxList.size(); s++) {
                        String val = idxList.get(s);
                        Log.i("MODIFY_V"+s+"-- ", val);
                    }
                }
            }
        }
    }

    /*
    * handler
    * */


    public Handler menuH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                tempTxt.setText(temperature+"°C" );

            }

            if (msg.what == 2) {
                // The view is looked up again before setting the text, and the size is reset to
                // 24sp so each new description starts from the same size before any shrinking.
                heuteTxt = findViewById(R.id.heuteTxt);

                heuteTxt.setText(heuteDesc);

                heuteTxt.setTextSize(24);

                heuteTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        // post runs the check after the next layout pass. Without a measured width
                        // or a Layout there are no line widths to use, so nothing is resized.
                        if (heuteTxt.getMeasuredWidth() ==0 || heuteTxt.getLayout()==null){
                            return; // layout hasn't yet been done... cannot proceed
                        }
                        // When the text wraps, it scales by the view width over the summed line
                        // widths plus padding. For example, lines of 200 and 150 px with padding
                        // of 10 px on each side give 390 px. In a 300 px view, f is about 0.77, so
                        // 48 px text becomes about 37 px.
                        if (heuteTxt.getLayout().getLineCount()>1) {
                            float pp=0;

                            int l = heuteTxt.getPaddingLeft();
                            int r = heuteTxt.getPaddingRight();
                            for (int i=0; i<heuteTxt.getLayout().getLineCount(); i++) {
                                pp = l+pp+r+heuteTxt.getLayout().getLineWidth(i);
                            }
                            float f = heuteTxt.getMeasuredWidth()/pp;
                            float s =  heuteTxt.getTextSize() * f;
                            heuteTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX , s);
                        }
                    }
                });


                heuteIcon.setImageResource(heuteImg);

            }

            // Same wrap-shrink steps as message 2, applied to the forecast text from a base size
            // of 18sp.
            if (msg.what == 3) {
                fcTxt.setText(fcDesc);

                fcTxt.setTextSize(18);
                fcTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fcTxt.getMeasuredWidth() ==0 || fcTxt.getLayout()==null){
                            return; // layout hasn't yet been done... cannot proceed
                        }
                        if (fcTxt.getLayout().getLineCount()>1) {
                            float pp=0;
                            int l = fcTxt.getPaddingLeft();
                            int r = fcTxt.getPaddingRight();
                            for (int i=0; i<fcTxt.getLayout().getLineCount(); i++) {
                                pp = l+pp+r+fcTxt.getLayout().getLineWidth(i);
                            }
                            float f = fcTxt.getMeasuredWidth()/pp;
                            float s =  fcTxt.getTextSize() * f;
                            fcTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX , s);
                        }
                    }
                });

                fcIcon.setImageResource(fcImg);

            }

            if (msg.what == 4) {
                // Sent only when both forecast bounds are above zero. For example, a minimum of 18
                // and a maximum of 25 show "18°C~25°C".
                fcTmp.setText(String.valueOf(fcMinT)+"°C~"+String.valueOf(fcMaxT)+"°C" );
            }

            if (msg.what == 9) {
                hchoTxt.setText(hchoV);
            }


            if (msg.what == 11) {
                co2Txt.setText(co2V);
            }
            if (msg.what == 12) {
                pm25Txt.setText(pm25V);
            }

            // Posted after each list change made by the page callbacks. The final
            // notifyDataSetChanged makes the adapter rebind every row, whatever the earlier notify
            // calls reported.
            if (msg.what == 17) {
                adapter.notifyItemInserted(msgList.size()-1);
                adapter.notifyItemRangeChanged(msgList.size()-1, msgList.size());
                adapter.notifyItemRangeInserted(0, msgList.size());
                adapter.notifyDataSetChanged();
            }

            // Removes the row whose index notifyTest put into idxCode just before sending this
            // message.
            if (msg.what == 18) {
                revitm(idxCode);
            }


            if (msg.what == 23) {
                deleteCache(getApplicationContext());
            }

            // initWebView attaches a new WebView to linear_root, and the page is then wired up
            // here. The bridge is exposed to the page's scripts under the name "Info".
            if (msg.what == 37) {
                initWebView();

                if (webview != null) {
                    webview.addJavascriptInterface(new WebAppInterface(MenuActivity.this), "Info");
                    webview.setWebViewClient(new WebViewClient());
                    // onPageFinished passes ReaderID to the page's setResId, quoted as a JSON
                    // string literal so any characters in it arrive as one string argument.
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            String _act = "javascript:setResId(" + JSONObject.quote(ReaderID) + ")";
                            if (webview != null) {
                                webview.loadUrl(_act);
                            }
                        }
                    });

                    webview.setWebChromeClient(new WebChromeClient());
                    webview.loadUrl(info_url);
                    // resumeTimers undoes the pauseTimers call in destroywebView. That call pauses
                    // JavaScript timers for every WebView in the process, so a new page would
                    // otherwise stay frozen.
                    webview.resumeTimers();

                    Log.i("MENU_37-- ", "WEBVIEW**");

                    // The view only carries data between the page and the app, so it stays
                    // invisible as well as zero-sized.
                    webview.setVisibility(View.INVISIBLE);
                }
            }

            super.handleMessage(msg);
        }
    };

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void notifyTest(String ary) {
            Log.i("WEB_NOTIFY-- ", "TEST**");
            // The page calls from its own thread; the shown lists change on the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                menuH.post(new Runnable() {
                    public void run() {
                        notifyTest(ary);
                    }
                });
                return;
            }

            // Collects the page's ids without duplicates and in reverse order. For example,
            // listIdx [5,3,5] gives tmpList [3,5]. The later passes use tmpList to decide what to
            // keep.
            ArrayList<String> tmpList = new ArrayList<>();

            try {
                JSONObject data = new JSONObject(ary);

                JSONArray listCxt = data.getJSONArray("listCxt");
                JSONArray listTime = data.getJSONArray("listTime");
                JSONArray listA = data.getJSONArray("listIdx");

                for (int i=0; i<listA.length(); i++) {
                    String val = listA.getString(i);
                    if (!tmpList.contains(val)) {
                        tmpList.add(0, val);
                    }
                    Log.i("WEB_V_"+i+"-- ", val);
                }

                // With an empty list, the page's entries are copied in page order. Each row sends
                // its own refresh message.
                if (idxList.isEmpty())  {
                    for (int i=0; i<listA.length(); i++) {

                        if (listA.get(i) != null) {
                            idxList.add(i, String.valueOf(listA.get(i)));
                            msgList.add(i, String.valueOf(listCxt.get(i)));
                            timeStamp.add(i, String.valueOf(listTime.get(i)));

                            Message msg = new Message();
                            msg.what = 17;
                            menuH.sendMessage(msg);
                        }
                    }
                }
                else {

                    // Merging keeps idxList in descending numeric order. For example, with
                    // [9,7,3], an incoming 10 is placed at the front; 8 goes in at position 1,
                    // giving [9,8,7,3]; and 2 goes past every entry and is appended once cnt
                    // reaches lastPos. Ids must parse as integers; a NumberFormatException is not
                    // caught by the JSONException handler below.
                    for (int s = 0; s < listA.length(); s++) {
                        if (listA.get(s) != null) {
                            String val = String.valueOf(listA.get(s));
                            if (!idxList.contains(val)) {

                                int lastV = Integer.parseInt(idxList.get(0));

                                if (Integer.parseInt(val) > lastV) {
                                    idxList.add(0, val);
                                    msgList.add(0, String.valueOf(listCxt.get(s)));

                                    timeStamp.add(0, String.valueOf(listTime.get(s)));

                                    Message msg = new Message();
                                    msg.what = 17;
                                    menuH.sendMessage(msg);

                                } else {

                                    int lastPos = (idxList.size() - 1);
                                    Log.i("NOT_NEW-- ", "V* " + val +" LAST_POS-- "+lastPos);

                                    for (int cnt = 1; cnt < idxList.size(); cnt++) {
                                        int posV = Integer.parseInt(idxList.get(cnt));

                                        if (Integer.parseInt(val) > posV) {

                                            Log.i("NOT_NEW_>posV"+cnt+"-- ", "V* "+val);

                                            idxList.add(cnt, val);
                                            msgList.add(cnt, String.valueOf(listCxt.get(s)));
                                            timeStamp.add(cnt, String.valueOf(listTime.get(s)));

                                            Message msg = new Message();
                                            msg.what = 17;
                                            menuH.sendMessage(msg);
                                            break;

                                        } else {
                                            Log.i("NOT_NEW_<posV"+cnt+"-- ", "V* "+val);

                                            if (cnt == lastPos) {
                                                Log.i("NOT_NEW_IN_LAST"+cnt+"-- ", "V* "+val);

                                                idxList.add(val);
                                                msgList.add(String.valueOf(listCxt.get(s)));
                                                timeStamp.add(String.valueOf(listTime.get(s)));

                                                Message msg = new Message();
                                                msg.what = 17;
                                                menuH.sendMessage(msg);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Log.i("IDX_LIST-- ", String.valueOf(idxList.size()));
                    Log.i("CXT_LIST-- ", String.valueOf(msgList.size()));

                    // Drops any entry the page no longer lists. s is decremented after each
                    // removal so the element that moves into position s is checked next.
                    for (int s = 0; s < idxList.size(); s++) {
                        String val = idxList.get(s);
                        if (!tmpList.contains(val)) {
                            idxList.remove(s);
                            msgList.remove(s);
                            timeStamp.remove(s);
                            s--;
                            Message msg = new Message();
                            msg.what = 17;
                            menuH.sendMessage(msg);
                        }
                    }

                    for (int s=0; s<idxList.size(); s++) {
                        String val = idxList.get(s);
                        Log.i("IDX_V"+s+"-- ", val);
                    }
                }

                // Any id from the page still absent is placed at the front. Its text and time come
                // from the first position in listIdx holding that id.
                for (int cntTmp = 0; cntTmp < tmpList.size(); cntTmp++) {
                    String val = tmpList.get(cntTmp);
                    if (!idxList.contains(val)) {

                        int pos = 0;
                        while (!listA.getString(pos).equals(val)) pos++;
                        String cxt = listCxt.getString(pos);
                        String time = listTime.getString(pos);

                        idxList.add(0, val);
                        msgList.add(0, cxt);
                        timeStamp.add(0, time);

                        Message msg = new Message();
                        msg.what = 17;
                        menuH.sendMessage(msg);

                    }
                }

                // Every entry still missing from tmpList is queued for message 18 through idxCode.
                // Only the last index stored in idxCode is read when the handler runs.
                for (int cntIdx = 0; cntIdx < idxList.size(); cntIdx++) {
                    String val = idxList.get(cntIdx);
                    if (!tmpList.contains(val)) {
                        idxCode = cntIdx;
                        Message msg = new Message();
                        msg.what = 18;
                        menuH.sendMessage(msg);
                        Log.i("REV_VAL"+cntIdx+"-- ", val);
                    }
                }

            } catch (JSONException err) {
                err.printStackTrace();
            }
        }

        @JavascriptInterface
        public void notifyMsg(String ary) {
            Log.i("WEB_NOTIFY-- ", "MSG**");
            // Same thread hand-off as notifyTest before the shared lists are touched.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                menuH.post(new Runnable() {
                    public void run() {
                        notifyMsg(ary);
                    }
                });
                return;
            }
            try {
                JSONObject data = new JSONObject(ary);

                String idx = data.getString("no");
                String head = data.getString("head");
                String cxt = data.getString("content");
                String timeV = data.getString("time");

                SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // The newest known time is at index 0. An incoming message is placed at the front
                // only when its time is strictly later and that time string is not already listed.
                // For example, 10:00 after a newest of 09:00 is added, while 09:00 again or 08:00
                // is dropped.
                if(!timeStamp.isEmpty()) {
                    String time0 = timeStamp.get(0);
                    Date d1 = sdformat.parse(time0);
                    Date d2 = sdformat.parse(timeV);
                    System.out.println("The date 1 is: " + sdformat.format(d1));
                    System.out.println("The date 2 is: " + sdformat.format(d2));

                    if (d1.compareTo(d2) < 0 && !timeStamp.contains(timeV)) {
                        msgList.add(0, head + ": " + cxt + " " + timeV);
                        timeStamp.add(0, timeV);
                        idxList.add(0,idx);

                        Message msg = new Message();
                        msg.what = 17;
                        menuH.sendMessage(msg);
                    }
                }

                else {

                        msgList.add(0, head + ": " + cxt + " " + timeV);
                        timeStamp.add(0, timeV);
                        idxList.add(0,idx);
                        Message msg = new Message();
                        msg.what = 17;
                        menuH.sendMessage(msg);

                }

            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void clearList() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                menuH.post(new Runnable() {
                    public void run() {
                        clearList();
                    }
                });
                return;
            }

            if (!idxList.isEmpty()) {
                Log.i("CLEAR_LIST-- ", "DEL");

                for (int i=idxList.size()-1; i>=0; i--) {
                    idxList.remove(i);
                    msgList.remove(i);
                    timeStamp.remove(i);
                }

                Message msg = new Message();
                msg.what = 17;
                menuH.sendMessage(msg);
            }
        }

        /*天氣資訊*/
        @JavascriptInterface
        public void wetterInfo(String ary) {
            try {
                JSONObject data = new JSONObject(ary);

                String start = data.getString("start");
                String desc = data.getString("desc");
                String code = data.getString("code");

                heuteDesc = cmpInfo(desc);
                cmpInfoCode(code);


                Message msg = new Message();
                msg.what = 2;
                menuH.sendMessage(msg);
            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void forcastInfo(String tm_ary) {
            try {
                JSONObject data = new JSONObject(tm_ary);

                String start = data.getString("start");
                String desc = data.getString("desc");
                String code = data.getString("code");

                fcDesc = cmpFc(desc);
                cmpFcCode(code);

                Message msg = new Message();
                msg.what = 3;
                menuH.sendMessage(msg);
            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void wetterMinT(String ary) {
            try {
                JSONObject data = new JSONObject(ary);

                String start = data.getString("start");
                heuteMinT = data.getString("desc");

            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void forcastMinT(String tm_ary) {
            try {
                JSONObject data = new JSONObject(tm_ary);

                String start = data.getString("start");
                fcMinT = Integer.valueOf(data.getString("desc"));
                if (fcMinT>0 && fcMaxT>0) {
                    Message msg = new Message();
                    msg.what = 4;
                    menuH.sendMessage(msg);
                }
            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void wetterMaxT(String ary) {
            try {
                JSONObject data = new JSONObject(ary);

                String start = data.getString("start");
                heuteMaxT = data.getString("desc");

            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }

        @JavascriptInterface
        public void forcastMaxT(String tm_ary) {
            try {
                JSONObject data = new JSONObject(tm_ary);

                String start = data.getString("start");
                fcMaxT = Integer.valueOf(data.getString("desc"));
                if (fcMinT>0 && fcMaxT>0) {
                    Message msg = new Message();
                    msg.what = 4;
                    menuH.sendMessage(msg);
                }

            } catch(Exception ex){
                Log.i("TAG", "error : "+ex);
            }
        }


        @JavascriptInterface
        public void getTemp(String temp) {
            temperature = temp;
            Message msg = new Message();
            msg.what = 1;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void getIAQ(String status) {
            outIAQ = status;
            Message msg = new Message();
            msg.what = 5;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendHchoInfo(String info) {
            hchoV = info;
            Message msg = new Message();
            msg.what = 9;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendTvocInfo(String info) {
            tvocV = info;
            Message msg = new Message();
            msg.what = 10;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendCo2Info(String info) {
            co2V = info;
            Message msg = new Message();
            msg.what = 11;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendPm25Info(String info) {
            pm25V = info;
            Message msg = new Message();
            msg.what = 12;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendCoInfo(String info) {
            coV = info;
            Message msg = new Message();
            msg.what = 13;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendLevelInfo(String info) {
            levelV = info;
            Message msg = new Message();
            msg.what = 14;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendInterTempInfo(String info) {
            // The unit is added when the value is stored: an input of "23" is kept as "23°C", and
            // the moisture value below gets "%" the same way.
            interTempV = info+"°C";
            Message msg = new Message();
            msg.what = 15;
            menuH.sendMessage(msg);
        }

        @JavascriptInterface
        public void sendMoistInfo(String info) {
            moistV = info+"%";
            Message msg = new Message();
            msg.what = 16;
            menuH.sendMessage(msg);
        }
    }

    /**
     * Trimmed numeric text is passed as a bare number and anything else as a quoted string. For
     * example, " 042 " gives 42, while "a'b" gives "a'b" inside double quotes.
     */
    private static String jsArgument(String value) {
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return JSONObject.quote(value);
        }
    }

    /**
     * Removes the row at this index from idxList and msgList. The adapter is then told about the
     * removal and about the shift of the rows after it.
     */
    public void revitm(int cntIdx) {
        idxList.remove(cntIdx);
        msgList.remove(cntIdx);

        adapter.notifyItemRemoved(cntIdx);
        adapter.notifyItemRangeChanged(cntIdx, idxList.size());

    }

    /**
     * When there are entries, this removes them while notifying the adapter, then replaces all
     * three lists with new empty ArrayLists. An adapter built on the old msgList no longer sees
     * later changes, which is why onResume builds its adapter after this runs.
     */
    public void clearList() {
        Log.i("CLEAR_LIST-- ", "DEL");

        if (!idxList.isEmpty()) {
            Log.i("CLEAR_LIST-- ", "DEL");

            for (int i=0; i<idxList.size(); i++) {
                idxList.remove(i);
                msgList.remove(i);

                adapter.notifyItemRemoved(i);
                adapter.notifyItemRangeChanged(i, idxList.size());
            }

            idxList = new ArrayList<>();
            msgList = new ArrayList<>();
            timeStamp = new ArrayList<>();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        //要创建的一个不可见的webview的id
        int webId = R.id.webview;
        //宽和高都为0，使webView不可见
        LinearLayout.LayoutParams paramsWv = new LinearLayout.LayoutParams(0, 0);
        // The view is zero by zero, so it takes no space in linear_root while still loading and
        // running the page.
        WebView objWv = new WebView(this);

        objWv.setLayoutParams(paramsWv);
        objWv.setId(webId);

        // The view must be attached to the hierarchy before findViewById can find it by the id set
        // above.
        linear_root.addView(objWv);

        webview = findViewById(webId);
        WebSettings webSettings = webview.getSettings();

        webSettings.setDomStorageEnabled(true);//支持LocalStorage
        webSettings.setAppCacheMaxSize(8*1024*1024);//设置缓冲大小 8M
        webSettings.setAllowFileAccess(true);//允许访问文件
        webSettings.setAppCacheEnabled(true);//是否使用缓存
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default
        webview.getSettings().setDatabaseEnabled(true);

        // The database and app cache go into the files folder, under the same path that
        // clearWebViewCache later deletes.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
        Log.i("NOTIFY_CACHE--", "cacheDirPath="+cacheDirPath);
        webview.getSettings().setDatabasePath(cacheDirPath); //设置 数据库缓存路径
        webview.getSettings().setAppCachePath(cacheDirPath); //设置缓存路徑

    }

    //清除Cache
    public void clearWebViewCache(){
        try {
            File appCacheDir = new File(getFilesDir().getAbsolutePath()+APP_CACAHE_DIRNAME);
            Log.e("NOTIFY_CACHE-- ", "appCacheDir path="+appCacheDir.getAbsolutePath());

            File webviewCacheDir = new File(getCacheDir().getAbsolutePath()+"/webviewCache");
            Log.e("NOTIFY_CACHE-- ", "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());

            //删除缓存目录
            if(webviewCacheDir.exists()){
                deleteFile(webviewCacheDir);
            }

            if (appCacheDir.exists()) {
                deleteFile(appCacheDir);
            }

        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * This takes a File, so it overloads the inherited deleteFile(String) rather than replacing
     * it. It deletes children depth first, then the entry itself, ignoring whether each delete
     * succeeds.
     */
    public void deleteFile(File file) {
        Log.i("NOTIFY_CACHE-- ", "delete file path=" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e("NOTIFY_CACHE-- ", "delete file no exists " + file.getAbsolutePath());
        }
    }



    /**
     * Also stops the clock: mActive is cleared and the pending runnable removed, so no repost
     * outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("msg", "in OnDestroy");
        destroywebView();
        mActive = false;
        mHandler.removeCallbacks(mRunnable);
    }

    public void destroywebView() {
        Log.i("where--", "destroywebView");

        // The steps run in order: the page is cleared and replaced with a blank one, its timers
        // are paused, and it is detached from linear_root before destroy.
        if (webview != null) {
            webview.clearHistory();
            webview.clearCache(true);
            webview.loadUrl("about:blank");
            webview.freeMemory();
            webview.pauseTimers();
            linear_root.removeView(webview);
            webview.destroy();
            webview = null;
        }
    }


    /**
     * Both the server URL and the reader id must be non-empty, or neither is applied and false is
     * returned. onResume ignores the returned value.
     */
    private boolean restoreInstPrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        if ((settings.getString("SERVERIP", "").equals("")) || (settings.getString("READERID", "").equals(""))) {
            return false;
        } else {

            info_url = settings.getString("SERVERIP", "");
            ReaderID = settings.getString("READERID", "");
            Log.i("msg","info_url:"+info_url);
            Log.i("msg","ReaderID:"+ReaderID);
            return true;
        }
    }

    /**
     * Resolves which activity answers the home intent. When its package is not this app, the
     * system home settings screen opens. When nothing resolves, nothing happens.
     */
    private void checkIfDefaultLauncher() {
        String myPackageName = getPackageName();
        PackageManager pm = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ComponentName defaultLauncher = intent.resolveActivity(pm);
        if (defaultLauncher != null) {
            Log.i(TAG, "checkIfDefaultLauncher: "+defaultLauncher.getPackageName());
            if (myPackageName.equals(defaultLauncher.getPackageName())) {
                // 检查是否为自己的应用
                Log.i(TAG, "检查是否为自己的应用: ");
            } else {
                // 提示用户设置为主屏幕应用
                Log.i(TAG, "提示用户设置为主屏幕应用: ");
                Intent setIntent = new Intent(Settings.ACTION_HOME_SETTINGS);
                startActivity(setIntent);
            }
        }

    }

    /**
     * SHOW_IMPLICIT asks the keyboard to appear for password_txt without forcing it, so the system
     * may still choose to keep it hidden.
     */
    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(password_txt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hiding needs the window token of the focused view, so nothing happens when the activity has
     * no focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * java.util.Timer runs its task on a background thread, so the close action is posted to
     * password_handler to reach the views. password_handler must be set before the first call. Any
     * earlier timer is cancelled first, so only one close is ever pending, ten seconds out.
     */
    private void startTimer() {
        if (this.password_timer != null) {
            this.password_timer.cancel();
        }
        this.password_timer = new Timer();
        this.password_timer.schedule(new TimerTask() {
            public void run() {
                password_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSoftKeyboard(MenuActivity.this);
                        password_txt.setText("");
                        passwordlayout.setVisibility(View.INVISIBLE);
                        stopTimer();
                    }
                });
            }
        }, 10000);
    }

    /**
     * Restarts the ten-second countdown from now. Each edit in the password field comes through
     * here.
     */
    private void resetTimer() {
        if (this.password_timer != null) {
            this.password_timer.cancel();
        }
        startTimer();
    }

    private void stopTimer() {
        if (this.password_timer != null) {
            this.password_timer.cancel();
        }
    }

    /**
     * Focus returns after dialogs, settings screens and the keyboard, and the system bars are
     * hidden again each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }

    /**
     * SYSTEM_UI_FLAG_IMMERSIVE lets an edge swipe bring the bars back until they are hidden again.
     * Both this focus callback and the visibility listener set in onCreate call this method.
     */
    private void hideSystemUI() {
        // 当窗口获得焦点或系统栏变化时，重新隐藏系统栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 无论系统栏是否显示，都需要布局稳定
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 告诉系统隐藏NavigationBar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //全屏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE );
    }

    /**
     * A missing directory counts as already removed and gives true. Null or a plain file gives
     * false. Entries are deleted depth first, and the first failure stops the walk.
     */
    public static boolean removeDirectory(File directory) {
        System.out.println("removeDirectory " + directory);
        if (directory == null) {
            return false;
        }
        if (!directory.exists()) {
            return true;
        }
        if (!directory.isDirectory()) {
            return false;
        }

        String[] list = directory.list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File entry = new File(directory, list[i]);
                if (entry.isDirectory()) {
                    if (!removeDirectory(entry)) {
                        return false;
                    }
                } else if (!entry.delete()) {
                    return false;
                }
            }
        }

        return directory.delete();
    }
}
