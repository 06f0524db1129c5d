/*
 * Calls the UlifeplusApi singleton and the socket-based UlifePlusApiSocImp against an
 * AccountServer started for each test. await turns the callback into a return value by polling
 * until onSuccess or onFailed has stored something, and code reads the result code from a
 * BaseResp. The tests cover registration, login and password changes, device binding, and devices
 * bound by another user under an id prefix that depends on the locale. They also cover reset by
 * mailed check code and the socket reader's handling of a reply that comes late or never comes.
 * tearDown stops the server and clears the host and port properties and DevAndUserManager's
 * config, so no login carries over.
 */
package com.zaldefen.ulifeplus.ulifeplusmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.RequestCallBack;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.UlifeplusDevice;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.BaseResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.GetDevListResp;
import com.zaldefen.ulifeplus.ulifeplusmanage.model.response.LoginResp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class UlifeplusApiTest {
    private final UlifeplusApi mApi = UlifeplusApi.getInstance();
    private AccountServer mServer;

    private interface Call {
        /**
         * Throws Exception, so API calls with checked exceptions fit in a lambda.
         */
        void run(RequestCallBack cb) throws Exception;
    }

    @Before
    public void setUp() {
        mServer = TestSupport.startAccountServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("ulife.server.ip");
        System.clearProperty("ulife.server.port");
        DevAndUserManager.getInstance().clearConfig();
    }

    /** What the call hands its callback: the reply, or the failure text. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Call call) throws Exception {
        // A one-element array lets the anonymous callback store a value that the waiting thread
        // can read.
        final Object[] result = new Object[1];
        call.run(new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                result[0] = object;
            }

            @Override
            public void onFailed(String error) {
                // Failures are stored as text, so null keeps meaning that no answer has come yet.
                result[0] = "failed: " + error;
            }
        });
        TestSupport.waitFor("the reply", () -> result[0] != null);
        return (T) result[0];
    }

    private static int code(Call call) throws Exception {
        Object reply = await(call);
        // The assertion message shows the reply, so a failure text is visible when the check
        // fails.
        assertTrue(String.valueOf(reply), reply instanceof BaseResp);
        return ((BaseResp) reply).getResultCode();
    }

    private List<UlifeplusDevice> devs() throws Exception {
        // Asks the server again on each call, so the list read after an update is current.
        return ((GetDevListResp) await(mApi::getDevlist)).getDevs();
    }

    @Test
    public void registerLogInAndChangePassword() throws Exception {
        assertEquals(0, code(cb -> mApi.register("ann", "pw1", "ann@example.com", "key", 300, cb)));
        LoginResp login = await(cb -> mApi.login("ann", "pw1", cb));
        assertEquals(0, login.getResultCode());
        assertFalse(login.getUserId().isEmpty());
        // A successful login also stores the user id in DevAndUserManager.
        assertEquals(login.getUserId(), DevAndUserManager.getInstance().getUserInfo().getUserId());

        // The server answers 7 for a wrong password and 2 for an unknown user.
        assertEquals(7, code(cb -> mApi.login("ann", "bad", cb)));
        assertEquals(2, code(cb -> mApi.login("bob", "pw1", cb)));
        // The arguments run user, new password, old password: a wrong old password gives 7, and
        // after the change only the new password logs in.
        assertEquals(7, code(cb -> mApi.updatePwdByOldPwd("ann", "pw2", "bad", cb)));
        assertEquals(0, code(cb -> mApi.updatePwdByOldPwd("ann", "pw2", "pw1", cb)));
        assertEquals(7, code(cb -> mApi.login("ann", "pw1", cb)));
        assertEquals(0, code(cb -> mApi.login("ann", "pw2", cb)));
    }

    @Test
    public void bindListRenameUnbind() throws Exception {
        mServer.addUser("ann", "pw", "ann@example.com");
        assertEquals(0, code(cb -> mApi.login("ann", "pw", cb)));

        assertEquals(0, code(cb -> mApi.addDev("CAM1", true, "Door", cb)));
        // Adding the same id a second time is refused with 11.
        assertEquals(11, code(cb -> mApi.addDev("CAM1", true, "Door", cb)));
        assertEquals("CAM1", devs().get(0).getDevId());
        assertEquals("Door", devs().get(0).getDevName());

        assertEquals(0, code(cb -> mApi.updateDev("CAM1", "Garden", cb)));
        assertEquals("Garden", devs().get(0).getDevName());

        assertEquals(0, code(cb -> mApi.deleteDev("CAM1", cb)));
        assertTrue(devs().isEmpty());
    }

    @Test
    public void deviceOwnedByAnotherUserUnderTheLocalesPrefix() throws Exception {
        mServer.addUser("ann", "pw", "ann@example.com");
        mServer.addUser("bob", "pw", "bob@example.com");
        mServer.bind("ann", "9001010000CAM1", "Door", 0);
        mServer.bind("ann", "0101010000CAM2", "Yard", 0);
        assertEquals(0, code(cb -> mApi.login("bob", "pw", cb)));

        // Under the default locale the short id CAM1 matches the first binding and is refused with
        // 12, while CAM2 is accepted. After setLocale(Locale.CHINA), CAM2 matches the second
        // binding instead.
        assertEquals(12, code(cb -> mApi.addDev("CAM1", true, "Mine", cb)));
        assertEquals(0, code(cb -> mApi.addDev("CAM2", true, "Mine", cb)));
        DevAndUserManager.getInstance().setLocale(Locale.CHINA);
        assertEquals(12, code(cb -> mApi.addDev("CAM2", true, "Mine", cb)));
    }

    @Test
    public void checkCodeResetsPassword() throws Exception {
        mServer.addUser("ann", "old", "ann@example.com");
        assertEquals(2, code(cb -> mApi.getForgetPwdCheckCode("bob", 1, 300, cb)));
        assertEquals(0, code(cb -> mApi.getForgetPwdCheckCode("ann", 1, 300, cb)));
        String mail = mServer.lastMail("ann");
        // The check code is read as the last six characters of the mail.
        String checkCode = mail.substring(mail.length() - 6);

        // A wrong check code is refused with 8.
        assertEquals(8, code(cb -> mApi.updatePwdByCheckCode("ann", "new", "abcdef", cb)));
        assertEquals(0, code(cb -> mApi.updatePwdByCheckCode("ann", "new", checkCode, cb)));
        assertEquals(0, code(cb -> mApi.login("ann", "new", cb)));
        assertEquals(7, code(cb -> mApi.login("ann", "old", cb)));
    }

    @Test
    public void socketImplementationHandsBackTheReply() throws Exception {
        mServer.addUser("ann", "pw", "ann@example.com");
        // The socket implementation passes the raw JSON body to onSuccess, so the body is parsed
        // here.
        String body = await(cb -> UlifePlusApiSocImp.getInstance().login("ann", "pw", cb));
        LoginResp login = JSON.parseObject(body, LoginResp.class);
        assertEquals(0, login.getResultCode());
        assertEquals(String.valueOf(mServer.getPort()), login.getMDS().getPort());
    }

    @Test
    public void deviceListWithoutADevicePrefix() throws Exception {
        mServer.addUser("ann", "pw", "ann@example.com");
        mServer.bind("ann", "CAM1", "Door", 0);
        assertEquals(0, code(cb -> mApi.login("ann", "pw", cb)));
        // With no locale, no prefix applies and the id comes back exactly as it was bound.
        DevAndUserManager.getInstance().setLocale(null);
        assertEquals("CAM1", devs().get(0).getDevId());
    }

    /** A server that reads each request, then closes without a reply, then replies in two parts. */
    @Test
    public void socketImplementationWaitsForTheWholeReplyAndFailsWithoutOne() throws Exception {
        String body = "{\"resultCode\":7}";
        // Port 0 takes any free port on the loopback address, with a backlog of 2.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    // The first connection is closed without a reply, so that call fails with "no
                    // reply".
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        // Reads up to and including the first '}' or to the end of the stream.
                        for (int c = 0; c != '}' && c != -1; c = in.read()) {
                            // the request's JSON ends with its one closing brace
                        }
                        if (i == 1) {
                            OutputStream out = socket.getOutputStream();
                            // The headers declare the body length, and the body follows 300 ms
                            // later, so the reader must wait for all of it.
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length:" + body.length() + "\r\n\r\n").getBytes());
                            out.flush();
                            Thread.sleep(300);
                            out.write(body.getBytes());
                        }
                    } catch (Exception e) {
                        // Any error ends the thread quietly, for example when the closed server
                        // socket makes accept fail.
                        return;
                    }
                }
            }).start();
            // The socket implementation takes its port from this property, which tearDown clears.
            System.setProperty("ulife.server.port", String.valueOf(server.getLocalPort()));
            assertEquals("failed: no reply", await(cb -> UlifePlusApiSocImp.getInstance().login("ann", "pw", cb)));
            assertEquals(body, await(cb -> UlifePlusApiSocImp.getInstance().login("ann", "pw", cb)));
        }
    }
}
