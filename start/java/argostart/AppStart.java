/*
 * Runs one Robolectric test class from a plain main method. main starts the stub servers on free
 * ports and passes their URLs to the test through system properties. The test runs under
 * Robolectric's sandbox class loader, so it cannot read main's static fields, but it can read
 * system properties. The test writes those URLs into the app's static server fields before
 * MainActivity is built. After each step it drains the main looper, then show prints the visible
 * texts and renders the window to a PNG.
 */
package argostart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import argostub.Prosody;
import argostub.StubServers;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (host only): starts the stub servers, creates the app under Robolectric from the
 * manifest, points the server fields at the stubs, launches MainActivity, prints the texts the
 * screen shows and writes a PNG of it to target/screens/.
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        // Port 0 lets each stub pick a free port; the test reads back the url() values.
        StubServers servers = StubServers.start(0);
        System.setProperty("argo.api", servers.rest.url());
        System.setProperty("argo.match", servers.match.url());
        // Each failure prints its stack trace and turns into exit status 1, so a caller can tell a
        // failed screen run from a good one.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        servers.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws Exception {
            ArgoConstants.API_SERVER_URL = System.getProperty("argo.api");
            ArgoConstants.OPENFIRE_URL = Prosody.HOST;
            ArgoConstants.OPENFIRE_PORT = String.valueOf(Prosody.PORT);
            WebSocketRTCClient.SIGNALING_URL = System.getProperty("argo.match");
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // Runs the work queued on the main thread, such as layout and posted handlers, so the
            // screen has settled before it is captured.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, "01-start");
            // what a new user taps first: the email box with its fields
            activity.findViewById(R.id.email_join_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity, "02-email");
        }

        private static void show(Activity activity, String name) throws Exception {
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + name);
            printTexts(root);
            // Uses the decor view's laid-out size, which is only non-zero because the activity was
            // made visible above; a zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + name + ".png");
            // Creates target/screens under the working directory on first use and does nothing
            // when it already exists.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== wrote " + file.getPath());
        }

        private static void printTexts(View view) {
            // isShown is false for a view that is hidden itself or has a hidden ancestor, so whole
            // invisible subtrees are skipped.
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An empty field prints its hint in brackets, so an empty box hinted Email prints
                // [Email]; a field with no hint prints [null].
                String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
                System.out.println("  " + shown);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
