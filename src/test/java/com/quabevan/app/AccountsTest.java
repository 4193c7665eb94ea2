package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.text;
import static com.quabevan.app.StandIns.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import standin.CloudStandIn;

/** Accounts: sign up, log in (e-mail, Google, Facebook), log out, change password, delete, and the way in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Recreated in setUp and stopped in tearDown, so no account carries over from one test to the
     * next.
     */
    private CloudStandIn cloud;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        cloud = StandIns.startCloud();
        StandIns.pointAppHere(RuntimeEnvironment.getApplication());
        // Same file name as the app, and mode 0 is MODE_PRIVATE, so the test reads exactly what
        // the app writes.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedVariables", 0);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    // LoginActivity_n1's "Sign up with Email" page → SignUpWithEmailActivity → the cloud creates the account.
    @Test
    public void signUpByEmailCreatesTheAccountAndLogsIn() throws Exception {
        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        ViewPager pager = login.findViewById(R.id.aln1_viewpager);
        // Page 1 is the sign-up page; idling the main looper lets the pager lay that page out
        // before the click looks up its view.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        pager.findViewById(R.id.relative_layout_pager_signup_2_1).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpWithEmailActivity.class.getName(), next.getComponent().getClassName());

        SignUpWithEmailActivity signUp = Robolectric.buildActivity(SignUpWithEmailActivity.class, next).setup().get();
        ((CheckBox) signUp.findViewById(R.id.checkbox_act_swemail2)).setChecked(true);
        signUp.findViewById(R.id.act_swemail_button_1).performClick(); // every field empty
        assertEquals("Please input your email.", ShadowToast.getTextOfLatestToast());
        // Exactly one toast so far: the empty form was refused with that message alone.
        assertEquals(1, ShadowToast.shownToastCount());

        fillSignUp(signUp, "Ann", "ann@example.com", "pw1");
        signUp.findViewById(R.id.act_swemail_button_1).performClick();
        Intent home = awaitStarted(signUp);
        assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
        JSONObject stored = cloud.findAccount("ann@example.com");
        assertEquals("pw1", stored.getJSONObject("TID").getString("0"));
        // The app copies the cloud's Identify into userIdentify; the default "0" would show that
        // nothing was written.
        assertEquals(stored.getString("Identify"), prefs.getString("userIdentify", "0"));
        // 0 is the account class of an e-mail login, the same key its password sits under in TID.
        assertEquals(0, prefs.getInt("userAccountType", -1));

        LoginActivity_n1 again = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        // A new login screen now shows the logged-in layout with the account's address.
        assertEquals(View.VISIBLE, again.findViewById(R.id.rLayout_havelog_1).getVisibility());
        assertEquals("ann@example.com", text(again, R.id.account_setting2_til1_edt1s));

        // Built without an Intent, with the same address and another password; the refusal must
        // leave the first password stored.
        SignUpWithEmailActivity second = Robolectric.buildActivity(SignUpWithEmailActivity.class).setup().get();
        ((CheckBox) second.findViewById(R.id.checkbox_act_swemail2)).setChecked(true);
        fillSignUp(second, "Other", "ann@example.com", "pw2");
        second.findViewById(R.id.act_swemail_button_1).performClick();
        awaitToast("Account already exists.");
        assertEquals("pw1", cloud.findAccount("ann@example.com").getJSONObject("TID").getString("0"));
    }

    // E-mail and password on the "Log In" page; a wrong password is refused.
    @Test
    public void logInByEmailChecksThePassword() throws Exception {
        // Class "0" makes "secret" the e-mail password of this account.
        seedAccount("bob@example.com", "0", "secret", "Bob", "40001");
        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        logInByEmail(login, "bob@example.com", "wrong");
        awaitToast("Incorrect password.");
        // -1 is the default, so a refused login has written no account type.
        assertEquals(-1, prefs.getInt("userAccountType", -1));

        logInByEmail(login, "bob@example.com", "secret");
        awaitToast("Login successfully.");
        assertEquals("40001", prefs.getString("userIdentify", "0"));
        assertEquals("Bob", prefs.getString("userName", "---"));
        assertTrue(login.isFinishing());
    }

    // Google (Class 2) and Facebook (Class 1): a new account is created, a known one logged in.
    @Test
    public void logInWithGoogleAndFacebook() throws Exception {
        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        login.findViewById(R.id.relative_layout_pager_login3).performClick();
        // The extras are the Google result this test hands back to the screen; the id becomes the
        // account's class "2" TID.
        answer(login, GoogleSignInClient.SIGN_IN_ACTION, new Intent()
                .putExtra("id", "g-77").putExtra("email", "cat@example.com").putExtra("displayName", "Cat"));
        // The Google path's toast differs from the e-mail path's only in a capital S, and the
        // match is exact.
        awaitToast("Login Successfully.");
        JSONObject google = cloud.findAccount("cat@example.com");
        assertEquals("g-77", google.getJSONObject("TID").getString("2"));
        assertEquals(google.getString("Identify"), prefs.getString("userIdentify", "0"));
        assertEquals(2, prefs.getInt("userAccountType", -1));

        seedAccount("dan@example.com", "1", "123456", "Dan", "50002");
        // Clears the Google login's account type, so that the 1 asserted later can only come from
        // the Facebook login.
        prefs.edit().putInt("userAccountType", -1).apply();
        login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        login.findViewById(R.id.relative_layout_pager_login4).performClick();
        answer(login, LoginManager.LOGIN_ACTION, new Intent().putExtra("access_token", "t")
                .putExtra("id", "123456").putExtra("name", "Dan").putExtra("email", "dan@example.com"));
        awaitToast("Login successfully.");
        assertEquals("50002", prefs.getString("userIdentify", "0"));
        assertEquals(1, prefs.getInt("userAccountType", -1));
        assertEquals("MyAccountInfo", last(cloud).getString("Path"));
    }

    // From the main screen's drawer header: log in, change the password, log out, log back in
    // with it, delete; then logging in fails.
    @Test
    public void changePasswordLogOutAndDeleteFromTheDrawerHeader() throws Exception {
        seedAccount("eve@example.com", "0", "old", "Eve", "60003");
        // The controller is kept so fromHeader can pause and resume the same FirstActivity between
        // steps.
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        LoginActivity_n1 login = fromHeader(first);
        logInByEmail(login, "eve@example.com", "old");
        awaitToast("Login successfully.");

        // Reopened from the header while logged in: the old password, then the new one twice.
        login = fromHeader(first);
        ((EditText) login.findViewById(R.id.account_setting2_til2_edt1s)).setText("old");
        ((EditText) login.findViewById(R.id.account_setting2_til3_edt1s)).setText("new");
        ((EditText) login.findViewById(R.id.account_setting2_til4_edt1s)).setText("new");
        login.findViewById(R.id.act_have_loggedin_button_1).performClick();
        awaitToast("Modify password successfully.");
        assertEquals("new", cloud.findAccount("eve@example.com").getJSONObject("TID").getString("0"));

        login = fromHeader(first);
        // Same button id that submitted the password change; on this fresh screen the test expects
        // its label to read LOG OUT.
        assertEquals("LOG OUT", ((Button) login.findViewById(R.id.act_have_loggedin_button_1)).getText().toString());
        login.findViewById(R.id.act_have_loggedin_button_1).performClick();
        // "0" is the same value the tests treat as no login.
        assertEquals("0", prefs.getString("userIdentify", ""));
        // The log-out starts a new LoginActivity_n1; building it from that Intent shows the
        // logged-out layout.
        Intent restart = shadowOf(login).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginActivity_n1.class, restart).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.rLayout_havelog_1).getVisibility());
        logInByEmail(login, "eve@example.com", "new");
        awaitToast("Login successfully.");

        login = fromHeader(first);
        login.findViewById(R.id.image_account_setting2_1s).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Account deletion successfully.");
        assertNull(cloud.findAccount("eve@example.com"));
        // The default here is 0, not -1, so the -1 must have been written by the deletion itself.
        assertEquals(-1, prefs.getInt("userAccountType", 0));

        login = fromHeader(first);
        logInByEmail(login, "eve@example.com", "new");
        awaitToast("Account does not exist.");
    }

    /** Back on the main screen, a tap on the drawer header's account opens LoginActivity_n1. */
    private static LoginActivity_n1 fromHeader(ActivityController<FirstActivity> first) {
        // Runs FirstActivity through onPause and onResume, as when the user comes back to it,
        // before tapping the header.
        first.pause().resume();
        ((NavigationView) first.get().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(LoginActivity_n1.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity_n1.class, next).setup().get();
    }

    // An e-mail known only from a Google/Facebook login: "Register custom account" opens the e-mail sign-up with it.
    @Test
    public void registerCustomAccountOpensTheEmailSignUpWithTheAddress() throws Exception {
        seedAccount("hal@example.com", "2", "g-1", "Hal", "90006");
        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        logInByEmail(login, "hal@example.com", "pw");
        Button[] register = new Button[1];
        // The lambda saves the dialog's negative button into the one-element array, because a
        // lambda can only write through an effectively final reference, then compares the button's
        // label.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Register custom account".equals(
                (register[0] = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)).getText().toString()));
        register[0].performClick();
        Intent next = awaitStarted(login);
        assertEquals(SignUpWithEmailActivity.class.getName(), next.getComponent().getClassName());
        // The e-mail field of the sign-up screen is filled in with the address that was refused.
        assertEquals("hal@example.com", text(Robolectric.buildActivity(SignUpWithEmailActivity.class, next).setup().get(), R.id.act_swemail_til2_edt1));
    }

    // FirstActivity's login button (a log-out) → WCSetActivity → Cloud switch → "Login?" YES → LoginActivity_n1;
    // with no bridge setup pending, the login returns to WCSetActivity, whose Cloud switch is then on.
    @Test
    public void reachedFromFirstScreenThroughWCSet() throws Exception {
        seedAccount("fay@example.com", "0", "pw", "Fay", "70004");
        prefs.edit().putInt("userAccountType", 0).apply(); // an earlier login
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Drops the activities FirstActivity started while being set up, so the next read returns
        // the one button30 starts.
        shadowOf(first).clearNextStartedActivities();
        first.findViewById(R.id.button30).performClick();
        Intent toWCSet = shadowOf(first).getNextStartedActivity();
        assertEquals(WCSetActivity.class.getName(), toWCSet.getComponent().getClassName());
        ActivityController<WCSetActivity> wcsetScreen = Robolectric.buildActivity(WCSetActivity.class, toWCSet).setup();
        WCSetActivity wcset = wcsetScreen.get();
        CompoundButton cloudSwitch = wcset.findViewById(R.id.switch_wcset03);
        // Toggling the Cloud switch brings up the "Login?" dialog confirmed on the next line.
        cloudSwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the YES click posted, so the start of LoginActivity_n1 has happened
        // before it is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(wcset).getNextStartedActivity();
        assertEquals(LoginActivity_n1.class.getName(), next.getComponent().getClassName());

        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class, next).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.rLayout_havelog_1).getVisibility()); // the tabs, not the account
        logInByEmail(login, "fay@example.com", "pw");
        awaitToast("Login successfully.");
        assertTrue(login.isFinishing());
        // No further screen is started: the login only finishes, which leaves WCSetActivity on
        // top.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Pausing and resuming WCSetActivity mirrors the return to it, after which the switch is
        // expected to read on.
        wcsetScreen.pause().resume();
        assertTrue(cloudSwitch.isChecked());
        assertTrue(prefs.getBoolean("cloudEnabled", false));
    }

    // The bridge setup's way in (MSSetupB2 writes GoBackToBridgeSetting and ShouldGoToCheckApp1 true)
    // goes on to MSSetupC2 after login, and the flag is used up.
    @Test
    public void loginDuringBridgeSetupGoesOnToTheSetup() throws Exception {
        seedAccount("gus@example.com", "0", "pw", "Gus", "80005");
        // Both flags set as MSSetupB2 writes them.
        prefs.edit().putBoolean("GoBackToBridgeSetting", true).putBoolean("ShouldGoToCheckApp1", true).apply();
        LoginActivity_n1 login = Robolectric.buildActivity(LoginActivity_n1.class).setup().get();
        logInByEmail(login, "gus@example.com", "pw");
        Intent after = awaitStarted(login);
        assertEquals(MSSetupC2.class.getName(), after.getComponent().getClassName());
        // The default is true, so false here proves the flag was written back after use.
        assertFalse(prefs.getBoolean("GoBackToBridgeSetting", true));
        assertTrue(login.isFinishing());
    }

    /**
     * Puts the same password in both password fields, so only the other checks can refuse the
     * form.
     */
    private static void fillSignUp(Activity a, String name, String email, String password) {
        ((EditText) a.findViewById(R.id.act_swemail_til1_edt1)).setText(name);
        ((EditText) a.findViewById(R.id.act_swemail_til2_edt1)).setText(email);
        ((EditText) a.findViewById(R.id.act_swemail_til3_edt1)).setText(password);
        ((EditText) a.findViewById(R.id.act_swemail_til4_edt1)).setText(password);
    }

    private static void logInByEmail(LoginActivity_n1 login, String email, String password) {
        ((EditText) login.findViewById(R.id.pager_login_til1_edt1)).setText(email);
        ((EditText) login.findViewById(R.id.pager_login_til2_edt1)).setText(password);
        login.findViewById(R.id.pager_login_button_1).performClick();
    }

    /** Answers the sign-in screen that the activity started for result with the given Intent. */
    private static void answer(Activity a, String action, Intent data) {
        // Takes the oldest Intent started for a result, fails early if it is not the expected
        // sign-in action, and delivers RESULT_OK with data to the activity's onActivityResult
        // under that Intent's request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Stores an account in the cloud stand-in's folder, as an earlier ApplyAccount would have. */
    private void seedAccount(String account, String cls, String tid, String name, String identify) throws Exception {
        // One account whose TID holds tid under the class key cls, written as Accounts.json's only
        // entry.
        JSONObject a = new JSONObject().put("Account", account).put("Name", name).put("Identify", identify)
                .put("TID", new JSONObject().put(cls, tid));
        cloud.write("Accounts.json", new JSONObject().put("Accounts", new JSONArray().put(a)));
    }

    private static JSONObject last(CloudStandIn cloud) {
        synchronized (cloud) {
            return cloud.posts.get(cloud.posts.size() - 1);
        }
    }

    private static void awaitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent awaitStarted(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll takes the next started Intent and keeps it in the array, so the Intent that
        // ends the wait is the one returned.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

}
