package com.bralatra.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a report to the device's mail app.
 */
public class EmailSender {
    private final Context context;

    public EmailSender(Context context) {
        this.context = context;
    }

    public void sendErrorEmail(Context context, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(email);
        } catch (ActivityNotFoundException e) {
            // No mail app: the restore itself has still succeeded
        }
    }
}
