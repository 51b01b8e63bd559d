/*
 * Polls internet reachability every five seconds on a background thread and hands each result to
 * an OnChecked listener on the main thread. finish sets a volatile flag that the loop reads once
 * per round, so the thread ends after its current sleep and check; an interrupt during the sleep
 * ends it at once.
 */
package com.brisavel.uvpatch.network;

import android.os.Handler;
import android.os.Looper;

public class NetworkCheckThread extends Thread
{
    private volatile boolean keepRunning;
    private OnChecked onChecked;

    public NetworkCheckThread(OnChecked onChecked)
    {
        super();
        keepRunning = true;
        this.onChecked = onChecked;
    }

    @Override
    public void run()
    {
        super.run();
        while(keepRunning)
        {
            try
            {
                // The sleep comes first, so the first result arrives about five seconds after
                // start.
                Thread.sleep(5000);
            }catch(InterruptedException e)
            {
                break;
            }
            final boolean internetAvailable = NetworkUtils.isInternetAvailable();
            // Posting to the main looper lets the listener update views directly.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(NetworkCheckThread.this.onChecked != null)
                    {
                        NetworkCheckThread.this.onChecked.onChecked(internetAvailable);
                    }
                }
            });
        }
        // Posts still queued when the loop ends find the listener null and do nothing.
        onChecked = null;
    }

    public void finish()
    {
        keepRunning = false;
    }

    public interface OnChecked
    {
        void onChecked(boolean internetAvailable);
    }
}
