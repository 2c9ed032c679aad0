/*
 * Hosts a WebView that opens on a bundled page, checks the server from a background thread, then
 * loads the server's login page or calls the page's err() script. Page script calls back through
 * the "android" bridge: setToken stores the login token in Global, and editUser opens UserActivity
 * once a token exists. Both act only while isOwnPage accepts the current page. A Handler turns
 * reader attach, open and detach messages into status text in the action bar title, and the shared
 * reader follows this activity's pause, resume and destroy.
 */
package com.ixmerex.piwen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ellavo.fpdevice.FAP30UsbReader;
import com.ixmerex.data.Global;

import io.itit.itf.okhttp.FastHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    private WebView web;
    /**
     * Request code that editUser passes when it starts UserActivity for a result.
     */
    public static final int REQUEST_RESULT_ADD = 5; //指纹简易登记/编辑窗口
    /**
     * Double-press state for the back key. A failed server check also sets it, so a single back
     * press then finishes, and editUser clears it before leaving.
     */
    private boolean canExit = false;
    /**
     * Written on the UI thread by onPageStarted and read by bridge methods, which WebView runs on
     * its own thread; volatile makes the newest URL visible there.
     */
    private volatile String currentUrl = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getSupportActionBar();
        setContentView(R.layout.activity_main);

        // Creation must come first: requestPermission here and the lifecycle callbacks call
        // methods on getFAP30UsbReader, which returns null until this runs.
        Global.getInstance().createFAP30UsbReader(this,mHandler);    //创建USB指纹仪对象
        Global.getInstance().getFAP30UsbReader().requestPermission(); //请求设备访问授权
        actionbar.setTitle(R.string.app_title);

        web = this.findViewById(R.id.myweb);
        web.addJavascriptInterface(this, "android");
        // 启用javascript
        WebSettings settings = web.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 电话和pdf链接交给系统处理，其余在本页面打开
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded so isOwnPage can tell which page a later bridge call came from.
                currentUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links and URLs whose text ends in "pdf" go to another app through
                // ACTION_VIEW; returning true keeps the WebView from loading them.
                if (url.startsWith("tel:") || url.endsWith("pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device opens it; the link is dropped.
                        e.printStackTrace();
                    }
                    return true;
                }

                // Every other link is loaded here, so onPageStarted fires and currentUrl follows
                // it.
                view.loadUrl(url);
                return true;
            }
        });
        // Requests storage access without waiting for the answer; the bundled page loads right
        // after.
        storagePermissions(this);
        web.loadUrl("file:android_asset/main.html");


        // Runs the network request off the UI thread; results reach the WebView through loadUrl,
        // which posts back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String checkUrl=  Global.getInstance().SURL + "/api/apk/check";
                try {
                    String result = FastHttpClient.post().url(checkUrl).build().execute().string();
                    // Passes only when the response body contains the marker text. A body without
                    // it, or any exception such as a network failure, shows the error page and
                    // sets canExit so one back press leaves.
                    if(result.contains("xiaowu")){
                        loadUrl(web, Global.getInstance().SURL + "/wxlogin/");
                    }else{
                        //校验未通过，显示错误页
                        canExit = true;
                        loadUrl(web,"javascript:err()");
                    }

                } catch (Exception e) {
                    canExit = true;
                    loadUrl(web, "javascript:err()");
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Checks only the write permission, but when it is missing asks for read and write together
     * with request code 1; exceptions are printed and otherwise ignored.
     */
    public static void storagePermissions(Activity activity) {
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the WebView's message queue, so the background check thread can call it; the load
     * runs later on the UI thread.
     */
    public void loadUrl(final WebView web, final String url){
        web.post(new Runnable() {
            @Override
            public void run() {
                web.loadUrl(url);
            }
        });
    }


    private static final int MY_PERMISSION_REQUEST_CODE = 10000;

    /**
     * Null gives false, and bundled asset pages in either file: form give true. Otherwise scheme
     * and host must match SURL ignoring case, and ports must be equal. For example, the /wxlogin/
     * page under SURL passes because neither URL names a port, so both give -1; with an explicit
     * :443 it gives 443 and fails.
     */
    private boolean isOwnPage() {
        String url = currentUrl;
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:android_asset/") || url.startsWith("file:///android_asset/")) {
            return true;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(Global.getInstance().SURL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }


    private void setTxtEl(final String et){
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name)+"："+et);
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared reader, then exit ends the whole process, so Global's singleton and
        // its reader are built anew on the next launch.
        Global.getInstance().getFAP30UsbReader().CloseDevice();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {

        if(!canExit){
            canExit=true;
            Toast.makeText(this,"再按一次退出",Toast.LENGTH_SHORT).show();
        } else{
            // 在这里处理返回按钮的逻辑
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The reader is unregistered before the activity pauses and registered again in onResume
        // after super.onResume.
        Global.getInstance().getFAP30UsbReader().PauseUnRegister();
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.getInstance().getFAP30UsbReader().ResumeRegister();
    }

    //指纹仪采集USB消息句柄
    private final Handler mHandler = new Handler(){
        // The Handler was built without a Looper, so it uses the looper of the thread that
        // constructed the activity; that is why handleMessage can change the action bar title
        // directly.
        @Override
        public void handleMessage(Message msg) {
            // Only FPM_DEVICE is handled. For arg1, DEV_OK opens the device, DEV_ATTACHED reports
            // insertion and DEV_DETACHED reports removal; any other value is shown as an open
            // failure.
            if(msg.what==FAP30UsbReader.FPM_DEVICE){
                String showmsg="";
                switch (msg.arg1) {
                    case FAP30UsbReader.DEV_OK: //usb设备打开

                        // An InitDevice result of 0 goes on to CheckDevice, 1 and 2 show their
                        // failure text, and any other code leaves the title unchanged.
                        switch (Global.getInstance().getFAP30UsbReader().InitDevice()) {
                            case 0:
                                showmsg="打开USB设备成功";
                                setTxtEl(showmsg);
                                //初始化成功检查是否为采集器设备
                                if (Global.getInstance().getFAP30UsbReader().CheckDevice()==0) {
                                    // Reached when CheckDevice returns 0. Only this branch stores
                                    // retsn as hex in MYFA30, while ShowDeviceInfo below toasts
                                    // retsn in both branches.
                                    showmsg="已连接指纹仪";
                                    Global.getInstance().MYFA30=byte2HexString(Global.getInstance().getFAP30UsbReader().retsn, 16);
                                }else{
                                    showmsg="非采集设备";
                                }
                                setTxtEl(showmsg);
                                ShowDeviceInfo();  //显示序列号
                                break;
                            case 1:
                                showmsg ="打开USB设备失败";
                                setTxtEl(showmsg);
                                break;
                            case 2:
                                showmsg ="验证码错误";
                                setTxtEl(showmsg);
                                break;
                            default:
                                break;
                        }
                        break;
                    case FAP30UsbReader.DEV_ATTACHED:
                        showmsg="USB设备插入";
                        setTxtEl(showmsg);
                        break;
                    case FAP30UsbReader.DEV_DETACHED:
                        Global.getInstance().getFAP30UsbReader().CloseDevice();
                        showmsg="指纹仪已拨出";
                        setTxtEl(showmsg);
                        break;
                    default:
                        showmsg="打开USB设备失败";
                        setTxtEl(showmsg);
                        break;
                }

            }

        }


    };

    /**
     * Writes each byte as two lowercase hex digits and stops after 16 bytes. Masking with 0xFF
     * avoids sign extension: bytes {0x0A, -13} give "0a" and "f3", so the result is "0af3".
     */
    private String byte2HexString(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
            i++;
            if (i >= 16) break;
        }
        return sb.toString().toLowerCase();
    }

    private void ShowDeviceInfo()
    {
        Toast.makeText(this, byte2HexString(Global.getInstance().getFAP30UsbReader().retsn, 16), Toast.LENGTH_LONG).show();
    }

    //JS返回数据处理
    @JavascriptInterface
    public String setToken(String s) {
        // setToken returns "ok" after storing the token member of JSON such as {"token":"abc"}. It
        // returns "fail" when the current page is rejected, or when getString throws JSONException
        // because the text is not a JSON object or lacks token.
        if (!isOwnPage()) {
            return "fail";
        }
        try {
            JSONObject jsonobj = new JSONObject(s);
            Global.getInstance().setTOKEN(jsonobj.getString("token"));
            Toast.makeText(this, "已登录", Toast.LENGTH_LONG).show();
            return "ok";
        }catch (JSONException e) {
            Toast.makeText(this,"传递参数错误", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return "fail";
        }
    }

    //新增*修改用户
    @JavascriptInterface
    public void editUser(String s) {
        if (!isOwnPage()) {
            return;
        }

        // An empty TOKEN means no setToken call has succeeded yet, so only a login prompt is
        // shown.
        if( "".equals(Global.getInstance().TOKEN) ){
            new android.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage("\n请先登录系统再操作\n")
                    .create().show();
        }else{
            // The page's raw string goes to UserActivity unchanged under the extra key "user".
            canExit=false;
            Intent add = new Intent(this, UserActivity.class);
            Bundle data=new Bundle();
            data.putString("user",s);
            add.putExtras(data);
            startActivityForResult(add, REQUEST_RESULT_ADD);
        }
    }




}
