package apprtc.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks one after another on its own thread with a Looper. requestStart() starts the thread
 * and waits for its Looper; requestStop() lets the tasks already posted run, then ends the thread.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final Object looperStarted = new Object();
    private Handler handler = null;
    private boolean running = false;
    private long threadId;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStarted) {
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            looperStarted.notifyAll();
        }
        Looper.loop();
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        handler = null;
        start();
        synchronized (looperStarted) {
            while (handler == null) {
                try {
                    looperStarted.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Can not start looper thread");
                    running = false;
                    return;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    public boolean checkOnLooperThread() {
        return Thread.currentThread().getId() == threadId;
    }

    /** A task given before requestStart() or after requestStop() is dropped. */
    @Override
    public synchronized void execute(Runnable runnable) {
        if (!running) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (checkOnLooperThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
