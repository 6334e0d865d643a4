package com.ralnotor.reader.utils.timer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TheTimer is an overall timer. It uses java.util.Timer to tick every
 * 100ms and forwards these ticks to its registered listeners
 *
 */
public class TheTimer extends Timer
{
    private final ArrayList<TheTimerInfo> listeners;
    /**
     * The lock is static and shared with callers through getTimerLock(). Holding it from outside
     * pauses all notifications.
     */
    private static final Object sync = new Object();
    private static TheTimer instance;

    /**
     * Constructor for TheTimer class, assigns an empty
     * listeners ArrayList<TheTimerInfo>
     */
    private TheTimer()
    {
        listeners = new ArrayList<TheTimerInfo>();
        // The task runs on the java.util.Timer background thread, not the UI thread. The first
        // tick comes after 100ms and then every 100ms, so no listener can fire more finely than
        // that.
        this.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                tick();
            }
        }, 100L, 100L);
    }

    /**
     * Get sync lock, external classes can synchronize on it in order to ensure
     * that none of the listeners notifications are in progress at the given time
     * @return synchronized Object
     */
    public static Object getTimerLock()
    {
        return sync;
    }

    /**
     * Singleton synchronized method to obtain an instance of TheTimer
     * @return TheTimer object
     */
    public static synchronized TheTimer getInstance()
    {
        if (instance== null)
        {
            instance= new TheTimer();
        }
        return instance;
    }

    /**
     * Every listener callback runs while sync is held. A listener that unregisters itself from
     * inside its callback re-enters the same lock on the same thread, which the snapshot makes
     * harmless.
     */
    private void tick()
    {
        synchronized(sync)
        {
            // iterate over a copy, listeners may unregister during the tick
            ArrayList<TheTimerInfo> snapshot = new ArrayList<TheTimerInfo>(listeners);
            int size = snapshot.size();
            for (int i = 0; i < size; i++)
            {
                TheTimerInfo info = snapshot.get(i);
                info.tick();
            }
        }
    }

    /**
     * Duplicates are not checked; each call adds one more entry.
     */
    public void registerListener (TheTimerListener listener, long interval)
    {
        TheTimerInfo info = new TheTimerInfo(listener, interval);
        synchronized(sync)
        {
            listeners.add(info);
        }
    }

    public void registerListener (TheTimerListener listener, long interval ,int counter)
    {
        TheTimerInfo info = new TheTimerInfo(listener, interval, counter);
        synchronized(sync)
        {
            listeners.add(info);
        }
    }

    public void registerListener (TheTimerListener listener, long interval, int counter, long ref )
    {
        TheTimerInfo info = new TheTimerInfo(listener, interval, counter,ref);
        synchronized(sync)
        {
            listeners.add(info);
        }
    }


    /**
     * Matches by identity and removes only the first entry for this listener. Registering the same
     * listener twice leaves one entry behind. Does nothing if the listener is not registered.
     */
    public void unregisterListener(TheTimerListener listener)
    {
        synchronized(sync)
        {
            int size = listeners.size();
            for (int i = 0; i < size; i++)
            {
                TheTimerInfo info = listeners.get(i);
                if (info.getListener() == listener)
                {
                    listeners.remove(i);
                    break;
                }
            }
        }
    }
}
