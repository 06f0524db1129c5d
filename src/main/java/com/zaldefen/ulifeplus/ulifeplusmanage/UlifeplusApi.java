/*
 * Sends account and device-binding requests as JSON to remote servers and hands the parsed replies
 * to a RequestCallBack on the main thread. Each public method checks its inputs, builds a JSON
 * object tagged with a cmdType, then starts a new thread that calls connectService and posts the
 * reply back through a main-looper Handler. Account calls (login, register, password changes,
 * check code) go to the address from DevAndUserManager.getIpaddrsss and getPort. Device calls go
 * to the device-manager address that login stores in DevAndUserManager after a successful reply,
 * so login must succeed before device calls can reach a server. Device ids carry the manager's
 * devSuf prefix on the wire: it is prepended on requests and stripped from listed devices.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obravia.ulifesocket.jni.UlifeSocket;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusUserInfo;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BaseResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BindDevResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.GetDevListResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.LoginResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.UnBindDevResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.UpdateDevResp;
import com.tutk.IOTC.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance; all request methods share one Handler and
 * read their endpoints and login state from the DevAndUserManager singleton.
 */
public class UlifeplusApi implements Api {
    private static final int TIME_OUT_TIME = 5000;

    /**
     * Bound to the main looper, so every callback below runs on the UI thread, even though the
     * network exchange runs on a worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Socket mSocket;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private UlifeplusApi() {
    }

    /**
     * Volatile so that a thread passing the first null check in getInstance never sees a partly
     * built instance.
     */
    private static volatile UlifeplusApi sUlifeplusApi;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static UlifeplusApi getInstance() {
        if (sUlifeplusApi == null) {
            synchronized (UlifeplusApi.class) {
                if (sUlifeplusApi == null) {
                    sUlifeplusApi = new UlifeplusApi();
                }
            }
        }
        return sUlifeplusApi;
    }

    /**
     * Fetches the logged-in user's device list from the device manager, strips the devSuf prefix
     * from each id, stores the list in DevAndUserManager and reports the reply. A null callback
     * throws, and a missing login fails at once on the caller's thread.
     */
    @Override
    public void getDevlist(final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        final DevAndUserManager instance = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = instance.getUserInfo();
        // The logged-in check is only whether user info is set; login sets it after a successful
        // reply.
        if (userInfo != null) {
            String userId = userInfo.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmdType", CMD_ENUM.GET_DEV_LIST_REQ.getValue());
                jsonObject.put("userId", userId);

                // The socket call blocks, so it runs on a fresh thread; each call to this method
                // starts its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String resp = connectService(instance.getDevManagerIp()
                                , instance.getDevManagerPort(), jsonObject.toString());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty or null reply from connectService counts as a failed
                                // connection, before any parsing is attempted.
                                if (TextUtils.isEmpty(resp)) {
                                    callBack.onFailed("Connect Failed");
                                } else {
                                    GetDevListResp getDevListResp = JSON.parseObject(resp, GetDevListResp.class);
                                    // A reply that parses but has no devs field gives a null list;
                                    // it is still stored and reported as success below.
                                    List<UlifeplusDevice> devs = getDevListResp == null ? null : getDevListResp.getDevs();
                                    String devSuf = instance.getDevSuf();
                                    if (devs != null && devs.size() > 0) {
                                        for (UlifeplusDevice device : devs) {
                                            String devId = device.getDevId();
                                            // Removes the prefix that addDev and the other device
                                            // calls prepend. For example, with devSuf "AB" the
                                            // server id "AB123" becomes "123"; an id without the
                                            // prefix is kept as it is.
                                            if (devSuf != null && devId.startsWith(devSuf)) {
                                                devId = devId.substring(devSuf.length());
                                            }
                                            device.setDevId(devId);
                                        }
                                    }

                                    // The stripped ids are changed in place on the device objects,
                                    // so the stored list and the list inside the reply passed to
                                    // onSuccess both hold the unprefixed ids.
                                    if (getDevListResp != null) {
                                        instance.setUlifeplusDevices(devs);
                                        callBack.onSuccess(getDevListResp);
                                    } else {
                                        callBack.onFailed("get devices failed");
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        } else {
            callBack.onFailed("not logged in");
        }
    }

    /**
     * Binds a device to the logged-in user. Empty devId and missing login fail at once on the
     * caller's thread; otherwise the bind request goes to the device-manager address on a worker
     * thread.
     */
    @Override
    public void addDev(String devId, boolean isOwner, String devName, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId)) {
            callBack.onFailed("param is null");
            return;
        }
        final DevAndUserManager instance = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = instance.getUserInfo();
        if (userInfo != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.BIND_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());
            // The caller passes the bare id, and the server sees devSuf plus that id. For example,
            // devSuf "AB" and devId "123" are sent as "AB123"; with a null devSuf the id is sent
            // unchanged.
            String devSuf = instance.getDevSuf();
            if (devSuf != null) {
                devId = devSuf + devId;
            }
            jsonObject.put("devId", devId);
            // Owners are sent as 0 and everyone else as 1. The same value is passed as the last
            // argument of the UlifeplusDevice constructor on the next line.
            jsonObject.put("userRight", isOwner ? 0 : 1);
            UlifeplusDevice device = new UlifeplusDevice(devId, "admin", "<device-password>", devName, isOwner ? 0 : 1);
            // The device object is serialized with fastjson and reparsed into an org.json object,
            // so it nests as a JSON object under devInfo rather than as a quoted string.
            String jsonString = JSON.toJSONString(device);
            JSONObject jsonDev = new JSONObject(jsonString);
            jsonObject.put("devInfo", jsonDev);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String resp = connectService(instance.getDevManagerIp()
                            , instance.getDevManagerPort(), jsonObject.toString());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The server's result code is not examined here; any reply that parses
                            // is passed to onSuccess, and the caller must read the code from the
                            // BindDevResp.
                            if (TextUtils.isEmpty(resp)) {
                                callBack.onFailed("Connect Failed");
                            } else {
                                BindDevResp bindDevResp = JSON.parseObject(resp, BindDevResp.class);
                                if (bindDevResp != null) {
                                    callBack.onSuccess(bindDevResp);
                                } else {
                                    callBack.onFailed("bind device failed");
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            callBack.onFailed("not logged in");
        }
    }

