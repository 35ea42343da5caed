/*
 * 替身门户（stand-in），不是真的网关或鉴权服务，仅供本地试用 SDK；启动见 README。
 * SDK 把它当作 HTTP 代理（如网关截获流量）：CONNECT 之后以 javax.net.ssl.keyStore 的证书转为 TLS；
 * POST /AccessPortal/wifiaccessRest/V1 之外的请求都得到带 <NextURL> 的 302 页面；该 POST 校验签名后处理
 * register/login/logout，账号只存在内存里，按 JSON 原文比较，不区分动态与静态密码。
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Portal {

    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final Map<String, String> secrets = new HashMap<String, String>();
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Set<String> online = new HashSet<String>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            secrets.put(kv[0], kv[1]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("portal stand-in on port " + args[0]);
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                @Override
                public void run() {
                    try (socket) {
                        serve(socket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /** 依次处理连接上的 HTTP/1.1 请求 */
    private static void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            int length = 0;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.startsWith("Content-Length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            if (line.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, null, socket.getPort(), false);
                tls.setUseClientMode(false);
                serve(tls);
                return;
            } else if (line.startsWith("POST /AccessPortal/wifiaccessRest/V1 ")) {
                send(out, "200 OK", portal(parse(new String(body, StandardCharsets.UTF_8))));
            } else {
                byte[] ip = socket.getInetAddress().getAddress();
                int n = ip.length;
                String acip = socket.getLocalAddress().getHostAddress();
                String next = "http://" + acip + "/portal?wlanuserip=" + socket.getInetAddress().getHostAddress()
                        + "&wlanacname=standin&wlanacip=" + acip + "&wlanusermac="
                        + String.format("02-00-%02x-%02x-%02x-%02x", ip[n - 4], ip[n - 3], ip[n - 2], ip[n - 1]);
                send(out, "302 Found", "<html><NextURL>" + next + "</NextURL></html>");
            }
        }
    }

    /** 处理鉴权请求，返回 {"code":…,"msg":…} */
    private static synchronized String portal(Map<String, String> req) throws Exception {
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
        }
        return answer("0", method + " ok");
    }

    private static String answer(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    /** 读取一层、值都是字符串的 JSON 对象，转义原样保留 */
    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    private static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(OutputStream out, String status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
