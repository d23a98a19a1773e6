package com.qihoo.freewifi.plugin.pop.hsm;

import android.os.Message;

/**
 * The interface for a state machine
 * 
 */
public interface IState {
	/**
	 * Return values for processMessage, telling whether this state consumed the message.
	 */
	static final boolean HANDLED = true;
	static final boolean NOT_HANDLED = false;

	/**
	 * Enter this state
	 */
	public void enter();

	/**
	 * Exit this state to another state
	 */
	public void exit();

	/**
	 * Pass a message to be handled by this state
	 * 
	 * @return True if the message has been handled, otherwise False
	 */
	public boolean processMessage(Message msg);

	/**
	 * Get the state name
	 * 
	 * @return The name of this state
	 */
	public String getName();
}
