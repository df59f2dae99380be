/*
 * Robolectric tests of the app's base rules. They cover the DataCash store's key kinds,
 * ArgoConstants' flavour, host, team, path, server and my-user rules, BroadcastReceiverMgr
 * registration, the default profile images, the crash handler's hand-off and InputGenderDialog's
 * fields. Tests that change ArgoConstants statics or the JVM's default uncaught-exception handler
 * set them back before they end, so later tests see the default flavour, the 상용 server and the
 * earlier handler.
 */
package com.zendaza.argo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.InputGenderDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.BroadcastReceiverMgr;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The runner gives each test a simulated Android application, so RuntimeEnvironment.getApplication
 * and Robolectric.buildActivity work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

    @Test
    public void dataCashKeepsThreeKeyKindsApartAndGetAndRemoveTakesOnce() {
        DataCash cash = DataCash.getInstance();
        // DataCash is a singleton, so it is emptied first; otherwise an earlier test's entries
        // could make the null checks below fail.
        cash.removeAllData();
        assertNull(cash.getAndRemove("k"));
        // A string key, a DataCashKeys constant and a class key (put with one argument, read back
        // by Integer.class) are kept apart, even when the string spells the constant's name.
        cash.put("CASH_KEY_TOKEN_COST", "by string");
        cash.put(DataCashKeys.CASH_KEY_TOKEN_COST, "by key");
        cash.put(Integer.valueOf(7));

        assertEquals("by string", cash.get("CASH_KEY_TOKEN_COST"));
        assertEquals("by key", cash.get(DataCashKeys.CASH_KEY_TOKEN_COST));
        assertEquals(Integer.valueOf(7), cash.get(Integer.class));
        // Lookup by class is exact: an Integer was stored, yet Number.class finds nothing.
        assertNull(cash.get(Number.class));

        // getAndRemove returns the value and drops only that key; the string key with the same
        // text still holds its entry.
        assertEquals("by key", cash.getAndRemove(DataCashKeys.CASH_KEY_TOKEN_COST));
        assertFalse(cash.isDataInserted(DataCashKeys.CASH_KEY_TOKEN_COST));
        assertNull(cash.getAndRemove(DataCashKeys.CASH_KEY_TOKEN_COST));
        assertTrue(cash.isDataInserted("CASH_KEY_TOKEN_COST"));

        // A null value counts as inserted, and the test expects the key to stay inserted after
        // getAndRemove hands back that null.
        cash.put("nothing", null);
        assertNull(cash.getAndRemove("nothing"));
        assertTrue(cash.isDataInserted("nothing"));
    }

    @Test
    public void flavourHostTeamAndFilePathRules() {
        // Peach starts true, so it wins unless an earlier flag is set
        ArgoConstants.isGuroja = true;
        // The constructor works out APP_TYPE and USER_DB_NAME from the flags, so each flag change
        // is followed by a new instance. isGuroja alone still gives Peach, while adding isOnion
        // gives Orange.
        new ArgoConstants();
        assertEquals("Peach", ArgoConstants.APP_TYPE);
        assertEquals("PeachUserList.db", ArgoConstants.USER_DB_NAME);
        ArgoConstants.isOnion = true;
        new ArgoConstants();
        assertEquals("Orange", ArgoConstants.APP_TYPE);
        // Clearing both flags and rebuilding puts the default flavour back for later tests.
        ArgoConstants.isOnion = false;
        ArgoConstants.isGuroja = false;
        new ArgoConstants();

        // The cases show a leading Z, in either case, marking a host. A Z elsewhere, an empty
        // string and null all give false without throwing.
        assertTrue(ArgoConstants.isHost("Z1000001") && ArgoConstants.isHost("z1"));
        assertFalse(ArgoConstants.isHost("1000Z") || ArgoConstants.isHost("") || ArgoConstants.isHost(null));
        assertTrue(ArgoConstants.isArgoTeam(ArgoConstants.DEFAULT_TEAM_CALL_NUMBER));
        assertFalse(ArgoConstants.isArgoTeam("Z1000001"));

        Context context = RuntimeEnvironment.getApplication();
        // initFilePath fills the path fields from the context. The content paths share one base
        // ending in '/', with ".share" added for sharing, and images and items sit under
        // getFilesDir.
        ArgoConstants.initFilePath(context);
        assertTrue(ArgoConstants.CONTENT_DOWNLOAD_PATH.endsWith("/"));
        assertEquals(ArgoConstants.CONTENT_DOWNLOAD_PATH + ".share", ArgoConstants.CONTENT_SHARE_PATH);
        assertEquals(context.getFilesDir().getAbsolutePath() + "/content", ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
        assertEquals(context.getFilesDir().getAbsolutePath() + "/ArgoItem", ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH);
    }

    @Test
    public void receiverManagerRegistersOnceAndSkipsAFinishingActivity() {
        // A one-element array holds the count because the anonymous receiver can only capture
        // effectively final locals.
        int[] received = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        };
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        BroadcastReceiverMgr mgr = new BroadcastReceiverMgr(controller.get(), receiver, new IntentFilter("argo.TEST"));
        mgr.register();
        // The second register does nothing, so the single broadcast below is counted exactly once.
        mgr.register();
        controller.get().sendBroadcast(new Intent("argo.TEST"));
        // The broadcast reaches the receiver only when the main looper runs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, received[0]);
        mgr.unregister();
        // A second unregister does not throw, and the manager ends up unregistered.
        mgr.unregister();
        assertFalse(mgr.isRegister());

        controller.get().finish();
        // Once the activity is finishing, register does not register the receiver.
        mgr.register();
        assertFalse(mgr.isRegister());
    }

    @Test
    public void defaultImagesServersAndMyUserSetters() {
        // The one-argument form picks the image by gender, with "U" getting the logo. In the
        // three-argument cases, the second flag picks the big image and the third picks the logo
        // even for "F".
        assertEquals(R.drawable.img_profile_woman, GlobalApplication.getDefaultProfileResId("F"));
        assertEquals(R.drawable.img_profile_man_big, GlobalApplication.getDefaultProfileResId("M", true, false));
        assertEquals(R.drawable.img_profile_logo, GlobalApplication.getDefaultProfileResId("U"));
        assertEquals(R.drawable.img_profile_logo_big, GlobalApplication.getDefaultProfileResId("F", true, true));

        ArgoConstants constants = new ArgoConstants();
        try {
            ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.QC;
            // initServer works out the file server fields from SERVER_TYPE: QC gives port 8081 on
            // the chat host, and 메가미트 gives 8082.
            constants.initServer();
            assertEquals("http://" + ArgoConstants.OPENFIRE_URL, ArgoConstants.FILESERVER_URL);
            assertEquals("8081", ArgoConstants.FILESERVER_PORT);
            ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.메가미트;
            constants.initServer();
            assertEquals("8082", ArgoConstants.FILESERVER_PORT);
        } finally {
            // The finally block puts 상용 back even when an assertion fails, so the API URL check
            // below and later tests see that server.
            ArgoConstants.SERVER_TYPE = ArgoConstants.ServerType.상용;
            constants.initServer();
        }
        assertEquals("https://api.primary-app.example:443/api/", ArgoConstants.API_SERVER_URL);

        // Empty and null are ignored, so the last non-empty number stays.
        ArgoConstants.setMyCallNumber("A1234567");
        ArgoConstants.setMyCallNumber("");
        ArgoConstants.setMyCallNumber(null);
        assertEquals("A1234567", ArgoConstants.MY_CALL_NUMBER);
        UserInfo me = new UserInfo();
        ArgoConstants.setMyUserInfo(me);
        // setMyUserInfo ignores null and keeps the same object, not a copy.
        ArgoConstants.setMyUserInfo(null);
        assertSame(me, ArgoConstants.MY_USER_INFO);
    }

    @Test
    public void theCrashHandlerHandsOnACrashWhoseTraceIsEmpty() throws Exception {
        // The JVM default handler is global, so it is saved here and restored in the finally
        // block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        try {
            // The nested handler class is looked up by its binary name, and its constructor is
            // made accessible to build one.
            Constructor<?> make = Class.forName(GlobalApplication.class.getName() + "$ExceptionHandler").getDeclaredConstructor();
            make.setAccessible(true);
            RuntimeException crash = new RuntimeException("crash");
            // An empty stack trace is the edge case under test. The handler must still pass the
            // very same Throwable on to the default handler, which the lambda installed above is
            // when the handler is both built and called.
            crash.setStackTrace(new StackTraceElement[0]);
            ((Thread.UncaughtExceptionHandler) make.newInstance()).uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void genderDialogAsksOnlyForWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        String[] answer = new String[2];
        InputGenderDialog both = new InputGenderDialog(activity, false, false);
        // The listener gets the gender and the birth value; the array keeps them for the
        // assertions.
        both.setListener((gender, birth) -> { answer[0] = gender; answer[1] = birth; });
        both.show();
        // Confirm stays disabled until a gender is picked.
        assertFalse(both.findViewById(R.id.gender_confirm).isEnabled());
        both.findViewById(R.id.radio_gender_female).performClick();
        both.findViewById(R.id.gender_confirm).performClick();
        assertEquals("female", answer[0]);
        // With only the gender picked, the listener gets "female" and a null birth.
        assertNull(answer[1]);

        InputGenderDialog birthOnly = new InputGenderDialog(activity, true, false);
        birthOnly.setListener((gender, birth) -> { answer[0] = gender; answer[1] = birth; });
        birthOnly.show();
        // The constructor flags choose which fields show; (true, false) hides the gender view and
        // shows the birth field.
        assertEquals(View.GONE, birthOnly.findViewById(R.id.join_gender_view).getVisibility());
        assertEquals(View.VISIBLE, birthOnly.findViewById(R.id.join_birth_layout).getVisibility());
        ((TextView) birthOnly.findViewById(R.id.join_birth)).setText("1999");
        birthOnly.findViewById(R.id.gender_confirm).performClick();
        // In this case the gender comes back null and the birth as typed.
        assertNull(answer[0]);
        assertEquals("1999", answer[1]);

        InputGenderDialog genderOnly = new InputGenderDialog(activity, false, true);
        // This listener records only the gender, so answer[1] keeps "1999" from the case before.
        genderOnly.setListener((gender, birth) -> answer[0] = gender);
        genderOnly.show();
        assertEquals(View.GONE, genderOnly.findViewById(R.id.join_birth_layout).getVisibility());
        genderOnly.findViewById(R.id.radio_gender_male).performClick();
        genderOnly.findViewById(R.id.gender_confirm).performClick();
        assertEquals("male", answer[0]);
    }
}
