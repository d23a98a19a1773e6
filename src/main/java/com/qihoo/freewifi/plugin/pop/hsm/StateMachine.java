package com.qihoo.freewifi.plugin.pop.hsm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine running on its own thread.
 * <ul>
 * <li>States are added with their parent, then start() enters the initial state and its
 * ancestors, outermost first. Messages sent before that wait until it is done.</li>
 * <li>A message goes to the current state; NOT_HANDLED passes it to the parent, and so on up.</li>
 * <li>transitionTo takes effect once the current message (or enter/exit) returns: states are
 * exited from the current one up to the common ancestor, then entered down to the target.
 * Going to the current state or one of its ancestors exits and enters that state again.</li>
 * <li>deferMessage keeps a message and puts it back at the front of the queue, in order, after
 * the next transition.</li>
 * <li>sendMessage may be called from any thread; messages sent inside enter() run after it.</li>
 * <li>quit() exits every state once the messages before it are done and stops the thread.</li>
 * </ul>
 */
public class StateMachine {

	/** Marks the machine's own messages, so no value of what is reserved. */
	private static final Object START = new Object();
	private static final Object QUIT = new Object();

	private final String mName;
	private final Handler mHandler;
	private final Map<State, State> mParents = new HashMap<State, State>();
	private final List<Message> mDeferred = new ArrayList<Message>();
	private State mInitialState;
	private volatile State mCurrentState;
	/** Target of a pending transition; set and read on the machine's thread only. */
	private State mDestState;
	private boolean mStarted;

	protected StateMachine(String name) {
		mName = name;
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				dispatch(msg);
			}
		};
	}

	protected final void addState(State state) {
		addState(state, null);
	}

	protected final void addState(State state, State parent) {
		mParents.put(state, parent);
	}

	protected final void setInitialState(State initialState) {
		mInitialState = initialState;
	}

	/** The current state: null before start(), the initial state from start() on. */
	public final IState getCurrentState() {
		return mCurrentState;
	}

	protected final void transitionTo(IState destState) {
		mDestState = (State) destState;
	}

	protected final void deferMessage(Message msg) {
		Message copy = mHandler.obtainMessage();
		copy.copyFrom(msg);
		mDeferred.add(copy);
	}

	public final void sendMessage(int what) {
		mHandler.sendMessage(mHandler.obtainMessage(what));
	}

	public final void sendMessage(int what, int arg1) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, 0));
	}

	public final void sendMessage(int what, int arg1, int arg2) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2));
	}

	public void start() {
		mCurrentState = mInitialState;
		mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(0, START));
	}

	public void quit() {
		mHandler.sendMessage(mHandler.obtainMessage(0, QUIT));
	}

	protected void log(String s) {
		Log.d(mName, s);
	}

	private void dispatch(Message msg) {
		if (msg.obj == START) {
			mStarted = true;
			for (State state : pathTo(mInitialState)) {
				state.enter();
			}
			performTransitions();
			requeueDeferred();
		} else if (msg.obj == QUIT) {
			List<State> path = pathTo(mCurrentState);
			for (int i = path.size() - 1; i >= 0; i--) {
				path.get(i).exit();
			}
			mCurrentState = null;
			mDeferred.clear();
			Looper.myLooper().quit();
		} else if (!mStarted) {
			deferMessage(msg);
		} else {
			State state = mCurrentState;
			while (state != null && !state.processMessage(msg)) {
				state = mParents.get(state);
			}
			if (state == null) {
				log("unhandled message " + msg.what);
			}
			performTransitions();
		}
	}

	private void performTransitions() {
		boolean transitioned = false;
		while (mDestState != null) {
			State dest = mDestState;
			mDestState = null;
			transitioned = true;
			List<State> from = pathTo(mCurrentState);
			List<State> to = pathTo(dest);
			// Length of the shared outer part; the target itself is always exited and entered.
			int common = 0;
			while (common < from.size() && common < to.size() - 1
					&& from.get(common) == to.get(common)) {
				common++;
			}
			for (int i = from.size() - 1; i >= common; i--) {
				from.get(i).exit();
			}
			mCurrentState = dest;
			for (int i = common; i < to.size(); i++) {
				to.get(i).enter();
			}
		}
		if (transitioned) {
			requeueDeferred();
		}
	}

	private void requeueDeferred() {
		for (int i = mDeferred.size() - 1; i >= 0; i--) {
			mHandler.sendMessageAtFrontOfQueue(mDeferred.get(i));
		}
		mDeferred.clear();
	}

	/** The state and its ancestors, outermost first; empty for null. */
	private List<State> pathTo(State state) {
		ArrayList<State> path = new ArrayList<State>();
		for (State s = state; s != null; s = mParents.get(s)) {
			path.add(0, s);
		}
		return path;
	}
}
