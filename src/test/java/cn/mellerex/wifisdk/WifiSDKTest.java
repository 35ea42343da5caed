/*
 * Drives the SDK's register, login and logout against a MockWebServer that plays both the probed
 * site and an HTTPS proxy. setUp trusts a fresh self-signed certificate through the JVM
 * trust-store properties and routes http and https through the server. Requests therefore arrive
 * in order: probe GET, CONNECT, then the tunnelled portal POST. The listener stores each callback
 * in success and msg, which await reads and clears.
 */
package cn.mellerex.wifisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 注册、上网、注销测试：系统代理指向本机 MockWebServer，探测与鉴权请求都发到这里
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSDKTest {

    private static final String PROBE = "<html><NextURL>http://10.1.1.1/portal?wlanuserip=10.1.2.3"
            + "&wlanacname=ac1&wlanacip=10.1.1.1&wlanusermac=aa-bb-cc-dd-ee-ff</NextURL></html>";
    private static final String OK = "{\"code\":\"0\",\"msg\":\"ok\"}";
    /**
     * Unlike OK, ERR_1 has a space after msg's colon; tests compare the SDK's reply text exactly,
     * so that spacing matters.
     */
    private static final String ERR_1 = "{\"code\":\"-1\",\"msg\": \"获取参数错误\"}";

    private MockWebServer server = new MockWebServer();
    private boolean success;
    private String msg;
    private WifiSDKResultListener listener = new WifiSDKResultListener() {
        @Override
        public void onResult(boolean s, String m) {
            success = s;
            msg = m;
        }
    };

    @Before
    public void setUp() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("203.0.113.10").build();
        // True means connections begin in plain HTTP, so the proxied probe and the CONNECT are
        // read unencrypted until a response with UPGRADE_TO_SSL_AT_END.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("portal", cert.certificate());
        try (FileOutputStream out = new FileOutputStream("target/trust.p12")) {
            trust.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", "target/trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", server.getHostName());
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
        clearAddress();
    }

    /** WifiSDK 的地址是静态字段，测试之间不会自动清空 */
    private void clearAddress() throws Exception {
        for (String name : new String[]{"clientip", "clientmac", "nasip"}) {
            Field field = WifiSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private WifiSDK sdk() {
        return new WifiSDK(RuntimeEnvironment.getApplication(), "key", "secret");
    }

    /** 空转主线程直到回调到达（最多5秒），返回并清空回调消息 */
    private String await() throws Exception {
        for (int i = 0; i < 500 && msg == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String m = msg;
        // Clearing msg makes the next await wait for a fresh callback; on timeout the null
        // returned fails the caller's assertEquals.
        msg = null;
        return m;
    }

    /** 应答 CONNECT 并转为 TLS，再应答门户 OK */
    private void enqueuePortal() {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setBody(OK));
    }

    /** 取出经 HTTPS 隧道发往门户的请求 */
    private RecordedRequest takePost() throws Exception {
        // takeRequest blocks until the next recorded request, so this fixes the order: CONNECT
        // first, then the POST read inside the tunnel.
        assertEquals("CONNECT 203.0.113.10:8003 HTTP/1.1", server.takeRequest().getRequestLine());
        return server.takeRequest();
    }

    /** 注册一次，返回发往门户的请求 */
    private RecordedRequest register() throws Exception {
        server.enqueue(new MockResponse().setBody(PROBE));
        enqueuePortal();
        sdk().register("alice", "pw", WifiSDK.PASSWORDTYPE_STATIC, listener);
        assertEquals(OK, await());
        assertTrue(success);
        assertEquals("www.baidu.com", server.takeRequest().getHeader("Host"));
        return takePost();
    }

    /** 核对门户请求的接口、方法和探测页给出的地址，返回其JSON */
    private JSONObject posted(RecordedRequest post, String method) throws Exception {
        assertTrue(post.getRequestLine().endsWith("/AccessPortal/wifiaccessRest/V1 HTTP/1.1"));
        JSONObject json = new JSONObject(post.getBody().readUtf8());
        assertEquals(method, json.getString("method"));
        assertEquals("alice", json.getString("account"));
        assertEquals("10.1.2.3", json.getString("clientip"));
        assertEquals("aa-bb-cc-dd-ee-ff", json.getString("clientmac"));
        assertEquals("10.1.1.1", json.getString("nasip"));
        return json;
    }

    @Test
    public void registerPostsAddressFromProbeAndSigns() throws Exception {
        RecordedRequest post = register();
        assertEquals("mellerex_sdk_android", post.getHeader("User-Agent"));
        JSONObject json = posted(post, "register");
        assertEquals("pw", json.getString("password"));
        assertEquals("1", json.getString("passwordtype"));
        assertEquals("key", json.getString("systemtype"));
        // Expected sign is the lowercase MD5 hex of systemtype, secret and timestamp concatenated,
        // here key + secret + the posted timestamp.
        String md5 = ByteString.encodeUtf8("key" + "secret" + json.getString("timestamp")).md5().hex();
        assertEquals(md5, json.getString("sign"));
    }

    @Test
    public void loginReadsAddressStoredByRegister() throws Exception {
        register();
        // With the static fields emptied and no probe page queued, takePost's CONNECT check shows
        // login sent no new probe, yet the posted address must still match.
        clearAddress();
        enqueuePortal();
        sdk().login("alice", "pw", WifiSDK.PASSWORDTYPE_DYNAMIC, listener);
        assertEquals(OK, await());
        assertTrue(success);
        // DYNAMIC is posted as passwordtype 0, whereas STATIC gave 1 in the register test.
        assertEquals("0", posted(takePost(), "login").getString("passwordtype"));
    }

    @Test
    public void logoutPostsAccountAndAddress() throws Exception {
        register();
        enqueuePortal();
        sdk().logout("alice", listener);
        assertEquals(OK, await());
        assertTrue(success);
        assertFalse(posted(takePost(), "logout").has("password"));
    }

    @Test
    public void missingAddressGivesErr1AndSendsNothing() throws Exception {
        // A page without NextURL leaves no address, so every call answers ERR_1.
        server.enqueue(new MockResponse().setBody("<html>no portal</html>"));
        sdk().register("alice", "pw", WifiSDK.PASSWORDTYPE_STATIC, listener);
        assertEquals(ERR_1, await());
        assertFalse(success);
        sdk().login("alice", "pw", WifiSDK.PASSWORDTYPE_STATIC, listener);
        assertEquals(ERR_1, await());
        sdk().logout("alice", listener);
        assertEquals(ERR_1, await());
        // Only the probe reached the server: login and logout neither probed nor posted.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unreachablePortalGivesErr3() throws Exception {
        register();
        // With the proxy gone the connection fails, which the SDK reports as code -3 with success
        // false.
        server.shutdown();
        sdk().login("alice", "pw", WifiSDK.PASSWORDTYPE_STATIC, listener);
        assertEquals("{\"code\":\"-3\",\"msg\": \"网络错误\"}", await());
        assertFalse(success);
    }
}
