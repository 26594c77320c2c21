/*
 * Settings screen that lets the user edit a server address and a reader ID, keeps them in the
 * private "PREF_DATA" preferences, and can download an update package and start installing it.
 * onCreate reads saved values back through restoreSetPrefs, keeps the field defaults when a value
 * is empty, and wires the buttons: confirm checks the input and saves it through storePrefs, and
 * install starts a DownloadTask. DownloadTask copies the file on a background thread and sends
 * percentages to the progress views through onProgressUpdate. onPostExecute then chooses, from its
 * result code, between a status message and handing the file to the system installer. Five quick
 * taps on the footer open MenuActivity.
 */
package com.evletor.floathead;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.fw.magicmirror.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetActivity extends AppCompatActivity {
    private EditText inputServerIP;
    private EditText inputReaderID;
    private Button ConfirmBtn;
    private Button CancelBtn;
    private Button InstallBtn;

    /**
     * Default address, used until a non-empty SERVERIP value has been saved.
     */
    private String ServerIP = "http://203.0.113.10/sipServ/MGMInfo.php";
    private String ReaderID = "";

    private TextView footer;
    /**
     * Result codes that doInBackground returns and onPostExecute switches on.
     */
    private static final int NETWORK_UNAVAILABLE = -1;
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int DOWNLOAD_FAILED = 1;

    LinearLayout Layout_progress;
    ProgressDialog bar;
    ProgressBar progressBar;
    TextView progressText;
    TextView progressState;

    private LinearLayout rootLayout;
    /**
     * Request code sent with the unknown-sources settings screen in onPostExecute.
     */
    private static final int REQUEST_CODE_INSTALL_UNKNOWN_APP = 123; // 請求碼

    // 更新的 APK 檔案的URL
    private String apkUrl = "https://www.updates.example:8000/app/RK3288/updRK3288_FW_V2.apk";

    //隱藏按鈕 連點五次開啟 MenuActivity
    long firstClickTime = 0;
    /**
     * Number of footer taps in the current run, each within 400 ms of the one before;
     * firstClickTime holds the time of the last tap, and 0 means no run has started.
     */
    int count = 0;
    String TAG = "TAG SetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        // restoreSetPrefs returns "" for a missing key, so the defaults above stay unless a
        // non-empty value was saved.
        if (restoreSetPrefs("SERVERIP")!=null && !restoreSetPrefs("SERVERIP").equals("")) {
            ServerIP = restoreSetPrefs("SERVERIP");
        }

        if (restoreSetPrefs("READERID")!=null && !restoreSetPrefs("READERID").equals("")) {
            ReaderID = restoreSetPrefs("READERID");
        }

        inputServerIP = findViewById(R.id.inputServerIP);
        inputReaderID = findViewById(R.id.inputReaderID);
        inputServerIP.setText(ServerIP);
        inputReaderID.setText(ReaderID);

        ConfirmBtn = this.findViewById(R.id.ConfirmBtn);
        CancelBtn = this.findViewById(R.id.CancelBtn);
        InstallBtn = this.findViewById(R.id.InstallBtn);

        ConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a field that is exactly empty is rejected; the server field is checked
                // first, so if both are empty only its message shows.
                if (inputServerIP.getText().toString().equals("")) {
                    showToast("ServerIP 不可為空白");
                } else if (inputReaderID.getText().toString().equals("")) {
                    showToast("住戶編號 不可為空白");
                } else {
                    // commit writes synchronously, so the values are stored before the screen
                    // closes.
                    storePrefs();
                    finish();
                }

            }
        });

        CancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Layout_progress = findViewById(R.id.Layout_progress);
        progressText = findViewById(R.id.progressText);
        progressState = findViewById(R.id.progressState);
        progressBar = findViewById(R.id.progressBar);

        InstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates and runs a new task with the fixed update URL.
                new DownloadTask().execute(apkUrl);
            }
        });

        footer = findViewById(R.id.footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example with taps at 0, 200, 350, 600 and 900 ms: the first tap sets count to 1,
                // each later tap within 400 ms adds one, and the fifth makes count 5 and opens the
                // menu. A gap of 400 ms or more restarts the run with count 1 at that tap.
                if (firstClickTime > 0) {
                    long secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < 400) {
                        count = count + 1;
                        if (count == 5) {
                            Log.i("SEC_BTN-- ", "OPEN_GP");
                            Intent menuIntent = new Intent(SetActivity.this, MenuActivity.class);//你要轉跳的Activity
                            // Starts the menu in a new task, separate from this screen's back
                            // stack.
                            menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(menuIntent);
                            // The counters are reset before finish so that a run cannot carry
                            // over.
                            count = 0;
                            firstClickTime = 0;
                            finish();
                        } else firstClickTime = secondClickTime;
                    } else {
                        count = 1;
                        firstClickTime = secondClickTime;
                    }
                } else {
                    ++count;
                    firstClickTime = System.currentTimeMillis();
                }
            }
        });

        rootLayout = findViewById(R.id.rootLayout);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestFocus tries the server field first and tries the reader field only if
                // that fails; the keyboard is hidden once either field takes focus.
                if(inputServerIP.requestFocus()||inputReaderID.requestFocus())
                    hideSoftKeyboard(SetActivity.this);
            }
        });

    }

    /**
     * Never returns null: the stored string comes back, or "" when the key is missing or its value
     * is empty.
     */
    private String restoreSetPrefs(String tag)
    {
        String toReturn="";
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        if(settings.getString(tag, "").equals(""))
        {
            toReturn="";
        }
        else
        {
            toReturn=settings.getString(tag, "");
        }

        return toReturn;
    }

    private void storePrefs()
    {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // Stores a DONE flag of "TRUE" along with both fields in a single edit.
        settings
                .edit()
                .putString("DONE", "TRUE")
                .putString("SERVERIP", inputServerIP.getText().toString())
                .putString("READERID", inputReaderID.getText().toString())
                .commit();
    }

    public void showToast(String toast){
        Toast.makeText(this,toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The cache directory path and fileName are joined with no separator, so fileName needs a
     * leading "/" to land inside the directory, for example "/a.apk".
     */
    public static File filePath(Context context, String fileName) {
        return new File(context.getExternalCacheDir() + fileName);
    }

    /**
     * Takes URL strings (only the first is used), reports progress as an Integer percentage, and
     * returns one of the three result codes.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... urls) {
            // Without a connected network it returns NETWORK_UNAVAILABLE and never opens a
            // connection.
            if (isNetworkAvailable()) { //判斷網路是否可用
                try {
                    URL url = new URL(urls[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.connect();

                    // Taken from the response header; HttpURLConnection gives -1 when the length
                    // is not known.
                    int fileLength = urlConnection.getContentLength();
                    InputStream input = urlConnection.getInputStream();

                    // 定義檔名和路徑
                    String fileName = "my_app.apk";
                    // The file goes in this app's external downloads directory under a fixed name,
                    // so each download overwrites the previous one.
                    File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);

                    OutputStream output = new FileOutputStream(outputFile);

                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // The multiplication is done on the long total before the cast; for
                        // example, 4096 of 10000 bytes gives 409600 / 10000 = 40. The value is
                        // published before the chunk is written.
                        int progress = (int) ((total * 100) / fileLength);
                        publishProgress(progress);
                        output.write(data, 0, count);
                    }


                    output.flush();
                    output.close();
                    input.close();

                    return DOWNLOAD_SUCCESS;
                } catch (Exception e) {
                    Log.e("Download", "Error: " + e.getMessage());
                    return DOWNLOAD_FAILED;
                }
            } else {
                return NETWORK_UNAVAILABLE;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. Below 100 it shows "下載中" (downloading). Exactly 100 shows
            // "下載完成" (done) and hides the panel after 3 s. Values above 100 match neither branch
            // and change nothing.
            int progress = values[0];
            if (progress < 100) {
                // 更新進度條
                Layout_progress.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressState.setText("下載中");
                progressText.setText(progress+"%");
            }else if (progress==100){
                Layout_progress.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressText.setText(progress+"%");
                progressState.setText("下載完成");
                // The no-argument Handler uses the current thread's looper, which here is the main
                // thread, so the hide runs on the UI.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 等待後隱藏進度區塊
                        Layout_progress.setVisibility(View.GONE);
                    }
                }, 3000); // 等待 3 秒鐘之後再執行
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(TAG, "onPostExecute: 準備開啟安裝");
            // Each case matches one code from doInBackground; the two error cases show 0% with a
            // message and hide the panel after 3 s.
            switch (result) {
                case NETWORK_UNAVAILABLE:
                    Layout_progress.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressText.setText("0%");
                    progressState.setText("未連接到網路");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 等待後隱藏進度區塊
                            Layout_progress.setVisibility(View.GONE);
                        }
                    }, 3000); // 等待 3 秒鐘之後再執行
                    break;
                case DOWNLOAD_SUCCESS:
                    // The installer is given this fixed absolute path, not the File object built
                    // in doInBackground.
                    String apkFilePath = "/storage/emulated/0/Android/data/com.fw.magicmirror/files/Download/my_app.apk";
                    File apkFile = new File(apkFilePath);
                    //FileProvider 建變數 apkUri準備開啟安裝
                    // 判断是否是Android N及更高版本
                    Uri apkUri;
                    // From Android N on, the file is shared as a content URI. getUriForFile throws
                    // IllegalArgumentException unless a provider registered under this authority
                    // covers the file's path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = "com.fw.magicmirror.SetActivity.fileprovider";
                        apkUri = FileProvider.getUriForFile(
                                SetActivity.this,
                                authority,
                                apkFile);
                    } else {
                        // Before Android N a plain file URI is passed.
                        apkUri = Uri.fromFile(apkFile);
                    }
                    Log.i(TAG, "onPostExecute getAuthority: "+apkUri.getAuthority());
                    Log.i(TAG, "onPostExecute getPath: "+apkUri.getPath());
                    // Android 8.0 開始需申請權限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //宣告安裝變數 installIntent
                        Intent installIntent;
                        // From Android O on, installing from an app needs the user's per-app
                        // unknown-sources permission.
                        boolean canInstall = getPackageManager().canRequestPackageInstalls(); // 是否允许安裝未知來源的應用程式
                        if (canInstall) { // 允许安裝未知來源的應用程式
                            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            // 使用 FileProvider 时必须加入存取權限
                            installIntent.setData(apkUri);
                            // Gives the installer temporary read access to the content URI.
                            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(installIntent); // 開始安裝應用
                        } else {
                            // 不允許安裝未知來源時打開的许可設定頁面
                            Intent unknownAppsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            // Opens the unknown-sources settings page for this package only.
                            unknownAppsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(unknownAppsIntent, REQUEST_CODE_INSTALL_UNKNOWN_APP);
                        }
                    } else {
                        // Before Android O, ACTION_VIEW with the package-archive MIME type opens
                        // the installer.
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(installIntent);
                    }
                    break;
                case DOWNLOAD_FAILED:
                    Layout_progress.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressText.setText("0%");
                    // "下載失敗" means download failed.
                    progressState.setText("下載失敗");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 等待後隱藏進度區塊
                            Layout_progress.setVisibility(View.GONE);
                        }
                    }, 3000); // 等待 3 秒鐘之後再執行
                    break;
            }
        }
    }

    // 判斷網路是否可以
    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected; a missing
        // service or no active network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    //隱藏鍵盤事件
    public static void hideSoftKeyboard(Activity activity) {
        // Hides the keyboard using the window token of the view that has focus, with no flags.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

}
