/*
 * Checks a first start with no login: the app is GlobalApplication, and MainActivity shows
 * LoginFragment with the Facebook join button visible and the tab bar hidden.
 */
package com.zendaza.argo;

import android.view.View;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        // setup() runs create, start and resume; visible() attaches the window so view visibility
        // can be checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook_join_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_tab_bar).getVisibility());
    }
}
