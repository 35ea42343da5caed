/*
 * 替身门户（stand-in），不是真的网关或鉴权服务，仅供本地试用 SDK。
 * 启动：java stubs/Portal.java PORT APPKEY=APPSECRET [APPKEY=APPSECRET ...]
 * SDK 把它当作 HTTP 代理（如网关截获流量）：POST /AccessPortal/wifiaccessRest/V1 之外的请求
 * 都得到带 <NextURL> 的 302 页面；该 POST 校验签名后处理 register/login/logout，账号只存在内存里，
 * 不区分动态与静态密码。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {

    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private static final Map<String, String> secrets = new HashMap<String, String>();
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Set<String> online = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            secrets.put(kv[0], kv[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    if ("POST".equals(ex.getRequestMethod())
                            && "/AccessPortal/wifiaccessRest/V1".equals(ex.getRequestURI().getPath())) {
                        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        send(ex, 200, portal(parse(body)));
                    } else {
                        InetAddress caller = ex.getRemoteAddress().getAddress();
                        byte[] ip = caller.getAddress();
                        int n = ip.length;
                        String acip = ex.getLocalAddress().getAddress().getHostAddress();
                        String next = "http://" + acip + "/portal?wlanuserip=" + caller.getHostAddress()
                                + "&wlanacname=standin&wlanacip=" + acip + "&wlanusermac="
                                + String.format("02-00-%02x-%02x-%02x-%02x", ip[n - 4], ip[n - 3], ip[n - 2], ip[n - 1]);
                        ex.getResponseHeaders().set("Location", next);
                        send(ex, 302, "<html><NextURL>" + next + "</NextURL></html>");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ex.close();
                }
            }
        });
        server.start();
        System.out.println("portal stand-in on port " + args[0]);
    }

    /** 处理鉴权请求，返回 {"code":…,"msg":…} */
    private static String portal(Map<String, String> req) throws Exception {
        String secret = secrets.get(req.get("systemtype"));
        String account = req.get("account");
        String method = req.get("method");
        if (secret == null || !md5(req.get("systemtype") + secret + req.get("timestamp")).equals(req.get("sign"))) {
            return answer("1", "bad sign");
        } else if ("register".equals(method)) {
            if (passwords.containsKey(account)) {
                return answer("2", "account exists");
            }
            passwords.put(account, req.get("password"));
        } else if ("login".equals(method)) {
            if (req.get("password") == null || !req.get("password").equals(passwords.get(account))) {
                return answer("3", "wrong account or password");
            }
            online.add(account);
        } else if ("logout".equals(method)) {
            if (!online.remove(account)) {
                return answer("4", "not online");
            }
        } else {
            return answer("5", "unknown method");
        }
        return answer("0", method + " ok");
    }

    private static String answer(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    /** 读取一层、值都是字符串的 JSON 对象 */
    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) {
            map.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return map;
    }

    private static String unescape(String s) {
        Matcher m = ESCAPE.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            int k = "btnfr".indexOf(e.charAt(0));
            char c = e.length() > 1 ? (char) Integer.parseInt(e.substring(1), 16)
                    : k >= 0 ? "\b\t\n\f\r".charAt(k) : e.charAt(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
