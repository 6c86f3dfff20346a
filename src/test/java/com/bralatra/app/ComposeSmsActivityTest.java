package com.bralatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class ComposeSmsActivityTest extends AppTest {

    @Test
    public void wapPushOpensComposeWithPushedDataAndSendSends() {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER");
        push.putExtra("data", "Your statement is ready".getBytes());
        new WapPushReceiver().onReceive(app, push);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeSmsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class, started).setup().get();
        assertEquals("Your statement is ready", ((EditText) activity.findViewById(R.id.message)).getText().toString());
        ((EditText) activity.findViewById(R.id.recipient)).setText(CUSTOMER);
        activity.findViewById(R.id.send).performClick();
        assertEquals("Your statement is ready", lastSent(CUSTOMER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smstoLinkFillsRecipientAndEmptyMessageIsRefused() {
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + CUSTOMER));
        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class, sendTo).setup().get();
        assertEquals(CUSTOMER, ((EditText) activity.findViewById(R.id.recipient)).getText().toString());
        activity.findViewById(R.id.send).performClick();
        assertEquals(0, sentCount());
        assertEquals("Enter a recipient and a message", ShadowToast.getTextOfLatestToast());
    }
}
