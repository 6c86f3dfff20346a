package com.bralatra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The compose-SMS screen: opened for sms:/smsto: links and for WAP push messages.
 */
public class ComposeSmsActivity extends Activity {
    private EditText recipient;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_sms);
        recipient = findViewById(R.id.recipient);
        message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(v -> send());

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            recipient.setText(data.getSchemeSpecificPart());
        }
        if ("wappush".equals(intent.getStringExtra("type"))) {
            Intent push = intent.getParcelableExtra("intent");
            byte[] pushed = push == null ? null : push.getByteArrayExtra("data");
            if (pushed != null) {
                message.setText(new String(pushed));
            }
        }
    }

    private void send() {
        String number = recipient.getText().toString().trim();
        String text = message.getText().toString().trim();
        if (number.isEmpty() || text.isEmpty()) {
            Toast.makeText(this, "Enter a recipient and a message", Toast.LENGTH_SHORT).show();
            return;
        }
        SMSTracker.getInstance(this).sendSMS(number, text, "compose", 1);
        Toast.makeText(this, "Message sent", Toast.LENGTH_SHORT).show();
        finish();
    }
}
