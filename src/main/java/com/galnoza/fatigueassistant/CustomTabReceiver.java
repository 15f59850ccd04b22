package com.galnoza.fatigueassistant;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Target of the sign-in tab's "Close" menu item: brings MainActivity back to the front, as
 * RedirectActivity does after a sign-in, and finishes.
 */
public class CustomTabReceiver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);

        finish();
    }
}
