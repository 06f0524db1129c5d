/*
 * Implements Api by building one JSON command per operation, with cmdType taken from CMD_ENUM plus
 * that operation's fields, and sending it over a raw TCP socket framed as a minimal HTTP POST.
 * Account operations (login, password changes, check code, register) go to
 * DevAndUserManager.getIpaddrsss/getPort. Device operations first require user info in
 * DevAndUserManager and go to its device-manager IP and port. Each send runs on a new thread:
 * connectService writes the header and body, readStream gathers the reply until Content-Length is
 * satisfied, and the text after the blank line is posted to onSuccess on the main looper. A null
 * callback throws; empty required parameters are reported through onFailed before any network
 * work.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage;

import android.goscam.dbg.dbg;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusUserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UlifePlusApiSocImp implements Api {
    /**
     * Created in the constructor on the calling thread's Looper, then replaced with a main-looper
     * Handler before each success is posted.
     */
    private Handler mHandler;
    private Socket mSocket;
    private static volatile UlifePlusApiSocImp sUlifePlusApiSocImp;
    /**
     * Milliseconds; the same 5 s limit is used both for connecting and for each blocking read.
     */
    private static final int TIME_OUT_TIME=5*1000;
    /**
     * Case-insensitive, capturing only the digits, so both "Content-Length: 12" and
     * "content-length:12" match with group 1 = "12".
     */
    private static final Pattern CONTENT_LENGTH=Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private UlifePlusApiSocImp() {
        mHandler = new Handler();
    }

    /**
     * 获取单例对象
     *
     * @return
     */
    public static UlifePlusApiSocImp getInstance() {
        // The volatile field plus the second null check inside the lock ensures at most one
        // instance is created even when several threads race here.
        if (sUlifePlusApiSocImp == null) {
            synchronized (UlifePlusApiSocImp.class) {
                if (sUlifePlusApiSocImp == null) {
                    sUlifePlusApiSocImp = new UlifePlusApiSocImp();
                }
            }
        }
        return sUlifePlusApiSocImp;

    }

    @Override
    public void getDevlist(final RequestCallBack callBack) throws Exception {
        // Every outcome is reported through the callback, so without one the call cannot report
        // anything and fails fast.
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        DevAndUserManager devAndUserManager = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = devAndUserManager.getUserInfo();
        if (userInfo != null) {
            String userId = userInfo.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                JSONObject jsonObject = new JSONObject();
                // The sent payload looks like {"cmdType":"GetDevListReq","userId":"<id>"}.
                jsonObject.put("cmdType", CMD_ENUM.GET_DEV_LIST_REQ.getValue());
                jsonObject.put("userId", userId);
                // Uses the address stored through setDevManagerIp/setDevManagerPort rather than
                // the locale defaults used for account requests.
                String devManagerIp = devAndUserManager.getDevManagerIp();
                int devManagerPort=devAndUserManager.getDevManagerPort();
                connectService( devManagerIp, devManagerPort, jsonObject.toString().getBytes(), callBack);
            }
        } else {
            callBack.onFailed("not logged in");
        }
    }

    @Override
    public void addDev(String devId, boolean isOwner, String devName, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId)) {
            callBack.onFailed("param is null");
            return;
        }
        DevAndUserManager devAndUserManager = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = devAndUserManager.getUserInfo();
        if (userInfo != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.BIND_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());
            String devSuf = devAndUserManager.getDevSuf();

            // The server expects the domain-prefixed ID: with a Chinese locale, "ABC" becomes
            // "0101010000ABC"; if the locale is null, the ID is sent unchanged.
            jsonObject.put("devId", devSuf!=null?(devSuf+devId):devId);
            // Encodes ownership as 0 for owner and 1 for an ordinary user, so isOwner=true sends
            // userRight 0.
            jsonObject.put("userRight", isOwner ? 0 : 1);//0 管理员 1普通用户
            // devInfo is a nested JSON object that carries only devName here; a null devName
            // leaves the key out, following org.json put semantics.
            jsonObject.put("devInfo", new JSONObject().put("devName", devName));
            String devManagerIp = devAndUserManager.getDevManagerIp();
            int devManagerPort=devAndUserManager.getDevManagerPort();
            connectService( devManagerIp, devManagerPort, jsonObject.toString().getBytes(), callBack);
        } else {
            callBack.onFailed("not logged in");
        }
    }

    @Override
    public void deleteDev(String devId, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId)) {
            callBack.onFailed("param is null");
            return;
        }
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = devAndUserManager.getUserInfo();
        if (userInfo != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.UN_BIND_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());
            // The same prefixing rule as addDev, so an ID that was added can be removed with the
            // same bare value.
            String devSuf = DevAndUserManager.getInstance().getDevSuf();

            jsonObject.put("devId",  devSuf!=null?(devSuf+devId):devId);
            String devManagerIp = devAndUserManager.getDevManagerIp();
            int devManagerPort=devAndUserManager.getDevManagerPort();
            connectService( devManagerIp, devManagerPort, jsonObject.toString().getBytes(), callBack);
        } else {
            callBack.onFailed("not logged in");
        }
    }

    @Override
    public void updateDev(String devId, String devName, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(devName)) {
            callBack.onFailed("param is null");
            return;
        }
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = devAndUserManager.getUserInfo();
        if (userInfo != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.UPDATE_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());
            String devSuf = devAndUserManager.getDevSuf();
            // devId is reassigned so that the top-level field and the serialized devInfo both
            // carry the prefixed ID.
            devId=devSuf!=null?(devSuf+devId):devId;
            jsonObject.put("devId", devId);
            UlifeplusDevice device=new UlifeplusDevice(devId,"admin","DEVICE_PASSWORD_PLACEHOLDER",devName,0);
            // fastjson serializes the device and org.json reparses it, so devInfo nests as a JSON
            // object rather than as a quoted string.
            JSONObject devJson=new JSONObject(JSON.toJSONString(device));
            jsonObject.put("devInfo", devJson);
            String devManagerIp = devAndUserManager.getDevManagerIp();
            int devManagerPort=devAndUserManager.getDevManagerPort();
            connectService( devManagerIp, devManagerPort, jsonObject.toString().getBytes(), callBack);
        } else {
            callBack.onFailed("not logged in");
        }
    }

    @Override
    public void login(String userName, String pwd, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            callBack.onFailed("param is null");
            return;
        }
        // Only this method catches JSONException locally; the other builders let it propagate
        // through their throws clause to the caller.
        JSONObject js = new JSONObject();
        try {
            js.put("cmdType", CMD_ENUM.LOGIN_REQ.getValue());
            js.put("userName", userName);
            js.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        // The account server address comes from the ulife.server.ip/port properties or from the
        // locale-based defaults in DevAndUserManager.
        String ip = devAndUserManager.getIpaddrsss();
        int port = devAndUserManager.getPort();
        connectService( ip, port, js.toString().getBytes(), callBack);
    }

    @Override
    public void updatePwdByOldPwd(String userName, String newPwd, String oldPwd, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(oldPwd)) {
            callBack.onFailed("param is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.UPDATE_PWD_BY_OLD_PWD_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("newPwd", newPwd);
        jsonObject.put("oldPwd", oldPwd);
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        String ip = devAndUserManager.getIpaddrsss();
        int port = devAndUserManager.getPort();
        connectService( ip, port, jsonObject.toString().getBytes(), callBack);
    }

    @Override
    public void getForgetPwdCheckCode(String name, int productKey, int expireTime, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(name)) {
            callBack.onFailed("param is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.GET_CHECK_CODE_REQ.getValue());
        jsonObject.put("userName", name);
        // productKey is sent as a number here, while register sends its String productKey under
        // the key "customKey".
        jsonObject.put("productKey", productKey);
        jsonObject.put("expireTime", expireTime);
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        String ip = devAndUserManager.getIpaddrsss();
        int port = devAndUserManager.getPort();
        connectService( ip, port, jsonObject.toString().getBytes(), callBack);

    }

    @Override
    public void updatePwdByCheckCode(String userName, String newPwd, String checkCode, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(checkCode)) {
            callBack.onFailed("param is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.UPDATE_PWD_BY_CHECK_CODE_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("newPwd", newPwd);
        jsonObject.put("checkCode", checkCode);
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        String ip = devAndUserManager.getIpaddrsss();
        int port = devAndUserManager.getPort();
        connectService( ip, port, jsonObject.toString().getBytes(), callBack);
    }

    @Override
    public void register(String userName, String pwd, String email,  String productKey,int expireTime,final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(email)) {
            callBack.onFailed("param is null");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.REGISTER_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("pwd", pwd);
        jsonObject.put("email", email);
        jsonObject.put("expireTime", expireTime);
        jsonObject.put("customKey", productKey);
        DevAndUserManager devAndUserManager =DevAndUserManager.getInstance();
        String ip = devAndUserManager.getIpaddrsss();
        int port = devAndUserManager.getPort();
        connectService( ip, port, jsonObject.toString().getBytes(), callBack);
    }

    private void connectServiceOverHttp(final String ip, final int port, final byte[] datas, final RequestCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ip + ":" + port);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(datas);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        byte[] bytes = getBytesByInputStream(is);
                        final String s = new String(bytes, "utf-8");
                        mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(s);
                            }
                        });
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Convert byte[] From InputStream
     * The is is nullable
     *
     * @param is
     * @return
     */
    private byte[] getBytesByInputStream(InputStream is) {
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        byte[] buffer = new byte[1024 * 8];
        int length = 0;
        try {
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
    /**
     * Opens a fresh socket on a new thread for each call and always closes it in finally, so no
     * connection is shared between requests.
     */
    private void connectService(final String ip, final int port, final byte[] datas, final RequestCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket=new Socket();
                try {
                    if(!socket.isConnected()){
                        socket.connect(new InetSocketAddress(ip, port),TIME_OUT_TIME);
                    }
                    // A read that blocks longer than TIME_OUT_TIME throws SocketTimeoutException,
                    // an IOException, which is reported through onFailed.
                    socket.setSoTimeout(TIME_OUT_TIME);
                    OutputStream os = socket.getOutputStream();
                    InputStream is=socket.getInputStream();
                    // Content-Length is the byte length of datas, which the callers produce with
                    // the platform default charset; a 42-byte body gives "Content-Length:42".
                    String header = "POST HTTP/1.1 \r\n" +
                            "Content-Type: text/html;\r\n" +
                            "Content-Length:" + datas.length + "\r\n\r\n";
                    os.write(header.getBytes());
                    os.write(datas);
                    os.flush();
                    // Blocks until readStream sees the whole declared body or the peer closes the
                    // connection.
                    byte[] bytes=readStream(is);
                    String s=new String(bytes);
                    if(!TextUtils.isEmpty(s)){
                        // The text after the first blank line is taken as the body. If the reply
                        // has no body, split drops the trailing empty string, splits[1] throws,
                        // and the generic catch reports the exception's message.
                        String[] splits = s.split("\r\n\r\n");
                        dbg.d("dev connectService:"+splits[1]);
                        final String body = splits[1];
                        // Success is delivered on the main thread, so callers may touch UI from
                        // onSuccess.
                        mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(body);
                            }
                        });
                    }else {
                        // An empty reply, such as a connection closed before any byte arrived, is
                        // reported as "no reply".
                        callback.onFailed("no reply");
                    }
                    os.close();
                    is.close();
                } catch (IOException e) {
                    callback.onFailed(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    callback.onFailed(e.getMessage());
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs on every path, including timeouts and parse errors.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    //读取流中的数据, 直到收齐Content-Length所示的正文或对方关闭连接
    public static byte[] readStream(InputStream inStream) throws Exception {
        // Collects the reply in memory, rescanning the whole buffer after each chunk of up to 1024
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int count;
        // If the peer closes before the declared length arrives, read returns -1 and the partial
        // bytes are returned as they are.
        while ((count = inStream.read(b)) != -1) {
            out.write(b, 0, count);
            // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets
            // for the length check below.
            String s = out.toString("ISO-8859-1");
            int end = s.indexOf("\r\n\r\n");
            Matcher m = CONTENT_LENGTH.matcher(s);
            // Stops once the header ends and the bytes after the blank line reach Content-Length:
            // with the header ending at index 40 and Content-Length 10, a buffer of 54 bytes gives
            // 54 - 40 - 4 = 10 and breaks. A match found after the header end is ignored.
            if (end >= 0 && m.find() && m.start() < end && out.size() - end - 4 >= Integer.parseInt(m.group(1))) {
                break;
            }
        }
        return out.toByteArray();
    }
}
