/*
 * A thread that carries a generated task ID and two atomic flags, running and canceled, which
 * subclasses poll while they work. pause and cancel set mStopRequested under mStateLock, and run
 * checks it under the same lock, so a stop requested before the thread starts is not overwritten
 * when it does.
 */
package com.qihoo.freewifi.download;

import com.qihoo.freewifi.download.utils.IDGenUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class Task extends Thread 
				  implements ITaskInf
{
	private int mTaskID = 0;
	
	private AtomicBoolean mIsRunning = null;
	private AtomicBoolean mIsCanceled = null;
	
	private final Object mStateLock = new Object();
	/**
	 * Set by pause or cancel and never cleared in this class.
	 */
	private boolean mStopRequested = false;
	
	public Task() {
		
		super();
		
		mTaskID = IDGenUtils.genID();
		
	    mIsRunning = new AtomicBoolean(false);
	    mIsCanceled = new AtomicBoolean(false);
	}
	
	public int getTaskID() {
		return mTaskID;
	}
	
	@Override
	public void run() {
		
		synchronized (mStateLock) {
			if (!mStopRequested) {
				mIsRunning.set(true);
				
				// Running sets both flags to a known state unless a pause or cancel was already requested.
				mIsCanceled.set(false);
			}
		}
	}
	
	@Override
	public void pause() {
		
		synchronized (mStateLock) {
			mStopRequested = true;
			
			mIsRunning.set(false);
			
			mIsCanceled.set(false);
		}
	}
	
	/**
	 * Takes no lock and leaves mStopRequested set, so it only changes the two flags.
	 */
	@Override
	public void restart() {
		
		mIsRunning.set(true);
		
		mIsCanceled.set(false);
	}
	
	@Override
	public void cancel() {
		
		synchronized (mStateLock) {
			mStopRequested = true;
			
			mIsRunning.set(false);
			
			mIsCanceled.set(true);
		}
	}
	
	@Override
	public boolean isRunning() {
		return mIsRunning.get();
	}
	
	@Override
	public boolean isCanceled() {
		return mIsCanceled.get();
	}
}
