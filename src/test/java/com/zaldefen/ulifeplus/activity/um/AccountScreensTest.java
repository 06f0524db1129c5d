/*
 * Drives the account screens against a local AccountServer that holds one user, ann with password
 * pw1. The screens covered are the login guide, login, password reset, the settings tab and the
 * start screen. Each test builds activities through Robolectric, types into their fields and
 * clicks. It then checks toasts, the next started activity, AppLocal's login state and the values
 * SPUtils saved. Results that depend on the server are polled with TestSupport.waitFor rather than
 * read at once. setUp and tearDown bracket every test, so the server, address properties and
 * manager config from one test do not reach the next.
 */
package com.zaldefen.ulifeplus.activity.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.goscam.anc.AncApi.EAncApi;
import android.goscam.anc.json.CommonRespParser;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.BuildConfig;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.activity.StartActivityBase;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Started in setUp and stopped in tearDown. loginRefusalsShowTheirMessages also stops it
     * midway, so in that test stop runs twice.
     */
    private AccountServer mServer;

    @Before
    public void setUp() {
        mServer = TestSupport.startAccountServer();
        mServer.addUser("ann", "pw1", "ann@example.com");
    }

    @After
    public void tearDown() {
        // Undoes what a test leaves behind: the server, the ulife.server.ip and ulife.server.port
        // properties, and the config held by the DevAndUserManager singleton, which every test in
        // the process shares.
        mServer.stop();
        System.clearProperty("ulife.server.ip");
        System.clearProperty("ulife.server.port");
        DevAndUserManager.getInstance().clearConfig();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // setup() runs the full create, start and resume sequence, so the returned activity has
        // its views laid out and its listeners set.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polls until the latest toast equals the localized string for res. An earlier toast with
     * other text does not satisfy the wait.
     */
    private static void expectToast(int res) {
        String want = AppLocal.getInstance().getString(res);
        TestSupport.waitFor(want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it. Null means nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Both fields are filled before the click, so the login button reads the values set here.
     */
    private static void logIn(LoginActivity login, String user, String pwd) {
        type(login, R.id.ed_username, user);
        type(login, R.id.ed_password, pwd);
        click(login, R.id.btn_login);
    }

    @Test
    public void guideLeadsToLoginWhichOpensMainAndRemembersTheUser() {
        LoginGuiderActivity guide = open(LoginGuiderActivity.class);
        click(guide, R.id.btn_login);
        // The guide must start LoginActivity. That same intent then builds the login screen, so
        // the screen gets whatever extras the guide attached.
        Intent toLogin = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // Ticks the remember-password row before logging in; the later checks on last_auth_pwd
        // depend on it.
        click(login, R.id.remember_pwd_ll);
        logIn(login, "ann", "pw1");
        // peekNextStartedActivity leaves the intent in place, so next(login) below can still
        // consume and check it.
        TestSupport.waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
        assertTrue(AppLocal.isLogined);
        assertEquals("ann", AppLocal.getInstance().mLoginedUser);
        assertEquals("ann", SPUtils.getValue("latest_logined_user", ""));
        assertEquals("pw1", SPUtils.getValue("last_auth_pwd", ""));

        // Next time name and password are filled in; unticking clears the password and stops saving it.
        LoginActivity again = open(LoginActivity.class);
        assertEquals("ann", text(again, R.id.ed_username));
        assertEquals("pw1", text(again, R.id.ed_password));
        // On the second screen the same click unticks the box. It must blank the password field at
        // once, and after the login it must store an empty last_auth_pwd. The default "x" proves
        // the key holds an empty string rather than being absent.
        click(again, R.id.remember_pwd_ll);
        assertEquals("", text(again, R.id.ed_password));
        logIn(again, "ann", "pw1");
        TestSupport.waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("", SPUtils.getValue("last_auth_pwd", "x"));
    }

    @Test
    public void loginRefusalsShowTheirMessages() {
        LoginActivity login = open(LoginActivity.class);
        // The refusals run in order on one screen: empty name, empty password, wrong password,
        // unknown user, then a stopped server, which must give the generic msg_error toast.
        logIn(login, "", "pw1");
        expectToast(R.string.um_username_empty);
        logIn(login, "ann", "");
        expectToast(R.string.um_passwd_empty);
        logIn(login, "ann", "bad");
        expectToast(R.string.um_passwd_incorrect);
        logIn(login, "bob", "pw1");
        expectToast(R.string.um_username_not_found);
        mServer.stop();
        logIn(login, "ann", "pw1");
        expectToast(R.string.msg_error);
        // None of the failures may leave the login screen or mark the app as logged in.
        assertNull(next(login));
        assertFalse(AppLocal.isLogined);

        click(login, R.id.forgot_pwd_tv);
        assertEquals(FindPasswdActivity.class.getName(), next(login));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        FindPasswdActivity find = open(FindPasswdActivity.class);
        type(find, R.id.ed_username, "bob");
        // The unknown user bob is refused before any code is sent. Then ann gets a mail from the
        // server.
        click(find, R.id.btn_get_checkcode);
        expectToast(R.string.um_username_not_found);
        type(find, R.id.ed_username, "ann");
        click(find, R.id.btn_get_checkcode);
        expectToast(R.string.um_checkcode_sent);
        String mail = mServer.lastMail("ann");
        // The check code is taken as the last six characters of that mail.
        String checkCode = mail.substring(mail.length() - 6);

        View reset = find.findViewById(R.id.btn_go_resetpasswd);
        type(find, R.id.ed_password, "new1");
        type(find, R.id.ed_confirmpassword, "new1");
        // With both passwords typed but no check code, the reset button stays disabled.
        assertFalse(reset.isEnabled());
        // The seven-character entry is cut to six. Any six characters enable the button, even
        // though the server then rejects these.
        type(find, R.id.ed_checkcode, "abcdefg");
        assertEquals("abcdef", text(find, R.id.ed_checkcode));
        assertTrue(reset.isEnabled());
        reset.performClick();
        expectToast(R.string.um_checkcode_invalid);

        // The real code with mismatched passwords must give um_passwd_not_match. Only matching
        // passwords reach the successful reset.
        type(find, R.id.ed_checkcode, checkCode);
        type(find, R.id.ed_confirmpassword, "new2");
        reset.performClick();
        expectToast(R.string.um_passwd_not_match);
        type(find, R.id.ed_confirmpassword, "new1");
        reset.performClick();
        expectToast(R.string.um_passwd_reset_ok);
        // The screen finishes about 2000 ms after the success: it is still open after 1900 ms and
        // finishing after another 100 ms.
        idleFor(1900);
        assertFalse(find.isFinishing());
        idleFor(100);
        assertTrue(find.isFinishing());

        // The new password must now carry a full login to the main screen.
        TestSupport.loginToMain("ann", "new1");
        assertEquals("ann", AppLocal.getInstance().mLoginedUser);
    }

    @Test
    public void settingsShowUserAndVersionAndLogoutReturnsToGuide() {
        // Saved beforehand so the test can show that logout clears it.
        SPUtils.setValue("last_auth_pwd", "pw1");
        MainActivity main = TestSupport.loginToMain("ann", "pw1");
        click(main, R.id.btn_tab_settings);
        // Lets the tab switch run on the main looper before the settings views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.txt_usrname).isShown());
        assertEquals("ann", ((TextView) main.findViewById(R.id.txt_usrname)).getText().toString());
        ArrayList<View> version = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, any view under item_version whose text contains the version
        // name, ignoring case, is collected.
        main.findViewById(R.id.item_version).findViewsWithText(version, BuildConfig.VERSION_NAME, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(version.isEmpty());

        click(main, R.id.item_find_pwd);
        assertEquals(FindPasswdActivity.class.getName(), next(main));
        // Logout must return to the guide, finish the main screen, drop the user info and the
        // saved password, and reset AppLocal.isLogined.
        click(main, R.id.btn_logout);
        assertEquals(LoginGuiderActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
        assertNull(DevAndUserManager.getInstance().getUserInfo());
        assertEquals("", SPUtils.getValue("last_auth_pwd", "x"));
        assertFalse(AppLocal.isLogined);
    }

    @Test
    public void startRestoresTheSavedCyuLifeFlagWithoutExtras() {
        // These host and secretKey extras must save is_cyu_life_app as true, and the screen must
        // then go to MainActivity after the 1.5 second delay.
        Intent fromElife = new Intent(AppLocal.getInstance(), StartActivityBase.class)
                .putExtra("host", "http://127.0.0.1:1").putExtra("secretKey", "key1");
        StartActivityBase start = Robolectric.buildActivity(StartActivityBase.class, fromElife).setup().get();
        assertEquals(true, SPUtils.getValue("is_cyu_life_app", false));
        idleFor(1500);
        assertEquals(MainActivity.class.getName(), next(start));

        // The second start has no extras, so reaching MainActivity again shows that
        // StartActivityBase reads the saved flag.
        AppLocal.setCyuLifeSingle(false); // a new run of the app knows only what was saved
        StartActivityBase again = open(StartActivityBase.class);
        idleFor(1500);
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    public void legacyAncHandlersShowTheirMessagesAndMoveOn() {
        StartActivityBase start = open(StartActivityBase.class);
        // The ANC callbacks are called directly with chosen result codes. For Login, -200 must
        // show the wrong-password toast and return to the guide, and 0 must open MainActivity.
        start.onAncApiCallback(EAncApi.Login, new CommonRespParser(-200));
        expectToast(R.string.um_passwd_incorrect);
        assertEquals(LoginGuiderActivity.class.getName(), next(start));
        StartActivityBase start2 = open(StartActivityBase.class);
        start2.onAncApiCallback(EAncApi.Login, new CommonRespParser(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), next(start2));

        FindPasswdActivity find = open(FindPasswdActivity.class);
        // On FindPasswdActivity: 0 for ForgetGetCode shows the code-sent toast, and -271 for
        // ForgetPasswd shows the invalid-code toast. Then 0 for ForgetPasswd shows the success
        // toast, and the screen is finishing within 2000 ms.
        find.onAncApiCallback(EAncApi.ForgetGetCode, new CommonRespParser(0));
        expectToast(R.string.um_checkcode_sent);
        find.onAncApiCallback(EAncApi.ForgetPasswd, new CommonRespParser(-271));
        expectToast(R.string.um_checkcode_invalid);
        find.onAncApiCallback(EAncApi.ForgetPasswd, new CommonRespParser(0));
        expectToast(R.string.um_passwd_reset_ok);
        idleFor(2000);
        assertTrue(find.isFinishing());
    }
}
