package com.qihoo.freewifi.plugin.pop.hsm;

import android.os.Message;

/**
 * Base of the states of a {@link StateMachine}: enter and exit do nothing, and every message is
 * left to the parent state.
 */
public class State implements IState {

	protected State() {
	}

	@Override
	public void enter() {
	}

	@Override
	public void exit() {
	}

	@Override
	public boolean processMessage(Message msg) {
		return NOT_HANDLED;
	}

	/** The simple class name, unless overridden. */
	@Override
	public String getName() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('$') + 1);
	}
}
