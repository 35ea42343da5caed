/*
 * Walks a live portal through register, login and logout in turn, printing each callback's
 * outcome. The portal system property must read host:port, and it becomes the http and https proxy
 * so the SDK's traffic goes there. The three calls share the done flag: print clears it when
 * building each listener, the listener sets it, and await spins the main looper until it is set.
 * Each call therefore starts only after the previous result arrives or the wait times out.
 */
package cn.mellerex.wifisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：在 Robolectric（此处 SDK 的 Android 宿主）里像应用一样依次注册、上网、注销，打印每次结果。
 * 运行命令见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSDKExample {

    private boolean done;

    private WifiSDKResultListener print(final String method) {
        done = false;
        return new WifiSDKResultListener() {
            @Override
            public void onResult(boolean success, String msg) {
                System.out.println(method + ": " + success + " " + msg);
                done = true;
            }
        };
    }

    /** 空转主线程直到上一次结果回来（最多10秒） */
    private void await() throws Exception {
        // On timeout the loop just ends and the next call runs anyway; nothing fails.
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        String[] portal = System.getProperty("portal").split(":");
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", portal[0]);
            System.setProperty(scheme + ".proxyPort", portal[1]);
        }
        WifiSDK sdk = new WifiSDK(RuntimeEnvironment.getApplication(),
                System.getProperty("appkey"), System.getProperty("appsecret"));
        String account = System.getProperty("account");
        String password = System.getProperty("password");
        sdk.register(account, password, WifiSDK.PASSWORDTYPE_STATIC, print("register"));
        await();
        sdk.login(account, password, WifiSDK.PASSWORDTYPE_STATIC, print("login"));
        await();
        sdk.logout(account, print("logout"));
        await();
    }
}
