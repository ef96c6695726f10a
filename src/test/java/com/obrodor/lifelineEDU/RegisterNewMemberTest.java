/*
 * Drives the registration screen from start to finish. The test first waits until the application
 * has loaded its start-up settings from the server. It then fills and submits the form and checks
 * three things: the screen that follows, the preferences the app saved, and the member record the
 * server now holds. The member id saved in preferences is the key that ties the local state to the
 * server's record.
 */
package com.obrodor.lifelineEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrodor.lifelineEDU.activity.RegisterActivity;
import com.obrodor.lifelineEDU.activity.VerifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.ApiServer;

/** A new member registers against the server stand-in and goes on to phone verification. */
@RunWith(AppTestRunner.class)
public class RegisterNewMemberTest extends TestSupport {

    @Test
    public void newMemberIsStoredAndVerifiesNext() throws Exception {
        // The server handle is kept so that the member the app created can be read back after
        // submission.
        ApiServer server = server();
        // The Application loaded the app's settings from the server at start.
        idleUntil(() -> LifeLineEnterpriseApp.TWILIO_NUMBER != null);
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are filled.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.full_name_edit_text)).setText("Jane Doe");
        ((EditText) register.findViewById(R.id.email_address_edittext)).setText("jane.new@example.com");
        ((EditText) register.findViewById(R.id.phone_number_edittext)).setText("5552220001");
        ((EditText) register.findViewById(R.id.organizations)).setText("Harbor City College");
        // Confirms that the carrier spinner has been populated with its entries before the form is
        // submitted.
        assertEquals("AT&T", ((Spinner) register.findViewById(R.id.mobile_carrier_spinner)).getItemAtPosition(1));
        register.findViewById(R.id.register_button).performClick();

        Intent next = nextStarted(register);
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());

        // The id the app stored is the only way this test finds the new member on the server.
        String memberId = prefs().getString("member_id", "");
        JSONObject member = server.member(memberId);
        assertEquals("jane.new@example.com", member.getString("email"));
        assertEquals("Verify", prefs().getString("registration_progress", ""));
        // The saved code must be exactly four digits, no more and no fewer.
        assertTrue(prefs().getString("verification_code", "").matches("\\d{4}"));
    }
}
