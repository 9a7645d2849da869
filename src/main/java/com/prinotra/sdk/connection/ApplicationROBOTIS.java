/*
 * Keeps one Connection, one UartService and one ServiceConnection in public fields that other code
 * fills in, binds or unbinds UartService through that ServiceConnection, and hands the service to
 * the connection. initService has an effect only after both the connection and the service fields
 * are set, so callers must set them first. onTerminate closes the connection and clears it.
 */
package com.prinotra.sdk.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class ApplicationROBOTIS extends Application {

    public Connection mConnection;
    public UartService mUartService;
    public ServiceConnection mServiceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initService()
    {
        if(mConnection!=null && mUartService != null)
            mConnection.setUartService(mUartService);
    }


    /***
     * Bluetooth common
     */
    public void bindService() {
        try {
            // Binding needs the callback object, so with none set the call is skipped rather than
            // failing.
            if(mServiceConnection != null) {
                Intent bindIntent = new Intent(this.getApplicationContext(), UartService.class);
                bindIntent.setPackage(getPackageName());
                bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unbindService()
    {
        try {
            if(mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    synchronized public void onTerminate() {
        super.onTerminate();

        if(mConnection!=null) {
            try {
                mConnection.close();
            } catch (Exception e) {
            } finally {
                // The field is cleared in finally, so a close that throws still drops the
                // reference.
                mConnection = null;
            }
        }
   }
}
