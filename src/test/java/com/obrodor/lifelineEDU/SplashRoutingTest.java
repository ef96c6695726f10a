/*
 * Checks which screen SplashActivity starts for each saved registration_progress step. routeFor
 * writes the step to preferences, resets the static HIDE_BACK flag, launches the splash screen and
 * returns the intent it started. Resetting the flag before each launch means a true value
 * afterwards can only have been set by that launch. Some steps also check the extras the splash
 * adds to its intent.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrodor.lifelineEDU.activity.DisarmCreateActivity;
import com.obrodor.lifelineEDU.activity.LifeLineActivity;
import com.obrodor.lifelineEDU.activity.ProfileActivity;
import com.obrodor.lifelineEDU.activity.SplashActivity;
import com.obrodor.lifelineEDU.activity.ThumbTestActivity;
import com.obrodor.lifelineEDU.activity.VerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Splash routes an unfinished registration back to its step. */
@RunWith(AppTestRunner.class)
public class SplashRoutingTest extends TestSupport {

    private Intent routeFor(String progress) {
        // commit() writes synchronously, so the splash screen reads the new step when it starts.
        TestSupport.prefs().edit().putString("registration_progress", progress).commit();
        // HIDE_BACK is static and would otherwise carry over from the previous launch.
        LifeLineEnterpriseApp.HIDE_BACK = false;
        return TestSupport.nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void verifyAndDisarmStepsReopenTheirScreens() {
        assertEquals(VerifyActivity.class.getName(), routeFor("Verify").getComponent().getClassName());
        assertEquals(DisarmCreateActivity.class.getName(), routeFor("Set Disarm").getComponent().getClassName());
    }

    @Test
    public void laterStepsHideTheBackButton() {
        Intent profile = routeFor("Profile");
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The default of true makes this check fail if the splash omits the "edit" extra, not only
        // if it sets it to true.
        assertEquals(false, profile.getBooleanExtra("edit", true));
        assertTrue(LifeLineEnterpriseApp.HIDE_BACK);

        Intent test = routeFor("Test");
        assertEquals(ThumbTestActivity.class.getName(), test.getComponent().getClassName());
        // With a default of false, the assertion holds only when the splash actually sets
        // "registering" to true.
        assertTrue(test.getBooleanExtra("registering", false));

        assertEquals(LifeLineActivity.class.getName(), routeFor("Lifelines").getComponent().getClassName());
        assertTrue(LifeLineEnterpriseApp.HIDE_BACK);
    }
}
