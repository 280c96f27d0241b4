/*
 * Feeds the receiver real SMS_RECEIVED broadcasts built from a raw PDU, then reads what the shadow
 * SmsManager recorded as sent. Whether a reply goes out depends on the static driving flag, the
 * autoReplySms preference and the time of the last warning in Prefs. The reply text depends on the
 * stored custom message. The tests therefore set these values before each text.
 */
package com.peltanor.dashboard.receivers;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.peltanor.dashboard.AppTestCase;
import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SMSReceiverTest extends AppTestCase {
    /** An SMS-DELIVER from 5551234567 saying "hi", as the radio hands it on. */
    private void receiveText() {
        // No SMSC, SMS-DELIVER, sender, protocol and coding, time stamp, two 7-bit characters.
        String hex = "00" + "04" + "0A81" + "5515325476" + "0000" + "12102100000000" + "02E834";
        // Two hex digits make one byte, so byte i is parsed from characters 2i and 2i+1.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The platform's SMS helpers read these two extras from this broadcast: pdus as an array
        // of byte arrays, and the 3gpp format.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void aTextWhileDrivingGetsTheReplyOncePerTwoMinutes() {
        DashboardLauncherService.isCurrentlyDriving = true;
        receiveText();
        assertEquals("5551234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(SMSReceiver.DEFAULT_SMS_MESSAGE, sms().getLastSentTextMessageParams().getText());

        // A second text right after the first gets no reply.
        sms().clearLastSentTextMessageParams();
        receiveText();
        assertNull(sms().getLastSentTextMessageParams());

        // Backdating the last warning by three minutes puts it outside the two-minute window, so
        // the next text is answered, this time with the stored message.
        Prefs.setLong(Prefs.LAST_WARNING_SMS, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(3));
        Prefs.setString("sms_message", "Driving, back soon");
        receiveText();
        assertEquals("Driving, back soon", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void noReplyWhenTurnedOffOrNotDrivingAndAToastWhenItFails() {
        // Before this test sets the driving flag, a text gets no reply.
        receiveText();
        assertNull(sms().getLastSentTextMessageParams());
        DashboardLauncherService.isCurrentlyDriving = true;
        Prefs.getDefaultPrefs().edit().putBoolean("autoReplySms", false).apply();
        receiveText();
        assertNull(sms().getLastSentTextMessageParams());

        Prefs.getDefaultPrefs().edit().putBoolean("autoReplySms", true).apply();
        // An intent without pdus sends nothing and shows the failure toast instead of throwing.
        new SMSReceiver().onReceive(app, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("Text response failed!", ShadowToast.getTextOfLatestToast());
    }
}
