/*
 * Uses package-wide broadcasts to decide which of several allowed apps starts a plugin, so that
 * apps that find another one running back off. An unlock, or start(), opens a decision round at
 * most once an hour. After a random delay of under ten seconds the app broadcasts a query carrying
 * that delay, and if no one answers as running or with a smaller delay within ten more seconds,
 * startPlugin is called. Incoming broadcasts are first checked for an allowed, fresh, foreign
 * sender, identified by the creator package of an attached PendingIntent. The atomic flags, the
 * random delay and the Handler's two runnables are the state shared between the receiver and the
 * timed steps.
 */
package com.qihoo.freewifi.plugin.avoid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides which of the allowed apps runs the plugin.
 * On ACTION_USER_PRESENT, once the check interval has passed and the plugin
 * is not running, a random delay is picked and the others are queried;
 * a running app or one with a smaller random makes this one back off,
 * otherwise the plugin is started.
 */
public abstract class AvoidChooser {
        /**
         * Holds the start time of the last decision round in the default SharedPreferences, so the
         * hourly spacing persists across process restarts.
         */
        private static final String PREF_KEY_LAST_TIME = "pref_key_last_time";
        private Context mContext;
        private Handler mHandler;
        public static final boolean DBG = false;
        /**
         * Minimum gap between unforced decision rounds: 3,600,000 ms is one hour.
         */
        public static final long TIME_INTERVAL = 3600000L;
        /**
         * Largest allowed difference, 5 s, between a broadcast's embedded timestamp and the local
         * clock.
         */
        public static final long TIME_VALID = 5000L;
        /**
         * Exclusive upper bound of the random delay, and also the wait between sending the query
         * and starting the plugin.
         */
        public static final long TIME_DECISION = 10000L;

        /**
         * Set from startPlugin's result; while true the app answers queries with RESPONSE_RUNNING
         * and opens no new rounds.
         */
        private AtomicBoolean mIsRunning = new AtomicBoolean(false);
        /**
         * True while a decision round is open, until removeCallback or the start runnable clears
         * it; random values are only compared while it is set.
         */
        private AtomicBoolean mTimeIsArrived = new AtomicBoolean(false);
        /**
         * Guards start and dispose so the receiver is registered and unregistered once per pair of
         * calls.
         */
        private AtomicBoolean mIsStart = new AtomicBoolean(false);

        /**
         * This app's random delay for the current round, in ms within [0, 10000); in a comparison
         * the lower value wins.
         */
        private long mDelaySendTime;

        public static final String TAG = "AvoidChooser";

        /**
         * Other apps recognise these broadcasts only by these exact action strings, so every
         * participating app must use identical values.
         */
        public static final String BROADCAST_ACTION_REQUEST_QUERY = "broadcast_action_request_query";
        public static final String BROADCAST_ACTION_RESPONSE_RUNNING = "broadcast_action_reponse_running";
        public static final String BROADCAST_ACTION_RESPONSE_RANDOM = "broadcast_action_reponse_random";
        
        /**
         * DATA holds a PendingIntent that reveals the sender package and wraps the payload, BACKUP
         * holds the same payload as a plain Intent, and the payload carries TIMESTAMP and RANDOM.
         */
        public static final String INTENT_KEY_TIMESTAMP = "intent.key.timestamp";
        public static final String INTENT_KEY_DATA = "intent.key.data";
        public static final String INTENT_KEY_DATA_BACKUP = "intent.key.backup";
        public static final String INTENT_KEY_RANDOM = "intent.key.random";

        /**
         * new Handler() binds to the calling thread's Looper, so the object must be built on a
         * thread that has one; both runnables later run there.
         */
        public AvoidChooser(Context context){
                mContext = context;
                mHandler = new Handler();
                mIsRunning.set(false);
        }

