package com.qihoo.freewifi.download;

import com.qihoo.freewifi.download.utils.IDGenUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread with a generated ID and two flags. The download loop polls isRunning so that pause and
 * cancel can stop it.
 */
public class Task extends Thread 
				  implements ITaskInf
{
	private int mTaskID = 0;
	
	private AtomicBoolean mIsRunning = null;
	private AtomicBoolean mIsCanceled = null;
	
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
		
		mIsRunning.set(true);
		
		// Starting the thread clears any earlier cancel, so both flags start from a known state.
		mIsCanceled.set(false);
	}
	
	@Override
	public void pause() {
		
		mIsRunning.set(false);
		
		mIsCanceled.set(false);
	}
	
	@Override
	public void restart() {
		
		mIsRunning.set(true);
		
		mIsCanceled.set(false);
	}
	
	@Override
	public void cancel() {
		
		mIsRunning.set(false);
		
		mIsCanceled.set(true);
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
