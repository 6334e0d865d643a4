package com.ralnotor.reader.utils.timer;

/**
 * Each registered listeners is associated with a TheTimerInfo object that holds
 * information necessary to track the interval between ticks and to decide whether a tick must
 * be forwarded to the associated listener.
 *
 */
public class TheTimerInfo
{
    private TheTimerListener listener;
    private long interval;
    private long referenceTime;
    private int counter;

    TheTimerInfo(TheTimerListener listener,long interval)
    {
        // A counter of -1 never reaches 0, so the listener fires until it is unregistered. A
        // referenceTime of -1 means "start from now".
        this(listener,interval,-1,-1l);
    }

    TheTimerInfo(TheTimerListener listener,long interval,int counter){
        this(listener,interval, counter,-1l);
    }

    TheTimerInfo(TheTimerListener listener,long interval,int counter, long ref){
        this.listener = listener;
        this.interval = interval;
        this.counter = counter;
        // Any negative ref takes the current time; zero or more is used as given.
        if (ref<0) {
            referenceTime = System.currentTimeMillis();
        } else {
            referenceTime = ref;
        }
    }

    /**
     * Called every 100ms, so the real period rounds up to the next tick. For example, an interval
     * of 250 fires about every 300ms.
     */
    void tick()
    {
        long now = System.currentTimeMillis();
        if(now - referenceTime >= interval){
            // Only positive counters count down. A counter of 0 stays 0 and is dropped after its
            // first fire, just like 1.
            if (counter>0) counter--;
            // Restarting from now rather than referenceTime + interval means lateness is not made
            // up on later fires.
            referenceTime = now;
            // The listener may change interval or counter here; the counter check below sees its
            // changes.
            listener.theTimeHasCome(this);
            if(counter==0){
                // unregister listener after last tick
                TheTimer.getInstance().unregisterListener(listener);
            }
        }

    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public void setReferenceTime(long ref) {
        this.referenceTime = ref;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long intrvl) {
        this.interval = intrvl;
    }

    public int getCounter() {
        return counter;
    }
    public void setCounter(int counter) {
        this.counter = counter;
    }

    TheTimerListener getListener() {
        return listener;
    }
}
