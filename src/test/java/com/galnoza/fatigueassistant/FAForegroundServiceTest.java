/*
 * Checks that FAForegroundService is declared in the manifest, and that binding to it returns a
 * binder whose getService gives back the same service object onBind was called on.
 */
package com.galnoza.fatigueassistant;

import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bound service. */
@RunWith(RobolectricTestRunner.class)
public class FAForegroundServiceTest extends AppTestBase {

    @Test
    public void aBoundClientGetsTheServiceObject() throws Exception {
        ComponentName name = new ComponentName(app(), FAForegroundService.class);
        // getServiceInfo throws NameNotFoundException when the manifest does not declare the
        // service, which fails the test.
        app().getPackageManager().getServiceInfo(name, 0);
        FAForegroundService service = Robolectric.buildService(FAForegroundService.class).create().get();
        IBinder binder = service.onBind(new Intent().setComponent(name));
        assertSame(service, ((FAForegroundService.ForegroundServiceBinder) binder).getService());
    }
}
