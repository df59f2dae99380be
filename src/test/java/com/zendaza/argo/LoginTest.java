/*
 * Drives the login screen through email sign-up and login, password recovery, the web pages for
 * terms and privacy, and social sign-in with Facebook, Google and Kakao, all against the harness's
 * REST server. Each test launches MainActivity, clicks views, and waits with idleUntil or
 * waitForToast while background requests finish. It then checks the server's account records,
 * shared preferences, the local DBHelper tables and ArgoConstants.MY_CALL_NUMBER. onMain() is the
 * shared sign of a finished login: the main tab bar has become visible. Social tests set the
 * provider account with signInAs before launch, and the @After method clears those provider
 * account properties again.
 */
package com.zendaza.argo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import argostub.RestServer;

import com.zendaza.argo.Activity.LoginWebViewActivity;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.BirthYearSelectDialog;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.InputGenderDialog;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {
    /**
     * A small fixed byte array used as a profile picture. The tests compare it byte for byte after
     * upload and after the local save.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Clears all three provider account properties after every test, so a later test never sees a
     * social account set by an earlier one.
     */
    @After
    public void signOutEverywhere() {
        System.clearProperty("stub.facebook.account");
        System.clearProperty("stub.google.account");
        System.clearProperty("stub.kakao.account");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * The main tab bar only becomes visible after a login has finished, so its visibility decides
     * whether a test has reached the main screen.
     */
    private static boolean onMain(MainActivity a) {
        return a.findViewById(R.id.main_tab_bar).getVisibility() == View.VISIBLE;
    }

    /**
     * Turning sign_switch off switches the email form into sign-up mode, which shows the birth
     * year and gender fields.
     */
    private static MainActivity openSignUp() {
        MainActivity a = launch();
        a.findViewById(R.id.email_join_btn).performClick();
        ((Switch) a.findViewById(R.id.sign_switch)).setChecked(false);
        return a;
    }

    /**
     * The year is set straight on the dialog's NumberPicker and then confirmed. The confirmation
     * is what writes the year back into the view with the given id.
     */
    private static void pickBirthYear(Activity a, int viewId, int year) {
        a.findViewById(viewId).performClick();
        BirthYearSelectDialog dialog = (BirthYearSelectDialog) latestDialog();
        ((NumberPicker) dialog.findViewById(R.id.birth_year_picker)).setValue(year);
        dialog.findViewById(R.id.birth_year_confirm).performClick();
    }

    @Test
    public void signUpByEmailLandsOnTheMainScreen() {
        MainActivity a = openSignUp();
        assertEquals(View.VISIBLE, a.findViewById(R.id.join_birth_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.join_gender_view).getVisibility());
        type(a, R.id.login_email, "new1@argo.test");
        type(a, R.id.login_pwd, "abcd");
        pickBirthYear(a, R.id.join_birth, 1995);
        assertEquals("1995", ((TextView) a.findViewById(R.id.join_birth)).getText().toString());
        a.findViewById(R.id.radio_gender_female).performClick();

        a.findViewById(R.id.btn_sign_up).performClick();
        // The loading dialog must already be showing right after the click, which shows the
        // request runs in the background. It is hidden again once the main screen appears.
        Dialog loading = latestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        idleUntil(() -> onMain(a));
        assertFalse(loading.isShowing());

        // The server record and every local preference must agree. The call number the server
        // assigned becomes both myUserCallNumber and ArgoConstants.MY_CALL_NUMBER, and AutoLogin
        // is switched on.
        RestServer.Account account = server.accountByEmail("new1@argo.test");
        assertEquals("U", account.genderCode);
        assertEquals("1995", account.birthYear);
        assertEquals(RestServer.STATUS_USE, account.status);
        assertEquals("new1@argo.test", Utils.getSharedPrefString("loginEmail"));
        assertEquals(account.callNumber, Utils.getSharedPrefString("myUserCallNumber"));
        assertEquals(ArgoConstants.LOGIN_TYPE_NORMAL, Utils.getSharedPrefString(text(a, R.string.pref_login_type)));
        assertTrue(Utils.getSharedPrefBoolean("AutoLogin", false));
        assertEquals(account.callNumber, ArgoConstants.MY_CALL_NUMBER);
    }

    @Test
    public void signUpRejectsBadInput() {
        // The taken address exists before launch, so only the last validation case reaches the
        // server and gets the already-exists reply.
        server.createAccount("taken@argo.test", "abcd", "M", "1990", "KR");
        MainActivity a = openSignUp();
        pickBirthYear(a, R.id.join_birth, 1990);
        // Each row holds an email, a password and the toast expected for them. A 3-character and a
        // 13-character password both fail the length check, while 4 and 12 characters pass it.
        // "x@argo" fails the email format check.
        String[][] cases = {
                {"", "abcd", text(a, R.string.LN_LOGIN_INPUT_EMAIL)},
                {"x@argo.test", "abc", text(a, R.string.LN_LOGIN_PASSWORD_DEGIT)},
                {"x@argo.test", "abcdefghijklm", text(a, R.string.LN_LOGIN_PASSWORD_DEGIT)},
                {"x@argo", "abcd", text(a, R.string.LN_LOGIN_INFO_CORRECT)},
                {"taken@argo.test", "abcdefghijkl", text(a, R.string.LN_LOGIN_INFO_EXIST)},
        };
        for (String[] c : cases) {
            // The toast history is reset before each case, so showedToast can only match the toast
            // from this click.
            ShadowToast.reset();
            type(a, R.id.login_email, c[0]);
            type(a, R.id.login_pwd, c[1]);
            a.findViewById(R.id.btn_sign_up).performClick();
            idleUntil(() -> ShadowToast.showedToast(c[2]));
        }
        ((TextView) a.findViewById(R.id.join_birth)).setText("");
        type(a, R.id.login_email, "y@argo.test");
        type(a, R.id.login_pwd, "abcd");
        a.findViewById(R.id.btn_sign_up).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(text(a, R.string.LN_LOGIN_BIRTH_NO_YEAR)));
        assertNull(server.accountByEmail("y@argo.test"));
        assertNull(server.accountByEmail("x@argo.test"));
        assertFalse(onMain(a));
    }

    @Test
    public void logInByEmailAndAStoredOtherUserIsCleared() {
        String callNumber = server.createAccount("login1@argo.test", "pass1", "M", "1990", "KR");
        // The stored login email fills the email field on launch. The user row A9 is inserted
        // after launch, and the test checks that the login attempt removes it.
        Utils.putSharedPrefString("loginEmail", "other@argo.test");
        MainActivity a = launch();
        com.zendaza.argo.Model.UserInfo other = Utils.parseJsonData("{\"userCallNumber\":\"A9\"}", com.zendaza.argo.Model.UserInfo.class);
        DBHelper.getInstance().insertUser(other);
        assertEquals("other@argo.test", ((EditText) a.findViewById(R.id.login_email)).getText().toString());

        type(a, R.id.login_email, "login1@argo.test");
        type(a, R.id.login_pwd, "wrong");
        a.findViewById(R.id.btn_login).performClick();
        Dialog loading = latestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        // A wrong password gets the same login-info toast as other rejected input, and it already
        // clears the previously stored user A9.
        waitForToast(R.string.LN_LOGIN_INFO_CORRECT);
        assertFalse(loading.isShowing());
        assertFalse(onMain(a));
        assertNull(DBHelper.getInstance().getUser("A9"));

        type(a, R.id.login_pwd, "pass1");
        a.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> onMain(a));
        assertEquals(callNumber, ArgoConstants.MY_CALL_NUMBER);
        assertEquals("login1@argo.test", Utils.getSharedPrefString("loginEmail"));
        // After a successful login the account's own user row exists locally under the new call
        // number.
        assertNotNull(DBHelper.getInstance().getUser(callNumber));
    }

    @Test
    public void pausedLeftAndSuspendedAccountsGetTheirDialogsAndStayOut() {
        String paused = server.createAccount("paused@argo.test", "pass1", "M", "1990", "KR");
        // The three pause fields are set together while holding the server object's monitor.
        synchronized (server) {
            server.account(paused).accountPause = true;
            server.account(paused).accountPauseStopDateGMT = "2099-01-02 03:04:05";
            server.account(paused).reportCode = "IMPROPER_VIDEO";
        }
        String left = server.createAccount("left@argo.test", "pass1", "M", "1990", "KR");
        server.account(left).status = RestServer.STATUS_LEAVE;
        String suspended = server.createAccount("suspended@argo.test", "pass1", "M", "1990", "KR");
        server.account(suspended).status = RestServer.STATUS_SUSPEND;

        MainActivity a = launch();
        a.findViewById(R.id.email_join_btn).performClick();
        // The expected paused message joins the stop-user text, the stop time shown nine hours
        // after the stored GMT value, and the text for the report code. Left and suspended
        // accounts get only their own status text.
        String[][] cases = {
                {"paused@argo.test", text(a, R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ 2099-01-02 12:04:05 )\n\n : "
                        + text(a, R.string.LN_MSG_IMPROPER_VIDEO)},
                {"left@argo.test", text(a, R.string.LN_FRIEND_LEAVE_USER)},
                {"suspended@argo.test", text(a, R.string.LN_FRIEND_STOP_USER)},
        };
        for (String[] c : cases) {
            // The current dialog is saved first, so the wait below only ends when a new
            // AlertDialog appears.
            Dialog before = latestDialog();
            type(a, R.id.login_email, c[0]);
            type(a, R.id.login_pwd, "pass1");
            a.findViewById(R.id.btn_login).performClick();
            idleUntil(() -> latestDialog() != before && latestDialog() instanceof androidx.appcompat.app.AlertDialog);
            assertEquals(c[1], alertMessage(latestDialog()));
            latestDialog().dismiss();
            // A fresh launch after each refusal must still show the login screen, so a refused
            // account leaves no automatic login behind.
            assertFalse(onMain(launch()));
        }
        assertFalse(onMain(a));
    }

    @Test
    public void findPasswordSendsTheRequestOrAsksForTheEmail() {
        server.createAccount("forgot@argo.test", "pass1", "M", "1990", "KR");
        MainActivity a = launch();
        a.findViewById(R.id.email_join_btn).performClick();

        // With an empty email field, the button only opens a confirm dialog asking for an email
        // and sends no request.
        a.findViewById(R.id.find_pwd).performClick();
        assertEquals(text(a, R.string.LN_LOGIN_INPUT_EMAIL),
                ((TextView) latestDialog().findViewById(R.id.confirm_content)).getText().toString());

        type(a, R.id.login_email, "forgot@argo.test");
        a.findViewById(R.id.find_pwd).performClick();
        CustomConfirmDialog dialog = (CustomConfirmDialog) latestDialog();
        // With a known email, the confirm dialog shows the send-email text and the find-password
        // title. The request reaches the server's reset list in the background.
        assertEquals(text(a, R.string.LN_LOGIN_SEND_EMAIL), ((TextView) dialog.findViewById(R.id.confirm_content)).getText().toString());
        assertEquals(text(a, R.string.LN_LOGIN_FIND_PASSWORD), ((TextView) dialog.findViewById(R.id.confirm_title)).getText().toString());
        idleUntil(() -> server.passwordResets().contains("forgot@argo.test"));

        // An unknown address gets the login-info toast instead of a dialog.
        type(a, R.id.login_email, "nobody@argo.test");
        a.findViewById(R.id.find_pwd).performClick();
        waitForToast(R.string.LN_LOGIN_INFO_CORRECT);
    }

    @Test
    public void termsAndPrivacyOpenTheWebPage() {
        MainActivity a = launch();
        a.findViewById(R.id.terms_text).performClick();
        // Terms open LoginWebViewActivity, and privacy passes PRIVACY_POLICY_URL in the "url"
        // extra. The terms intent is kept so the web activity can be started from it below.
        Intent terms = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginWebViewActivity.class.getName(), terms.getComponent().getClassName());
        a.findViewById(R.id.policy_text).performClick();
        assertEquals(ArgoConstants.PRIVACY_POLICY_URL, shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        // Starting the web activity with the terms intent must load TERMS_SERVICE_URL into its
        // WebView.
        LoginWebViewActivity web = Robolectric.buildActivity(LoginWebViewActivity.class, terms).setup().get();
        WebView view = web.findViewById(R.id.login_webview);
        assertEquals(ArgoConstants.TERMS_SERVICE_URL, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void facebookSignUpAsksForGenderAndUploadsThePicture() throws Exception {
        // The profile's picture field holds a URL on the harness server that serves PICTURE. The
        // birthday "03/04/1991" gives the birth year 1991.
        signInAs("facebook", "{\"id\":\"fb1\",\"name\":\"Fb\",\"email\":\"fb1@argo.test\",\"birthday\":\"03/04/1991\",\"picture\":\""
                + server.putFile("fb1.png", PICTURE) + "\"}");
        MainActivity a = launch();
        a.findViewById(R.id.facebook_join_btn).performClick();
        idleUntil(() -> latestDialog() instanceof InputGenderDialog);
        Dialog dialog = latestDialog();
        // Because the profile has a birthday, the gender dialog hides its birth year row and asks
        // only for the gender.
        assertEquals(View.GONE, dialog.findViewById(R.id.join_birth_layout).getVisibility());
        dialog.findViewById(R.id.radio_gender_male).performClick();
        dialog.findViewById(R.id.gender_confirm).performClick();
        idleUntil(() -> onMain(a));

        RestServer.Account account = server.accountByEmail("fb1@argo.test");
        assertEquals("fb1", account.externalIds.get("FACEBOOK"));
        assertEquals("1991", account.birthYear);
        assertEquals("M", account.genderCode);
        // The picture upload finishes after the main screen appears, so the test waits for it on
        // the server before comparing the bytes.
        idleUntil(() -> server.account(account.callNumber).profileImage != null);
        assertArrayEquals(PICTURE, account.profileImage);
        assertArrayEquals(PICTURE, DBHelper.getInstance().getUserProfileImg(account.callNumber));
        assertEquals(ArgoConstants.LOGIN_TYPE_FACEBOOK, Utils.getSharedPrefString(text(a, R.string.pref_login_type)));
    }

    @Test
    public void googleSignUpAsksForGenderAndBirthYearAndAKnownAccountLogsStraightIn() throws Exception {
        signInAs("google", "{\"id\":\"g1\",\"name\":\"Gee\",\"email\":\"g1@argo.test\"}");
        MainActivity a = launch();
        a.findViewById(R.id.google_join_btn).performClick();
        // Google sign-in goes through an activity result. The test hands the requesting intent
        // straight back as an OK result.
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, signIn);
        idleUntil(() -> latestDialog() instanceof InputGenderDialog);
        InputGenderDialog dialog = (InputGenderDialog) latestDialog();
        dialog.findViewById(R.id.radio_gender_female).performClick();
        // This profile has no birthday, so the gender dialog shows its own birth year field. That
        // field opens the same year picker used for email sign-up.
        dialog.findViewById(R.id.join_birth).performClick();
        BirthYearSelectDialog years = (BirthYearSelectDialog) latestDialog();
        ((NumberPicker) years.findViewById(R.id.birth_year_picker)).setValue(2000);
        years.findViewById(R.id.birth_year_confirm).performClick();
        dialog.findViewById(R.id.gender_confirm).performClick();
        idleUntil(() -> onMain(a));
        RestServer.Account account = server.accountByEmail("g1@argo.test");
        assertEquals("U", account.genderCode);
        assertEquals("2000", account.birthYear);
        assertEquals("Gee", account.userName);

        // A second account is linked to Google id g2 before the next sign-in, so that sign-in
        // should find it and skip the gender dialog.
        String known = server.createAccount("g2@argo.test", "x1234", "M", "1980", "KR");
        server.account(known).externalIds.put("GOOGLE", "g2");
        signInAs("google", "{\"id\":\"g2\",\"name\":\"Known\",\"email\":\"g2@argo.test\"}");
        // AutoLogin is switched off first, so the second launch shows the login screen instead of
        // logging straight back into the first account.
        Utils.putSharedPrefBoolean("AutoLogin", false);
        MainActivity second = launch();
        second.findViewById(R.id.google_join_btn).performClick();
        Intent again = shadowOf(second).getNextStartedActivityForResult().intent;
        shadowOf(second).receiveResult(again, Activity.RESULT_OK, again);
        idleUntil(() -> onMain(second));
        assertEquals(known, ArgoConstants.MY_CALL_NUMBER);
    }

    @Test
    public void kakaoShowsOnlyInKoreaAndSignsUpWithItsProfile() throws Exception {
        MainActivity elsewhere = launch();
        // With no network country set, the Kakao button is hidden. It only appears after the
        // country ISO is set to "kr".
        assertEquals(View.GONE, elsewhere.findViewById(R.id.kakao_join_btn).getVisibility());

        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("kr");
        signInAs("kakao", "{\"id\":77,\"name\":\"Kay\",\"email\":\"k77@argo.test\",\"gender\":\"female\",\"age_range\":\"20~29\",\"picture\":\""
                + server.putFile("k77.png", PICTURE) + "\"}");
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.kakao_join_btn).getVisibility());
        a.findViewById(R.id.kakao_join_btn).performClick();
        idleUntil(() -> onMain(a));
        RestServer.Account account = server.accountByEmail("k77@argo.test");
        assertEquals("U", account.genderCode);
        // The age range "20~29" becomes a birth year 22 years before the current year, so when run
        // in year Y the expected value is Y-22.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 22), account.birthYear);
        idleUntil(() -> server.account(account.callNumber).profileImage != null);
        // The numeric Kakao id 77 is stored on the server as the string "77" under KAKAOTALK.
        assertEquals("77", account.externalIds.get("KAKAOTALK"));
        assertEquals(ArgoConstants.LOGIN_TYPE_KAKAOTALK, Utils.getSharedPrefString(text(a, R.string.pref_login_type)));
    }

    @Test
    public void aProfileWithoutANameRegistersNothingAndAMissingPictureStillLetsIn() throws Exception {
        // This Facebook profile has no name, and its birthday is a bare year. Confirming the
        // gender ends with the login-info toast, and no account is created for fb2.
        signInAs("facebook", "{\"id\":\"fb2\",\"email\":\"fb2@argo.test\",\"birthday\":\"1990\"}");
        MainActivity a = launch();
        a.findViewById(R.id.facebook_join_btn).performClick();
        idleUntil(() -> latestDialog() instanceof InputGenderDialog);
        latestDialog().findViewById(R.id.radio_gender_male).performClick();
        latestDialog().findViewById(R.id.gender_confirm).performClick();
        waitForToast(R.string.LN_LOGIN_INFO_CORRECT);

        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("kr");
        signInAs("kakao", "{\"id\":78,\"name\":\"Kim\",\"email\":\"k78@argo.test\",\"gender\":\"male\",\"age_range\":\"20~29\",\"picture\":\""
                + server.url().replace("/api/", "/files/none.png") + "\"}");
        MainActivity k = launch();
        k.findViewById(R.id.kakao_join_btn).performClick();
        idleUntil(() -> onMain(k));
        assertTrue(Utils.getSharedPrefBoolean("AutoLogin", false));
        assertEquals(ArgoConstants.LOGIN_TYPE_KAKAOTALK, Utils.getSharedPrefString(text(k, R.string.pref_login_type)));

        assertFalse(onMain(a));
        assertTrue(server.accounts().stream().noneMatch(x -> "fb2".equals(x.externalIds.get("FACEBOOK"))));
    }

    @Test
    public void withNoAccountSignInIsCancelledAndTheScreenStays() {
        // No provider account is set here, so neither the Facebook click nor the Google result may
        // open a dialog or leave the login screen.
        MainActivity a = launch();
        a.findViewById(R.id.facebook_join_btn).performClick();
        a.findViewById(R.id.google_join_btn).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, signIn);
        idle();
        assertFalse(onMain(a));
        assertNull(latestDialog());
    }
}
