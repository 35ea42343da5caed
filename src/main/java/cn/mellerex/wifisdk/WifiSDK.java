/*
 * Drives a Wi-Fi portal authentication flow. register first sends a plain HTTP probe, reads the
 * wlanuserip, wlanacip and wlanusermac values out of the response's NextURL element, keeps them in
 * static fields and shared preferences, then posts a signed JSON request. login and logout reuse
 * those values, reloading them from preferences when the static fields are null, and post the same
 * signed shape with a different method name. Every outcome ends in onFail or onSuccess, which post
 * the listener call to the main looper. In a fresh install, register must succeed before login or
 * logout can find the client values.
 */
package cn.mellerex.wifisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * WiFi鉴权SDK接口
 */
public class WifiSDK {

    // SDK版本号
    public static final String VERSION = "1.2";

    // 注册和登录使用的密码为动态密码
    public static final String PASSWORDTYPE_DYNAMIC = "0";

    // 注册和登录使用的密码为静态密码
    public static final String PASSWORDTYPE_STATIC = "1";

    // 获取参数错误
    private static final String ERR_1 = "{\"code\":\"-1\",\"msg\": \"获取参数错误\"}";

    // 设置参数错误
    private static final String ERR_2 = "{\"code\":\"-2\",\"msg\": \"设置参数错误\"}";

    // 网络错误
    private static final String ERR_3 = "{\"code\":\"-3\",\"msg\": \"网络错误\"}";

    // 鉴权服务地址
    private static final String URL = "https://203.0.113.10:8003/AccessPortal/wifiaccessRest/V1";

    // mime type
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");

    // http请求
    private OkHttpClient okHttpClient;
    /**
     * Bound to the main looper in the constructor, so every listener result is delivered on the UI
     * thread even though OkHttp callbacks run on background threads.
     */
    private Handler handler;
    // appkey
    private String systemtype;
    // appsecret
    private String appSecret;
    // nasip
    private static String nasip;
    // 用户设备mac
    private static String clientmac;
    // 用户设备ip
    private static String clientip;
    private Context context;
    /**
     * Holds clientip, clientmac and nasip written by register, so login and logout can still build
     * requests when the static fields are null, for example in a new process.
     */
    private SharedPreferences sp;

    /**
     * WiFi鉴权构造函数
     *
     * @param context   application的context
     * @param appKey    appKey
     * @param appSecret appSecret
     */
    public WifiSDK(Context context, String appKey, String appSecret) {
        this.context = context;
        this.systemtype = appKey;
        this.appSecret = appSecret;
        // Redirects are not followed, so the probe in register gets the first response as is and
        // its body is where the NextURL element is searched for.
        this.okHttpClient = new OkHttpClient.Builder().followRedirects(false).build();
        // Needs a Context whose main looper exists; all callbacks are queued here through
        // runInUIThread.
        this.handler = new Handler(context.getMainLooper());
        sp = context.getSharedPreferences("wifisdk", Context.MODE_APPEND);
    }

    /**
     * 生成鉴权json
     *
     * @param method 鉴权类型（注册，登录，注销）
     * @return 鉴权json
     * @throws Exception
     */
    private JSONObject genParams(String method) throws Exception {
        JSONObject jsonParams = new JSONObject();
        // Milliseconds since the epoch, sent both as a field and as part of the signed string, so
        // the two always match within one request.
        String timestamp = String.valueOf(System.currentTimeMillis());

        jsonParams.put("systemtype", systemtype);
        jsonParams.put("timestamp", timestamp);
        // The sign covers appKey, appSecret and timestamp joined in that order; the secret itself
        // is never placed in the JSON, only its effect on the hash.
        jsonParams.put("sign", MD5.crypt(systemtype + appSecret + timestamp));
        jsonParams.put("method", method);

        return jsonParams;
    }

