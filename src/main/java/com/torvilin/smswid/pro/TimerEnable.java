/*
 * Runs on its own thread and, after expiryVal milliseconds, re-enables the keyguard and releases
 * the wake lock it was given. If the thread is interrupted during the wait, it skips both steps
 * and only logs.
 */
package com.torvilin.smswid.pro;

import android.app.KeyguardManager;
import android.os.PowerManager;
import android.util.Log;

public class TimerEnable implements Runnable
{
	public TimerEnable(int expiryVal, KeyguardManager.KeyguardLock lock,PowerManager.WakeLock myWakeLock)
    {
        this.lock = lock;
        this.expiryVal=expiryVal;
        this.myWakeLock =myWakeLock;
    }
	public void run()
	{
		synchronized (this)
		{
	        try
	        {
	            // wait needs this object's monitor, hence the synchronized block; here it serves
	            // as a timed sleep.
	            wait(expiryVal);
	            lock.reenableKeyguard();
	            myWakeLock.release();
	         }
	        catch(InterruptedException ie)
	         {
	             Log.d("SMSWID", "Caught exception=" + ie);
	         }
		}
	}
   KeyguardManager.KeyguardLock lock ;
   private int expiryVal;
   private PowerManager.WakeLock myWakeLock;
}
