/*
 * Stand-in for the ULife account server and its device manager (the servers UlifeplusApi reaches
 * through libUlifeSocket). One TCP server on 127.0.0.1 answers every Api.CMD_ENUM request: each
 * connection carries one request framed as UlifePlusApiSocImp frames it
 * ("POST HTTP/1.1 \r\nContent-Type: text/html;\r\nContent-Length:<n>\r\n\r\n<json>"), gets one
 * reply framed the same way with cmdType "<X>Resp" and a DevAndUserManager.ULIFE20_* resultCode,
 * and is closed. LoginResp advertises this server's own port as the device manager (MDS).
 * Users, check codes and bindings live in memory; a check code is "mailed" by printing it.
 *
 * Run: java -cp target/classes:<deps> standin.AccountServer <port> [user:password[:uid,uid...]]...
 * Each user entry registers the user (e-mail user@example.com) and binds the uids as owner under
 * the device id the app sends (domain prefix + uid).
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AccountServer {
    private static final int SO_TIMEOUT_MS = 15000;
    private static final int MAX_HEADER = 8192;

    private final ServerSocket mServerSocket;
    private Thread mAcceptThread;
    private final Map<String, User> mUsersByName = new HashMap<>();
    private final Map<String, User> mUsersById = new HashMap<>();
    /** devId -> userId of its owner. */
    private final Map<String, String> mOwners = new HashMap<>();
    private final Random mRandom = new SecureRandom();
    private int mNextUserId = 10001;

    private static class User {
        final String id;
        final String name;
        String pwd;
        String email;
        String checkCode;
        long checkCodeExpiry;
        String lastMail;
        final Map<String, Binding> devs = new LinkedHashMap<>();

        User(String id, String name, String pwd, String email) {
            this.id = id;
            this.name = name;
            this.pwd = pwd;
            this.email = email;
        }
    }

    private static class Binding {
        final String devId;
        final String streamPwd;
        final int userRight;
        String devName;

        Binding(String devId, String devName, String streamPwd, int userRight) {
            this.devId = devId;
            this.devName = devName;
            this.streamPwd = streamPwd;
            this.userRight = userRight;
        }
    }

    private AccountServer(ServerSocket serverSocket) {
        mServerSocket = serverSocket;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static AccountServer start(int port) {
        try {
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            final AccountServer server = new AccountServer(ss);
            server.mAcceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    server.acceptLoop();
                }
            }, "account-server-" + ss.getLocalPort());
            server.mAcceptThread.setDaemon(true);
            server.mAcceptThread.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** Closes the listening socket; when this returns the port no longer accepts connections. */
    public void stop() {
        try {
            mServerSocket.close();
            // the socket is really closed once the thread blocked in accept() has left it
            mAcceptThread.join(2000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void addUser(String name, String pwd, String email) {
        User user = mUsersByName.get(name);
        if (user == null) {
            user = new User(String.valueOf(mNextUserId++), name, pwd, email);
            mUsersByName.put(name, user);
            mUsersById.put(user.id, user);
        } else {
            user.pwd = pwd;
            user.email = email;
        }
    }

    /** Binds devId (as the app sends it, prefix included) to an existing user, by the server's rules. */
    public synchronized void bind(String userName, String devId, String devName, int userRight) {
        User user = mUsersByName.get(userName);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + userName);
        }
        int code = bindDev(user, devId, devName, "", userRight);
        if (code != DevAndUserManager.ULIFE20_SUCCESS) {
            throw new IllegalStateException("bind " + devId + " for " + userName + " failed: " + code);
        }
    }

    /** The last check-code mail sent to the user (the line printed when it was sent), or null. */
    public synchronized String lastMail(String userName) {
        User user = mUsersByName.get(userName);
        return user == null ? null : user.lastMail;
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            final Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "account-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(SO_TIMEOUT_MS);
            String request = readRequest(new BufferedInputStream(socket.getInputStream()));
            byte[] body = answer(request).getBytes(StandardCharsets.UTF_8);
            String header = "HTTP/1.1 200 OK\r\nContent-Type: text/html;\r\nContent-Length:" + body.length + "\r\n\r\n";
            byte[] head = header.getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[head.length + body.length];
            System.arraycopy(head, 0, reply, 0, head.length);
            System.arraycopy(body, 0, reply, head.length, body.length);
            OutputStream out = socket.getOutputStream();
            out.write(reply);
            out.flush();
        } catch (IOException ignored) {
            // the client went away or timed out; nothing to answer
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request body, or null when the framing is broken (no header end or no Content-Length). */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0 || head.size() >= MAX_HEADER) {
                return null;
            }
            head.write(b);
            // progress through "\r\n\r\n": even positions want '\r', odd ones '\n'
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        int length = -1;
        for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        if (length < 0) {
            return null;
        }
        byte[] body = in.readNBytes(length);
        return body.length == length ? new String(body, StandardCharsets.UTF_8) : null;
    }

    private String answer(String request) {
        JSONObject req = null;
        try {
            req = request == null ? null : JSON.parseObject(request);
        } catch (RuntimeException e) {
            // not JSON: answered with ULIFE20_JSON_FIELD_ERR
        }
        String cmdType = req == null ? null : req.getString("cmdType");
        JSONObject resp = new JSONObject(true);
        if (cmdType != null) {
            resp.put("cmdType", cmdType.endsWith("Req") ? cmdType.substring(0, cmdType.length() - 3) + "Resp" : cmdType);
        }
        resp.put("resultCode", DevAndUserManager.ULIFE20_JSON_FIELD_ERR);
        if (cmdType != null) {
            int code;
            synchronized (this) {
                code = handle(cmdType, req, resp);
            }
            resp.put("resultCode", code);
        }
        return resp.toJSONString();
    }

    private int handle(String cmdType, JSONObject req, JSONObject resp) {
        switch (cmdType) {
            case "LoginReq":
                return login(req, resp);
            case "RegisterReq":
                return register(req);
            case "ChangePwdReq":
                return changePwd(req);
            case "SendCheckCodeReq":
                return sendCheckCode(req);
            case "UseCheckCodeChangePwdReq":
                return useCheckCode(req);
            case "GetDevListReq":
            case "BindDevReq":
            case "UnBindDevReq":
            case "ChangeDevAttrReq":
                return deviceCall(cmdType, req, resp);
            default:
                return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
    }

    private int login(JSONObject req, JSONObject resp) {
        String name = text(req, "userName");
        String pwd = text(req, "pwd");
        if (name == null || pwd == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        User user = mUsersByName.get(name);
        if (user == null) {
            return DevAndUserManager.ULIFE20_USER_NOT_EXIST;
        }
        if (!user.pwd.equals(pwd)) {
            return DevAndUserManager.ULIFE20_PSWD_ERR;
        }
        resp.put("userId", user.id);
        JSONObject mds = new JSONObject(true);
        mds.put("IP", "127.0.0.1");
        mds.put("Port", String.valueOf(getPort()));
        resp.put("MDS", mds);
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int register(JSONObject req) {
        String name = text(req, "userName");
        String pwd = text(req, "pwd");
        String email = text(req, "email");
        if (name == null || pwd == null || email == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        if (mUsersByName.containsKey(name)) {
            return DevAndUserManager.ULIFE20_USERNAME_IS_USED;
        }
        if (email.indexOf('@') < 0) {
            return DevAndUserManager.ULIFE20_USER_EMAIL_ADDR_INVALID;
        }
        addUser(name, pwd, email);
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int changePwd(JSONObject req) {
        String name = text(req, "userName");
        String newPwd = text(req, "newPwd");
        String oldPwd = text(req, "oldPwd");
        if (name == null || newPwd == null || oldPwd == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        User user = mUsersByName.get(name);
        if (user == null) {
            return DevAndUserManager.ULIFE20_USER_NOT_EXIST;
        }
        if (!user.pwd.equals(oldPwd)) {
            return DevAndUserManager.ULIFE20_PSWD_ERR;
        }
        user.pwd = newPwd;
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int sendCheckCode(JSONObject req) {
        String name = text(req, "userName");
        Integer expireTime = integer(req, "expireTime");
        if (name == null || expireTime == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        User user = mUsersByName.get(name);
        if (user == null) {
            return DevAndUserManager.ULIFE20_USER_NOT_EXIST;
        }
        user.checkCode = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        user.checkCodeExpiry = System.currentTimeMillis() + expireTime * 1000L;
        user.lastMail = "[mail] to " + user.email + ": check code for " + user.name + " is " + user.checkCode;
        System.out.println(user.lastMail);
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int useCheckCode(JSONObject req) {
        String name = text(req, "userName");
        String newPwd = text(req, "newPwd");
        String code = text(req, "checkCode");
        if (name == null || newPwd == null || code == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        User user = mUsersByName.get(name);
        if (user == null) {
            return DevAndUserManager.ULIFE20_USER_NOT_EXIST;
        }
        if (user.checkCode == null || !user.checkCode.equals(code)) {
            return DevAndUserManager.ULIFE20_CHECKCODE_ERR;
        }
        if (System.currentTimeMillis() > user.checkCodeExpiry) {
            return DevAndUserManager.ULIFE20_CHECKCODE_TIMEOUT;
        }
        user.pwd = newPwd;
        user.checkCode = null;
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int deviceCall(String cmdType, JSONObject req, JSONObject resp) {
        String userId = text(req, "userId");
        if (userId == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        User user = mUsersById.get(userId);
        if (user == null) {
            return DevAndUserManager.ULIFE20_USER_NOT_EXIST;
        }
        if (cmdType.equals("GetDevListReq")) {
            JSONArray devs = new JSONArray();
            for (Binding b : user.devs.values()) {
                JSONObject dev = new JSONObject(true);
                dev.put("devId", b.devId);
                dev.put("streamName", "admin");
                dev.put("streamPwd", b.streamPwd);
                dev.put("devName", b.devName);
                dev.put("userRight", b.userRight);
                devs.add(dev);
            }
            resp.put("devs", devs);
            return DevAndUserManager.ULIFE20_SUCCESS;
        }
        String devId = text(req, "devId");
        if (devId == null) {
            return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
        }
        JSONObject devInfo = req.get("devInfo") instanceof JSONObject ? req.getJSONObject("devInfo") : null;
        String devName = devInfo == null ? null : text(devInfo, "devName");
        if (cmdType.equals("BindDevReq")) {
            Integer right = integer(req, "userRight");
            if (right == null && devInfo != null) {
                right = integer(devInfo, "userRight");
            }
            if (right == null || (right != 0 && right != 1)) {
                return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
            }
            String streamPwd = devInfo == null ? null : devInfo.getString("streamPwd");
            return bindDev(user, devId, devName == null ? devId : devName, streamPwd == null ? "" : streamPwd, right);
        }
        Binding binding = user.devs.get(devId);
        if (cmdType.equals("ChangeDevAttrReq")) {
            if (devName == null) {
                return DevAndUserManager.ULIFE20_JSON_FIELD_ERR;
            }
            if (binding == null) {
                return DevAndUserManager.ULIFE20_DEVICE_NOT_BINDED_BY_SELF;
            }
            binding.devName = devName;
            return DevAndUserManager.ULIFE20_SUCCESS;
        }
        // UnBindDevReq
        if (binding == null) {
            return DevAndUserManager.ULIFE20_DEVICE_NOT_BINDED_BY_SELF;
        }
        user.devs.remove(devId);
        if (user.id.equals(mOwners.get(devId))) {
            mOwners.remove(devId);
        }
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    private int bindDev(User user, String devId, String devName, String streamPwd, int userRight) {
        if (user.devs.containsKey(devId)) {
            return DevAndUserManager.ULIFE20_DEVICE_BINDED_BY_SELF;
        }
        String owner = mOwners.get(devId);
        if (userRight == 0) {
            if (owner != null) {
                return DevAndUserManager.ULIFE20_DEVICE_OWNER_OTHER;
            }
            mOwners.put(devId, user.id);
        } else if (owner == null) {
            return DevAndUserManager.ULIFE20_DEVICE_NO_OWNER;
        }
        user.devs.put(devId, new Binding(devId, devName, streamPwd, userRight));
        return DevAndUserManager.ULIFE20_SUCCESS;
    }

    /** A non-empty string field, or null. */
    private static String text(JSONObject o, String key) {
        Object v = o.get(key);
        String s = v == null ? null : v.toString();
        return s == null || s.isEmpty() ? null : s;
    }

    /** An integer field (number or numeric string), or null. */
    private static Integer integer(JSONObject o, String key) {
        try {
            return o.getInteger(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The device id prefix the app puts before a uid, as DevAndUserManager.getDevSuf() builds it. */
    static String devIdPrefix() {
        return DevAndUserManager.isChinese(Locale.getDefault()) ? "0101010000" : "9001010000";
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: standin.AccountServer <port> [user:password[:uid,uid...]]...");
            System.exit(2);
        }
        AccountServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            if (parts.length < 2) {
                System.err.println("ignored (want user:password[:uid,...]): " + args[i]);
                continue;
            }
            server.addUser(parts[0], parts[1], parts[0] + "@example.com");
            if (parts.length == 3) {
                for (String uid : parts[2].split(",")) {
                    if (!uid.isEmpty()) {
                        server.bind(parts[0], devIdPrefix() + uid, uid, 0);
                    }
                }
            }
        }
        System.out.println("AccountServer listening on 127.0.0.1:" + server.getPort());
        server.mAcceptThread.join();
    }
}
