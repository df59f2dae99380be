package com.zendaza.argo;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import argostub.Prosody;
import argostub.RestServer;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app tests share: the REST stand-in on 127.0.0.1 (one per test JVM), the server fields
 * pointed at it after the app is created, and waiting on the paused main looper.
 */
public abstract class AppHarness {
    protected static RestServer server;

    @Before
    public void pointAtStubs() throws IOException {
        if (server == null) {
            server = new RestServer(0).start();
            server.setAccountListener(Prosody::register);
        }
        ArgoConstants.API_SERVER_URL = server.url();
        ArgoConstants.OPENFIRE_URL = Prosody.HOST;
        ArgoConstants.OPENFIRE_PORT = String.valueOf(Prosody.PORT);
    }

    /** The chat connection of a logged-in app outlives the test otherwise (ChatXMPP is a singleton). */
    @After
    public void leaveChat() {
        if (ChatXMPP.getInstance().isConnected()) ChatXMPP.getInstance().disconnectConnection();
    }

    /** The latest launched MainActivity's controller (to pause and resume it). */
    protected static ActivityController<MainActivity> controller;

    protected static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return controller.get();
    }

    /**
     * Starts the app as a user who logged in before (AutoLogin, stored user); for a user of the
     * REST stand-in, returns once the start has stored the balance read from the server.
     */
    protected static MainActivity launchAs(String callNumber) {
        RestServer.Account account = server.account(callNumber);
        DBHelper.getInstance().insertUser(Utils.parseJsonData("{\"userCallNumber\":\"" + callNumber + "\",\"userName\":\""
                + (account == null ? callNumber : account.userName) + "\",\"chatPassword\":\""
                + (account == null ? "" : account.chatPassword) + "\",\"languageCode\":\"en\"}", UserInfo.class));
        Utils.putSharedPrefString("myUserCallNumber", callNumber);
        Utils.putSharedPrefBoolean("AutoLogin", true);
        String gems = RuntimeEnvironment.getApplication().getString(R.string.pref_remain_token);
        Utils.putSharedPrefInt(gems, -1);
        MainActivity activity = launch();
        if (account != null) idleUntil(() -> Utils.getSharedPrefInt(gems) != -1);
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers arrive from the HTTP threads). */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(int resId) {
        String text = org.robolectric.RuntimeEnvironment.getApplication().getString(resId);
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The reports the user sent (the REST stand-in serves all tests of the JVM). */
    protected static List<RestServer.Report> reportsBy(String callNumber) {
        return server.reports().stream().filter(r -> r.from().equals(callNumber)).collect(Collectors.toList());
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String alertMessage(Dialog dialog) {
        return ((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    /** An account file for the sign-in stand-ins (system property stub.PROVIDER.account). */
    protected static void signInAs(String provider, String json) throws IOException {
        File file = File.createTempFile(provider, ".json");
        Files.writeString(file.toPath(), json);
        System.setProperty("stub." + provider + ".account", file.getPath());
    }
}