    /**
     * 注册接口
     *
     * @param account      账号
     * @param password     密码
     * @param passwordtype 密码类型:0动态密码，1静态密码
     * @param listener     注册回调函数
     */
    public void register(final String account, final String password, final String passwordtype,
                         final WifiSDKResultListener listener) {

        // Probe request over plain HTTP; its body is expected to carry a NextURL element holding
        // the client parameters as a query string.
        Request requestBaidu = new Request.Builder().url("http://www.baidu.com").build();
        okHttpClient.newCall(requestBaidu).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed probe reports the exception text rather than one of the JSON error
                // strings.
                onFail(listener, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    int start = result.indexOf("<NextURL>");
                    int end = result.indexOf("</NextURL>");
                    // 9 is the length of "<NextURL>", so this keeps only the text between the
                    // tags; if a tag is missing, indexOf gives -1, e.g. substring(8, -1), which
                    // throws and is reported as ERR_1.
                    result = result.substring(start + 9, end);

                    // Group 1 stops at the first ampersand, group 2 stops before the ampersand
                    // that precedes wlanusermac, and group 3 takes the rest;
                    // "wlanuserip=A&p=1&wlanacip=N&wlanusermac=M" yields A, N and M.
                    String regex = "wlanuserip=(.*?)&.*?wlanacip=(.*?)&wlanusermac=(.*)";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(result);
                    // When nothing matches, the group calls below throw IllegalStateException,
                    // which the catch turns into ERR_1.
                    matcher.find();
                    clientip = matcher.group(1);
                    clientmac = matcher.group(3);
                    nasip = matcher.group(2);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("clientip",clientip);
                    editor.putString("clientmac",clientmac);
                    editor.putString("nasip",nasip);
                    // commit writes synchronously, which is acceptable here because this callback
                    // runs off the UI thread.
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    onFail(listener,ERR_1);
                    return;
                }

                // The fields are checked after the save, so a null value is also what gets stored
                // in preferences.
                if(clientip == null || nasip == null){
                    onFail(listener,ERR_1);
                    return;
                }

                JSONObject jsonParams = null;
                try {
                    jsonParams = genParams("register");
                    jsonParams.put("account", account);
                    jsonParams.put("password", password);
                    jsonParams.put("passwordtype", passwordtype);
                    jsonParams.put("clientip", clientip);
                    // The MAC is optional and is left out of the JSON when the regex gave none.
                    if(clientmac != null){
                        jsonParams.put("clientmac", clientmac);
                    }
                    jsonParams.put("nasip", nasip);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFail(listener,ERR_2);
                    return;
                }
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE,jsonParams.toString());
                // Only the register request sets this User-Agent header; login and logout post
                // without it.
                Request request = new Request.Builder().url(URL).addHeader("User-Agent","mellerex_sdk_android").post(requestBody).build();

                okHttpClient.newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onFail(listener,ERR_3);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before the status check so that a server error body is
                        // passed to the listener unchanged instead of a fixed error.
                        String result = response.body().string();
                        if(!response.isSuccessful()){
                            onFail(listener,result);
                            return;
                        }
                        onSuccess(listener,result);
                    }
                });
            }
        });
    }

    /**
     * 上网接口
     *
     * @param account      账号
     * @param password     密码
     * @param passwordtype 密码类型:0动态密码，1静态密码
     * @param listener     登录回调函数
     */
    public void login(final String account, final String password, final String passwordtype,
                      final WifiSDKResultListener listener) {

        // Only when a static field is null are all three values replaced from preferences, so a
        // MAC from memory is never mixed with an IP from storage.
        if(clientip == null || nasip == null) {
            clientip = sp.getString("clientip",null);
            nasip = sp.getString("nasip",null);
            clientmac = sp.getString("clientmac",null);
            if(clientip == null || nasip == null){
                onFail(listener,ERR_1);
                return;
            }
        }

        JSONObject jsonParams = null;
        try {
            jsonParams = genParams("login");
            jsonParams.put("account", account);
            jsonParams.put("password", password);
            jsonParams.put("passwordtype", passwordtype);
            jsonParams.put("clientip", clientip);
            if(clientmac != null){
                jsonParams.put("clientmac", clientmac);
            }
            jsonParams.put("nasip", nasip);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(listener,ERR_2);
            return;
        }
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE,jsonParams.toString());
        // Same endpoint as register; the server tells the calls apart by the method field set in
        // genParams.
        Request request = new Request.Builder().url(URL).post(requestBody).build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                onFail(listener,ERR_3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if(!response.isSuccessful()){
                    onFail(listener,result);
                    return;
                }
                onSuccess(listener,result);
            }
        });
    }

    /**
     * 注销接口
     *
     * @param account  账号
     * @param listener 注销回调函数
     */
    public void logout(final String account, final WifiSDKResultListener listener) {
        // Same reload rule as login; logout needs no password, only the account and the stored
        // client values.
        if(clientip == null || nasip == null) {
            clientip = sp.getString("clientip",null);
            nasip = sp.getString("nasip",null);
            clientmac = sp.getString("clientmac",null);
            if(clientip == null || nasip == null){
                onFail(listener,ERR_1);
                return;
            }
        }

        JSONObject jsonParams = null;
        try {
            jsonParams = genParams("logout");
            jsonParams.put("account", account);
            jsonParams.put("clientip", clientip);
            if(clientmac != null){
                jsonParams.put("clientmac", clientmac);
            }
            jsonParams.put("nasip", nasip);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(listener,ERR_2);
            return;
        }
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE,jsonParams.toString());
        Request request = new Request.Builder().url(URL).post(requestBody).build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                onFail(listener,ERR_3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if(!response.isSuccessful()){
                    onFail(listener,result);
                    return;
                }
                onSuccess(listener,result);
            }
        });
    }

    private void runInUIThread(Runnable r) {
        // Queues the runnable on the main looper; it runs later, not before this method returns.
        handler.post(r);
    }

    /**
     * Reports failure with either a fixed JSON error, an exception text or the server's own body,
     * so msg has no single format.
     */
    private void onFail(final WifiSDKResultListener listener, final String msg) {
        runInUIThread(new Runnable() {

            @Override
            public void run() {
                listener.onResult(false, msg);

            }
        });

    }

    /**
     * Passes the server body through as the success message without parsing it.
     */
    private void onSuccess(final WifiSDKResultListener listener, final String msg) {
        runInUIThread(new Runnable() {

            @Override
            public void run() {
                listener.onResult(true, msg);

            }

        });
    }
}
