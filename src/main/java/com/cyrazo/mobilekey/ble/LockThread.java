/*
 * Runs a worker thread that calls OnThreadListener.onDoThread about every 50 ms until stop sets
 * the shared volatile flag. The listener must be set before start.
 */
package com.cyrazo.mobilekey.ble;

import android.os.Looper;

public class LockThread {
	
	public interface OnThreadListener {
		public void onDoThread();
	}
	private OnThreadListener mOnThreadListener;
	
	public void setOnThreadListener(OnThreadListener onThreadListener) {
		mOnThreadListener = onThreadListener;
	}

	private Thread mThread;
	private volatile boolean mIsLooperQuit = false;	
	protected Runnable mLooperRunnable = new Runnable() {
		
		@Override
		public void run() {
			Looper.prepare();			
			while (!mIsLooperQuit) {
				sleep(50);				
				mOnThreadListener.onDoThread();
			}
		}
	};
	
	public void start() {
		if (mThread == null) {
			mIsLooperQuit = false;
	        mThread = new Thread(mLooperRunnable);
	        mThread.start();
		}
    }

    /**
     * The worker finishes its current sleep and callback before it exits. Clearing mThread lets
     * start launch a new thread meanwhile.
     */
    public void stop() {
        if (mThread != null) {        	       	
        	mIsLooperQuit = true;
        	mThread = null;
        }        
    }
    
    private void sleep(long time) {
    	try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
    }
}