    /**
     * Unbinds a device from the logged-in user. It has the same order of checks and the same
     * threading as addDev, but sends only the user id and the prefixed device id.
     */
    @Override
    public void deleteDev(String devId, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId)) {
            callBack.onFailed("param is null");
            return;
        }
        final DevAndUserManager instance = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = instance.getUserInfo();
        if (userInfo != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.UN_BIND_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());

            // Reads the same singleton as the instance variable above, so devSuf comes from the
            // same manager the endpoint is taken from.
            String devSuf = DevAndUserManager.getInstance().getDevSuf();
            if (devSuf != null) {
                devId = devSuf + devId;
            }
            jsonObject.put("devId", devId);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String resp = connectService(instance.getDevManagerIp()
                            , instance.getDevManagerPort(), jsonObject.toString());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(resp)) {
                                callBack.onFailed("Connect Failed");
                            } else {
                                UnBindDevResp unBindDevResp = JSON.parseObject(resp, UnBindDevResp.class);
                                if (unBindDevResp != null) {
                                    callBack.onSuccess(unBindDevResp);
                                } else {
                                    callBack.onFailed("unbind device failed");
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            callBack.onFailed("not logged in");
        }
    }

    /**
     * Renames a device on the device manager. Both devId and devName must be non-empty, and the id
     * is prefixed with devSuf before it goes into both the top-level devId and the nested devInfo.
     */
    @Override
    public void updateDev(String devId, String devName, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(devName)) {
            callBack.onFailed("param is null");
            return;
        }
        final DevAndUserManager devAndUserManager = DevAndUserManager.getInstance();
        UlifeplusUserInfo userInfo = devAndUserManager.getUserInfo();
        if (userInfo != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmdType", CMD_ENUM.UPDATE_DEV_REQ.getValue());
            jsonObject.put("userId", userInfo.getUserId());

            String devSuf = devAndUserManager.getDevSuf();
            if (devSuf != null) {
                devId = devSuf + devId;
            }
            jsonObject.put("devId", devId);

            // Passes 0 as the last constructor argument, the value addDev uses for an owner,
            // whatever the caller's actual right is.
            UlifeplusDevice device = new UlifeplusDevice(devId, "admin", "<device-password-2>", devName, 0);
            String jsonString = JSON.toJSONString(device);
            JSONObject devJson = new JSONObject(jsonString);
            jsonObject.put("devInfo", devJson);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String resp = connectService(devAndUserManager.getDevManagerIp()
                            , devAndUserManager.getDevManagerPort(), jsonObject.toString());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(resp)) {
                                callBack.onFailed("Connect Failed");
                            } else {
                                UpdateDevResp updateDevResp = JSON.parseObject(resp, UpdateDevResp.class);
                                if (updateDevResp != null) {
                                    callBack.onSuccess(updateDevResp);
                                } else {
                                    callBack.onFailed("update device failed");
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            callBack.onFailed("not logged in");
        }
    }

    /**
     * Sends the user name and password to the account server. When the reply's result code equals
     * DevAndUserManager.ULIFE20_SUCCESS, it stores the user info and the device-manager address
     * that later device calls use.
     */
    @Override
    public void login(final String userName, final String pwd, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            callBack.onFailed("param is null");
            return;
        }
        final JSONObject js = new JSONObject();
        // JSONException is caught here, while the other methods let put failures escape through
        // their throws Exception clause to the caller.
        try {
            js.put("cmdType", CMD_ENUM.LOGIN_REQ.getValue());
            js.put("userName", userName);
            js.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The singleton is read on the worker thread, so the account address in effect
                // when the thread runs is the one used.
                final DevAndUserManager instance = DevAndUserManager.getInstance();
                final String resp = connectService(instance.getIpaddrsss(), instance.getPort(), js.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(resp)) {
                            callBack.onFailed("Connect Failed");
                        } else {
                            LoginResp loginResp = JSON.parseObject(resp, LoginResp.class);
                            if (loginResp != null) {
                                int resultCode = loginResp.getResultCode();
                                // Only a success code updates the stored state. With any other
                                // code, earlier login state in DevAndUserManager is left as it
                                // was.
                                if (resultCode == DevAndUserManager.ULIFE20_SUCCESS) {
                                    LoginResp.MDSBean mds = loginResp.getMDS();
                                    String userId = loginResp.getUserId();
                                    UlifeplusUserInfo userInfo = new UlifeplusUserInfo(userName, userId, pwd);
                                    instance.setUserInfo(userInfo);
                                    // The MDS block supplies the device-manager address; the port
                                    // is kept both in the combined "ip:port" string and as a
                                    // number parsed with Integer.valueOf.
                                    instance.setDevManagerUrl(mds.getIP() + ":" + mds.getPort());
                                    instance.setDevManagerIp(mds.getIP());
                                    instance.setDevManagerPort(Integer.valueOf(mds.getPort()));
                                }
                                // onSuccess is called for any reply that parses, including
                                // non-success result codes, so callers must check getResultCode
                                // themselves.
                                callBack.onSuccess(loginResp);
                            } else {
                                callBack.onFailed("login failed");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Changes the password by sending the user name with the old and new passwords to the account
     * server. It does not require a stored login and does not change the stored user info.
     */
    @Override
    public void updatePwdByOldPwd(final String userName, final String newPwd, final String oldPwd, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(oldPwd)) {
            callBack.onFailed("param is null");
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.UPDATE_PWD_BY_OLD_PWD_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("newPwd", newPwd);
        jsonObject.put("oldPwd", oldPwd);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevAndUserManager instance = DevAndUserManager.getInstance();
                final String resp = connectService(instance.getIpaddrsss(), instance.getPort(), jsonObject.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(resp)) {
                            callBack.onFailed("Connect Failed");
                        } else {
                            // The reply is parsed only as BaseResp, and any parsed reply goes to
                            // onSuccess whatever its result code.
                            BaseResp updatePwdByPwdResp = JSON.parseObject(resp, BaseResp.class);
                            if (updatePwdByPwdResp != null) {
                                callBack.onSuccess(updatePwdByPwdResp);
                            } else {
                                callBack.onFailed("update pwd by pwd failed");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the account server to issue a check code for the named user. productKey and expireTime
     * are sent unchanged, and only the name is checked for emptiness.
     */
    @Override
    public void getForgetPwdCheckCode(String name, int productKey, int expireTime, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(name)) {
            callBack.onFailed("param is null");
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.GET_CHECK_CODE_REQ.getValue());
        jsonObject.put("userName", name);
        jsonObject.put("productKey", productKey);
        jsonObject.put("expireTime", expireTime);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevAndUserManager instance = DevAndUserManager.getInstance();
                final String resp = connectService(instance.getIpaddrsss(), instance.getPort(), jsonObject.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(resp)) {
                            callBack.onFailed("Connect Failed");
                        } else {
                            BaseResp sendCodeResp = JSON.parseObject(resp, BaseResp.class);
                            if (sendCodeResp != null) {
                                callBack.onSuccess(sendCodeResp);
                            } else {
                                callBack.onFailed("send check code failed");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets a new password using a check code obtained through getForgetPwdCheckCode. All three
     * strings must be non-empty before anything is sent.
     */
    @Override
    public void updatePwdByCheckCode(final String userName, final String newPwd, final String checkCode, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(checkCode)) {
            callBack.onFailed("param is null");
            return;
        }

        // Taken on the caller's thread here, while most other account methods look it up inside
        // the worker thread; the singleton is the same either way.
        final DevAndUserManager instance = DevAndUserManager.getInstance();

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.UPDATE_PWD_BY_CHECK_CODE_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("newPwd", newPwd);
        jsonObject.put("checkCode", checkCode);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String resp = connectService(instance.getIpaddrsss(), instance.getPort(), jsonObject.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(resp)) {
                            callBack.onFailed("Connect Failed");
                        } else {
                            BaseResp updatePwdByCheckCodeResp = JSON.parseObject(resp, BaseResp.class);
                            if (updatePwdByCheckCodeResp != null) {
                                callBack.onSuccess(updatePwdByCheckCodeResp);
                            } else {
                                callBack.onFailed("update pwd by check code failed");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Registers a new account. userName, pwd and email must be non-empty; customKey may be empty
     * or null and is put into the request as given.
     */
    @Override
    public void register(String userName, String pwd, String email, String customKey, int expireTime, final RequestCallBack callBack) throws Exception {
        if (callBack == null) {
            throw new Exception("callback is null");
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(email)) {
            callBack.onFailed("param is null");
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("cmdType", CMD_ENUM.REGISTER_REQ.getValue());
        jsonObject.put("userName", userName);
        jsonObject.put("pwd", pwd);
        jsonObject.put("email", email);
        jsonObject.put("expireTime", expireTime);
        jsonObject.put("customKey", customKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevAndUserManager instance = DevAndUserManager.getInstance();
                final String resp = connectService(instance.getIpaddrsss(), instance.getPort(), jsonObject.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(resp)) {
                            callBack.onFailed("Connect Failed");
                        } else {
                            BaseResp registerResp = JSON.parseObject(resp, BaseResp.class);
                            if (registerResp != null) {
                                callBack.onSuccess(registerResp);
                            } else {
                                callBack.onFailed("register failed");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * HTTP alternative to connectService. It POSTs the raw bytes to the root path of ip:port and
     * decodes the body as UTF-8 only when the status is 200. Other status codes and any thrown
     * IOException give null.
     */
    private String connectServiceOverHttp(String ip, int port, byte[] datas) {
        try {
            URL url = new URL("http://" + ip + ":" + port);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(datas);
            // getResponseCode sends the request and waits for the status line, so the body written
            // above is transmitted at this point.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                byte[] resp = getBytesByInputStream(is);
                return new String(resp, "utf-8");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the request through the native UlifeSocket and returns its response.
     */
    private String connectService(String ip, int port, String datas) {
        // The native call fills the one-element array with an error code, which is dropped here.
        // Callers see only the returned string and treat an empty or null result as a connection
        // failure.
        int[] errCode = new int[1];
        return UlifeSocket.getInstance().connectServer(ip, String.valueOf(port), 15, datas, errCode);
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and closes both streams in finally. If a
     * read throws, it returns null instead of partial data.
     */
    private byte[] getBytesByInputStream(InputStream is) {
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);

        byte[] buffer = new byte[1024 * 8];
        int length = 0;
        try {
            // The loop stops at the first read that returns 0 or less; -1 marks the end of the
            // stream.
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            // Flushing the buffered stream is needed before toByteArray, or the last partly filled
            // buffer would be missing from the result.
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
     * Builds a fixed 20-byte header for a body of len bytes: a 4-byte ASCII tag at offset 0, int
     * fields at 4, 8 and 16, a short at 12 and single bytes at 14 and 15. The ints and short are
     * encoded with the Packet big-endian helpers.
     */
    private byte[] getHeader(int len) {
        byte[] header = new byte[20];
        // Copies exactly 4 bytes of the tag into offsets 0 to 3.
        System.arraycopy("gsmp".getBytes(), 0, header, 0, 4);
        System.arraycopy(Packet.intToByteArray_Big(0), 0, header, 4, 4);
        // Only the length field depends on the argument; every other field is the same for each
        // call.
        System.arraycopy(Packet.intToByteArray_Big(len), 0, header, 8, 4);
        System.arraycopy(Packet.shortToByteArray_Big((short) 1), 0, header, 12, 2);
        // Bytes 14 and 15 are set directly, and the final int at 16 is written as 0, leaving the
        // array exactly filled.
        header[14] = 1;
        header[15] = 1;
        System.arraycopy(Packet.intToByteArray_Big(0), 0, header, 16, 4);
        return header;
    }
}
