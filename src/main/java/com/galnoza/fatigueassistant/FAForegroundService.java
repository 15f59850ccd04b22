/*
 * A bound service that gives each client the same binder, through which the client reaches this
 * service object and calls its methods directly.
 */
package com.galnoza.fatigueassistant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FAForegroundService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return fsBinder;
    }

    public class ForegroundServiceBinder extends Binder
    {
        FAForegroundService getService()
        { // Return this instance of FAForegroundService so clients can call public methods.
            return FAForegroundService.this;
        }
    }

    private void startForeground()
    {
    }

    /**
     * One binder is created with each service object and returned from every onBind call.
     */
    private final IBinder fsBinder = new ForegroundServiceBinder();
}