        /**
         * Wraps the payload in a broadcast PendingIntent restricted to this package, whose creator
         * package receivers read to identify the sender. The request code is the current time
         * truncated to int, so successive calls usually get distinct PendingIntents instead of
         * updating one. A null intent is replaced by an empty one.
         */
        private PendingIntent getSecIntent(Intent intent) {
                if (intent == null) {
                        intent = new Intent();
                }
                intent.setPackage(mContext.getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pi = PendingIntent.getBroadcast(mContext, (int) System.currentTimeMillis(), intent, flags);
                return pi;
        }

        /**
         * Calls PendingIntent's getIntent method through reflection; any failure is logged and
         * yields null, which makes parseIntent fall back to the backup extra.
         */
        private Intent getIntentFromPendingIntent(PendingIntent pi) {
                Intent intent = null;
                try {
                        Method ms = pi == null ? null : pi.getClass().getDeclaredMethod("getIntent");
                        intent = (Intent) (ms == null ? null : ms.invoke(pi));

                } catch (Throwable e) {
                        logE(e.toString());
                }
                return intent;
        }

        /**
         * Only the first call after construction or dispose registers the receiver; it then opens
         * a round at once, with force set so the hourly spacing is skipped, although a running
         * plugin still prevents the round.
         */
        public void start() {
                if(mIsStart.get()){
                        logD("start isStart:"+mIsStart.get()+",return");
                        return;
                }
                mIsStart.set(true);
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(BROADCAST_ACTION_REQUEST_QUERY);
                filter.addAction(BROADCAST_ACTION_RESPONSE_RUNNING);
                filter.addAction(BROADCAST_ACTION_RESPONSE_RANDOM);
                logD("register receiver");
                mContext.registerReceiver(mReceiver, filter);
                onReceiveUserPresent(true);
                
        }
        
        /**
         * Undoes start: stops the plugin if running, cancels any pending step and unregisters the
         * receiver. An exception from any step ends the method silently and skips the steps after
         * it, with mIsStart already false.
         */
        public void dispose(){
            if(!mIsStart.get()){
                logD("dispose  isStart:" + mIsStart.get() + ",return");
                return;
            }
            mIsStart.set(false);
                try{
                        if (mIsRunning.get()) {
                                logD("stop plugin");
                                mIsRunning.set(false);
                                stopPlugin();
                        }
                        removeCallback();
                        mContext.unregisterReceiver(mReceiver);
                        logD("unRegister receiver");
                } catch (Throwable e) {
                }
            
        }

        /**
         * Unlocks go straight to onReceiveUserPresent; every other action must first pass
         * isValidUser and then come from a different package before it is dispatched.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                                return;
                        }
                        String action = intent.getAction();
                        logD("recv action = " + action);
                        if (TextUtils.equals(action, Intent.ACTION_USER_PRESENT)) {
                                onReceiveUserPresent(false);
                        } else {
                                // check data here
                                boolean isValid = isValidUser(intent);
                                if (!isValid) {
                                        logD("invalid user");
                                        return;
                                }

                                // check other
                                boolean isSelf = isSelf(intent);
                                if (isSelf) {
                                        logD("broadcast from myself, ignore");
                                        return;
                                }

                                if (TextUtils.equals(action, BROADCAST_ACTION_REQUEST_QUERY)) {
                                        onReceiveQuery(intent);
                                } else if (TextUtils.equals(action, BROADCAST_ACTION_RESPONSE_RUNNING)) {
                                        onReceiveResponseRunning();
                                } else if (TextUtils.equals(action, BROADCAST_ACTION_RESPONSE_RANDOM)) {
                                        onReceiveRandom(intent);
                                }
                        }
                }

        };

        /**
         * Sends this round's random and the send time twice, inside a PendingIntent and as a plain
         * backup Intent; the broadcast names no receiver, so each receiver filters it with
         * isValidUser.
         */
        private void queryOthers() {
                Intent originIntent = new Intent(BROADCAST_ACTION_REQUEST_QUERY);
                Intent passintent = new Intent();
                passintent.putExtra(INTENT_KEY_RANDOM, mDelaySendTime);
                passintent.putExtra(INTENT_KEY_TIMESTAMP, System.currentTimeMillis());
                PendingIntent pi = getSecIntent(passintent);
                originIntent.putExtra(INTENT_KEY_DATA, pi);
                originIntent.putExtra(INTENT_KEY_DATA_BACKUP, passintent);
                mContext.sendBroadcast(originIntent);
        }

        /**
         * after the random delay: query others running state, then wait
         * TIME_DECISION before starting the plugin
         */
        private Runnable mDelaySendRunnable = new Runnable() {

                @Override
                public void run() {
                        logD( "send my request to query others running state");
                        queryOthers();
                        // The start runnable is only ever posted here, so cancelling the send
                        // runnable before it fires also prevents the start.
                        mHandler.postDelayed(mDelayStartRunnable, TIME_DECISION);
                }

        };

        /**
         * after 10 sec, if no one made us back off, start the plugin
         * and release the lock
         */
        private Runnable mDelayStartRunnable = new Runnable() {
                @Override
                public void run() {
                        logD( "I can start plugin, oh yeah");
                        boolean result = startPlugin();
                        // A false result leaves the app not running, so a later unlock past the
                        // hourly gap can open another round.
                        mIsRunning.set(result);
                        logD("I can start plugin, result = "+result);
                        // Closes the round so random values arriving afterwards are ignored.
                        mTimeIsArrived.set(false);

                }

        };

        /**
         * Compares a competitor's reply during an open round. Example: mine 3000 and theirs 7000
         * keeps my pending start; theirs 2000, or an equal 3000, cancels it. A missing random
         * reads as 0, which is never above mine, so it always cancels.
         */
        private void onReceiveRandom(Intent in) {
                if (!mTimeIsArrived.get()) {
                        logD( "onReceiveRandom time is not arrived, not join make decision");
                } else {
                        Intent di = parseIntent(in);
                        if (di != null) {
                                long random = di.getLongExtra(INTENT_KEY_RANDOM, 0);
                                logD( "onReceiveRandom random other : " + random + " me : "
                                                + mDelaySendTime);
                                if (random > mDelaySendTime) {
                                        logD( "onReceiveRandom others is larger than me, so I do");
                                } else {
                                        logD( "onReceiveRandom others is smaller than me, so I exit");
                                        removeCallback();
                                }
                        } else {
                                logD( "onReceiveRandom data error");
                        }
                }
        }

        /**
         * Another app already runs the plugin, so the pending query or start is dropped and the
         * round closed.
         */
        private void onReceiveResponseRunning() {
                logD("recv action BROADCAST_ACTION_RESPONSE_RUNNING as client");
                removeCallback();
        }

        /**
         * Acts as the answering side. A running app answers with RESPONSE_RUNNING; an app in its
         * own open round sends its random back and applies the same comparison as onReceiveRandom,
         * so both sides decide from the same pair of values. Outside a round the query is ignored.
         */
        private void onReceiveQuery(Intent in) {
                logD( "recv action BROADCAST_ACTION_REQUEST_QUERY as server");
                if (isSelfRunning()) {
                        logD( "I am running, so I tell others");
                        responseQuery();
                } else {
                        if (!mTimeIsArrived.get()) {
                                logD( "time is not arrived, not join make decision");
                        } else {
                                Intent di = parseIntent(in);
                                if (di != null) {
                                        logD( "send other my random : " + mDelaySendTime);
                                        responseRandom();
                                        long random = di.getLongExtra(INTENT_KEY_RANDOM, 0);
                                        logD( "other : " + random + " me : " + mDelaySendTime);
                                        if (random > mDelaySendTime) {
                                                logD( "others is larger than me, so I do");
                                        } else {
                                                logD( "others is smaller than me, so I exit");
                                                removeCallback();
                                        }
                                } else {
                                        logD( "data error");
                                }
                        }

                }
        }

        /**
         * The reply carries only a timestamp, because the receiver needs just the action and a
         * valid sender.
         */
        private void responseQuery() {
                Intent intent = new Intent(BROADCAST_ACTION_RESPONSE_RUNNING);
                Intent passintent = new Intent();
                passintent.putExtra(INTENT_KEY_TIMESTAMP, System.currentTimeMillis());
                PendingIntent pi = getSecIntent(passintent);
                intent.putExtra(INTENT_KEY_DATA, pi);
                intent.putExtra(INTENT_KEY_DATA_BACKUP, passintent);
                mContext.sendBroadcast(intent);
        }

        /**
         * Same payload layout as queryOthers under the RANDOM response action, so the querying app
         * can compare the two values.
         */
        private void responseRandom() {
                Intent intent = new Intent(BROADCAST_ACTION_RESPONSE_RANDOM);
                Intent passintent = new Intent();
                passintent.putExtra(INTENT_KEY_RANDOM, mDelaySendTime);
                passintent.putExtra(INTENT_KEY_TIMESTAMP, System.currentTimeMillis());
                PendingIntent pi = getSecIntent(passintent);
                intent.putExtra(INTENT_KEY_DATA, pi);
                intent.putExtra(INTENT_KEY_DATA_BACKUP, passintent);
                mContext.sendBroadcast(intent);
        }

        /**
         * Opens a decision round. Example: last check at 1,000,000 ms and now 2,000,000 ms gives a
         * gap of 1,000,000, under 3,600,000, so it returns; at 5,000,000 ms it proceeds.
         */
        private void onReceiveUserPresent(boolean force) {
                long currentTime = System.currentTimeMillis();
                logD("recv action ACTION_USER_PRESENT");

                if (isSelfRunning()) {
                        logD("isRunning, so wait for action of query from others");
                        return;
                }
                if (!force) {
                        long leftTime = currentTime - getLastCheckTime();
                        // Math.abs makes a clock set backwards count as too soon as well, until
                        // the gap reaches an hour in either direction.
                        boolean isTimeArrived = Math.abs(leftTime) < TIME_INTERVAL;
                        if (isTimeArrived) {
                                logD( "time is not arrived, so I dont do");
                                return;
                        }
                }
                mTimeIsArrived.set(true);
                // The time is saved when the round opens, so the next hour counts from here
                // whatever the round's outcome.
                saveLastCheckTime(currentTime);
                mDelaySendTime = getDelaySendTime();
                mHandler.postDelayed(mDelaySendRunnable, mDelaySendTime);
                logD("start avoid choose");
        }

        /**
         * Cancels whichever step is still pending and closes the round; mIsRunning is left alone,
         * so a running plugin stays running.
         */
        private void removeCallback() {
                try{
                        logD( "remove callback");
                        mTimeIsArrived.set(false);
                        mHandler.removeCallbacks(mDelayStartRunnable);
                        mHandler.removeCallbacks(mDelaySendRunnable);
                } catch (Exception e) {
                }
        }

        private boolean isSelfRunning() {
                 return mIsRunning.get();
        }

        /**
         * A message without a PendingIntent or package counts as self and is ignored; isValidUser
         * has already rejected those, so in practice this compares the sender package with this
         * one.
         */
        private boolean isSelf(Intent in) {

                PendingIntent pi = getTypedExtra(in, INTENT_KEY_DATA, PendingIntent.class);
                if (pi == null) {
                        logD( "isSelf please leave pi == null");
                        return true;
                }
                String senderPkgName = getPendingIntentPkgName(pi);
                if (TextUtils.isEmpty(senderPkgName)) {
                        logD( "isSelf please leave pkg == null");
                        return true;
                }
                logD( "isSelf senderPkgName = " + senderPkgName + " self = "
                                + mContext.getPackageName());
                return TextUtils.equals(senderPkgName, mContext.getPackageName());
        }

        /**
         * Returns null when the extra is absent or of another type, instead of throwing
         * ClassCastException.
         */
        private static <T> T getTypedExtra(Intent in, String key, Class<T> type) {
                Parcelable value = in.getParcelableExtra(key);
                return type.isInstance(value) ? type.cast(value) : null;
        }

        private long getLastCheckTime() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Defaults to 0 when never saved, so the first unforced unlock sees a huge gap and
                // opens a round.
                long value = pref.getLong(PREF_KEY_LAST_TIME, 0);
                return value;
        }

