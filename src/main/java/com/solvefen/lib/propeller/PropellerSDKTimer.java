/*
 * Runs a Runnable after a delay counted in grains, once or repeatedly, on this java.util.Timer's
 * thread, with pause, resume and stop controls. start() schedules one task at once, and that task
 * sleeps one grain at a time, counting until the count reaches the delay. The delay is therefore a
 * number of grains, not milliseconds. The flags are guarded by the timer's monitor, while resume()
 * and stop() wake a paused task through the task's own monitor.
 */
package com.solvefen.lib.propeller;

import java.util.Timer;
import java.util.TimerTask;

final class PropellerSDKTimer extends Timer {
    public static final long TIMER_GRAIN_1_SECOND = 1000L;
    
    private PropellerSDKTimerTask mTimerTask;
    private Runnable              mRunnable;
    private boolean               mRunning;
    private boolean               mPaused;
    private long                  mDelay;
    private long                  mGrain;
    private boolean               mRepeatable;
    
    /**
     * With one-second grains, a delay of 5 fires about five seconds after start(), once.
     */
    public PropellerSDKTimer(Runnable runnable, long delay) {
        this(runnable, delay, TIMER_GRAIN_1_SECOND, false);
    }

    public PropellerSDKTimer(Runnable runnable, long delay, long grain, boolean repeatable) {
        super();
        
        // Negative delays are clamped to zero.
        if (delay < 0) delay = 0;

        mRunnable   = runnable;
        mDelay      = delay;
        mGrain      = grain;
        mRepeatable = repeatable;
        mRunning    = false;
        mPaused     = false;
    }
    
    public synchronized boolean isPaused() {
        return mPaused;
    }
    
    public synchronized boolean isRunning() {
        return mRunning;
    }
    
    public synchronized void pause() {        
        if (mRunning && !mPaused) mPaused = true;
    }
    
    public synchronized void resume() {
        if (mRunning && mPaused) {
            mPaused = false;
            
            synchronized (mTimerTask) {mTimerTask.notifyAll();}
        }
    }
    
    /**
     * Each start() creates a new task, because a TimerTask can be scheduled only once. Calling
     * start() while already running does nothing.
     */
    public synchronized void start() {
        if (!mRunning && (mRunnable != null)) {
            mRunning   = true;
            mTimerTask = new PropellerSDKTimerTask();
            
            schedule(mTimerTask, 0);
        }
    }
    
    /**
     * Does not cancel the task. The task leaves its loop at its next isRunning() check, and a
     * paused task is first woken so that it can reach that check.
     */
    public synchronized void stop() {
        if (mRunning) {
            mRunning = false;
            mPaused  = false;
            
            synchronized (mTimerTask) {mTimerTask.notifyAll();}
        }
    }
    
    private class PropellerSDKTimerTask extends TimerTask {
        @Override
        public void run() {
            // Counts grains up to the delay; waits while paused until resumed or stopped.
            int count = 0;
            
            // isRunning() is polled once per grain, so stop() takes effect within about one grain.
            while (count < mDelay && isRunning()) {
                try                       {Thread.sleep(mGrain);}
                catch (InterruptedException ex) {return;}
                
                if (isPaused()) {
                    synchronized (this) {
                        // Read under this monitor, which resume() and stop() hold to notify, so
                        // their notify is not lost before the wait
                        try                       {while (mPaused) this.wait();}
                        catch (InterruptedException ex) {return;}
                    }
                }                
                
                // A repeating timer resets its count and runs every delay grains. A one-shot timer
                // calls stop() before running, so isRunning() is already false inside the runnable
                // and a start() made from it schedules a fresh task.
                if (++count >= mDelay) {
                    if (mRepeatable) {
                        count = 0;
                        
                        mRunnable.run();
                    }
                    else if (isRunning()) {
                        stop();
                        mRunnable.run();
                    }
                }
            }
        }
    }
}
