/*
 * Sends an automatic text reply to the sender of an incoming SMS while the dashboard's driving
 * flag is set. A preference toggle can turn it off, and a timestamp kept in Prefs limits replies
 * to one per two minutes across all senders. The code reads the sender address from the intent's
 * messages, stores the new timestamp, then sends the stored or default text through Utils.sendSMS,
 * and shows a toast when that returns false.
 */
package com.peltanor.dashboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.peltanor.dashboard.DashboardLauncherService;
import com.peltanor.dashboard.launcher.LauncherApplication;
import com.peltanor.dashboard.util.Prefs;
import com.peltanor.dashboard.util.Utils;

import java.util.concurrent.TimeUnit;

public class SMSReceiver extends BroadcastReceiver
{

    /**
     * Reply text used when Prefs returns null for "sms_message".
     */
    public static final String DEFAULT_SMS_MESSAGE = "Hi! I'm currently driving, please text with caution. (Automated message)";

    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            // Auto-reply is on unless "autoReplySms" has been stored as false, because the default
            // here is true.
            if (Prefs.getDefaultPrefs().getBoolean("autoReplySms", true))
            {
                // For example, a reply sent 90 seconds ago gives a delta of 90000, below the
                // 120000 ms limit, so nothing is sent.
                Long delta = System.currentTimeMillis() - Prefs.getLong("LAST_WARNING_SMS");
                if (DashboardLauncherService.isCurrentlyDriving && delta > TimeUnit.MINUTES.toMillis(2))
                {
                    String address = "";
                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        SmsMessage[] msgs = null;
                        // On API 19 and up the platform helper parses the messages; older versions
                        // build them from the raw "pdus" extra.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            SmsMessage[] messagesFromIntent = Telephony.Sms.Intents.getMessagesFromIntent(intent);

                            // Only the first part's sender is read.
                            SmsMessage smsMessage = messagesFromIntent[0];
                            address = smsMessage.getOriginatingAddress();
                        } else
                        {
                            // Api is less than 19
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            msgs = new SmsMessage[pdus.length];
                            for (int i = 0; i < msgs.length; i++)
                            {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                // Each pass overwrites address, so the sender of the last PDU is
                                // kept.
                                address = msgs[i].getOriginatingAddress();
                            }

                        }
                    }

                    // The timestamp is stored before sending, so a failed send still starts the
                    // two-minute wait.
                    Prefs.setLong("LAST_WARNING_SMS", System.currentTimeMillis());
                    String reply = Prefs.getString("sms_message");
                    if (reply == null)
                        reply = DEFAULT_SMS_MESSAGE;
                    // A false result is only reported through a short toast and is not retried.
                    boolean sent = Utils.sendSMS(address, reply);
                    if (!sent)
                        Toast.makeText(LauncherApplication.context(), "Text response failed!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