        private void saveLastCheckTime(long value) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(PREF_KEY_LAST_TIME, value);
                // commit writes synchronously on the calling thread before the round's delay is
                // scheduled.
                editor.commit();
        }

        private long getDelaySendTime() {
                // Math.random lies in [0, 1), so the product lies in [0, 10000) and the modulo
                // leaves it unchanged; the cast truncates, e.g. 0.42375 gives 4237 ms.
                long rand = (long) (Math.random() * TIME_DECISION % TIME_DECISION);
                logD( "random = " + rand);
                return rand;
        }

        /**
         * Prefers the Intent wrapped in the PendingIntent and falls back to the BACKUP extra, but
         * a PendingIntent must be present either way.
         */
        private Intent parseIntent(Intent in) {
                if (in == null) {
                        logD( "in == null");
                        return null;
                }
                PendingIntent pi = getTypedExtra(in, INTENT_KEY_DATA, PendingIntent.class);
                if (pi == null) {
                        logD( "pi == null");
                        return null;
                }
                Intent dataIntent = getIntentFromPendingIntent(pi);
                if (dataIntent == null) {
                        dataIntent = getTypedExtra(in, INTENT_KEY_DATA_BACKUP, Intent.class);
                }

                return dataIntent;
        }

        /**
         * Accepts a message only if it carries a PendingIntent, a payload timestamped within 5 s
         * of now, and a non-empty sender package found in getAllowList. A payload without a
         * timestamp defaults to now and passes that check.
         */
        private boolean isValidUser(Intent in) {
                PendingIntent pi = getTypedExtra(in, INTENT_KEY_DATA, PendingIntent.class);
                if (pi == null) {
                        logD( "please leave pi == null");
                        return false;
                }
                Intent dataIntent = parseIntent(in);
                String pkg = getPendingIntentPkgName(pi);
                logD( "from app " + pkg);
                if (dataIntent != null) {
                        long timestamp = dataIntent.getLongExtra(INTENT_KEY_TIMESTAMP, System.currentTimeMillis());
                        if (Math.abs(timestamp-System.currentTimeMillis()) > TIME_VALID) {
                                logD( "pendingIntent is time out valid, ignore");
                                return false;
                        }
                } else {
                        logD( "dataIntent == null");
                        return false;
                }

                if (TextUtils.isEmpty(pkg)) {
                        logD( "please leave pkg == null");
                        return false;
                }

                List<String> allowList = getAllowList();
                if (allowList == null || allowList.isEmpty()){
                        logD( "allow list is empty");
                        return false;
                }
                    
                return allowList.contains(pkg);
        }
        
        /**
         * Called for every incoming coordination broadcast; a null or empty list rejects all of
         * them, so no other app can make this one back off.
         */
        protected abstract List<String> getAllowList();

        /**
         * Its result becomes mIsRunning; true makes this app answer later queries as the running
         * one.
         */
        protected abstract boolean startPlugin();

        /**
         * Called only from dispose and only while running; its result is ignored.
         */
        protected abstract boolean stopPlugin();

        /**
         * getTargetPackage yields the creator package; an exception gives an empty string, and
         * callers test the result with TextUtils.isEmpty, which also covers null.
         */
        private String getPendingIntentPkgName(PendingIntent pi) {
                String pkg = "";
                try {
                        pkg = pi.getTargetPackage();
                } catch (Throwable e) {
                        logE(e.toString());
                }
                return pkg;
        }

        // logging is disabled
        private void logD(String msg) {
        }

        /**
         * Receives reflection and package lookup failures but discards them, like logD.
         */
        private void logE(String msg) {
        }
}
