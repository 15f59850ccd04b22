package com.galnoza.fatigueassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's host records the activities an app starts with startActivity but passes
 * startActivityIfNeeded straight to a null activity manager; this hands it on to startActivity so
 * that the start is recorded like any other.
 */
@Implements(Activity.class)
public class ShadowActivityStartIfNeeded extends ShadowActivity {

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        realActivity.startActivity(intent, options);
        return true;
    }
}
