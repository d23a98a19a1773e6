package com.qihoo.freewifi.plugin.pop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.WifiIdentify;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.NBConnectManager;
import com.qihoo.freewifi.plugin.nb.NBFailReason;
import com.qihoo.freewifi.plugin.nb.NBListManager;
import com.qihoo.freewifi.plugin.nb.NBWiFiState;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.pop.hsm.IState;
import com.qihoo.freewifi.plugin.pop.hsm.State;
import com.qihoo.freewifi.plugin.pop.hsm.StateMachine;
import com.qihoo.freewifi.plugin.statistics.CollectEventHelper;
import com.qihoo.freewifi.plugin.statistics.CollectFunc;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.AppUtilsPop;
import com.qihoo.freewifi.plugin.utils.DateTimeUtil;
import com.qihoo.freewifi.plugin.utils.LocationUtil;
import com.qihoo.freewifi.plugin.utils.NetUtil;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup state machine. Idle is the initial state and moves to Scanning on a scan result. A passed
 * check waits n_wait_confirm seconds and then moves to WaitforPopup. WaitforPopup rescans and
 * moves to PopUp. Every close path leads back to Idle, whose entry cancels all pending delayed
 * runnables.
 */
public class PopHSMNotifManager extends StateMachine {
	
	/**
	 * These must equal the getName() values of the states, since the current state is identified
	 * by comparing names.
	 */
	public static final String STATE_POPUP = "PopUpState";
	public static final String STATE_SCANNING = "ScanningState";
	public static final String STATE_WAITFORPOPUP = "WaitforPopupState";
	public static final String STATE_IDLE = "IdleState";
	
	private static final String TAG = TagUtils.Core.getPopHSMNotifManager();
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, the minimum same-day gap between popups.
	 */
	public static final int POP_TIME_INTERVAL = 2 *60 * 60 * 1000;
	
	private Context mContext;
	private NBListManager mListManager;
	private NBConnectManager mConnManager;
	private Handler mHandler;
	private WifiPopWindow mPopWindow;
	private ArrayList<AccessPoint> mFilterResultList = new ArrayList<AccessPoint>();
	private WaitForConfirmRunnable mWaitForConfirmRunnable;
	private WaitForTimeoutRunnable mWaitForTimeoutRunnable;
	private WaitForPopEndRunnable mWaitForPopEndRunnable;
	private AccessPoint suggestedAP;
	
	private State mDefaultState  = new DefaultState();
	private State mScanningState  = new ScanningState();
	private State mWaitforPopupState  = new WaitforPopupState();
	private State mPopUpState  = new PopUpState();
	private State mIdleState  = new IdleState();
	
	private static final int BASE = 0;
	public static final int CMD_NOTIFICATION_CANCEL = 1;
	public static final int CMD_NOTIFICATION_TIMEOUT = 2;
	public static final int CMD_NOTIFICATION_CONNECT = 3;
	public static final int CMD_POPUP_NOTIFICATION = 4;
	public static final int CMD_DOUBLE_CHECK_TIMEOUT = 5;
	public static final int CMD_DOUBLE_CHECK_OK = 6;
	public static final int CMD_DOUBLE_CHECK_NOK = 7;
	public static final int CMD_GET_PWD_SUC = 8;
	public static final int CMD_GET_PWD_FAIL = 9;
	public static final int CMD_RECONNECT_PARTNER = 10;
	public static final int CMD_NO_NEED_RECONNECT = 11;
	public static final int CMD_CHECK_SUCCESS = 12;
	public static final int CMD_CHECK_FAIL = 13;
	public static final int CMD_WIFI_CONN_STATECHANGED = 14;
	public static final int CMD_WIFI_STATECHANGED = 15;
	public static final int CMD_ON_SCANNED = 17;
	public static final int CMD_LEAVE_CUR_LOCATION = 19;
	public static final int CMD_NETWORK_CONNECTED = 20;
	public static final int CMD_WIFI_DISABLED = 21;
	public static final int CMD_GOTO_WAITFORPOPUPSTATE = 22;
	public static final int CMD_POPWINDOW_ERROR = 23;
	
	/**
	 * The four working states share DefaultState as parent so unhandled messages fall through to
	 * it. Nothing runs until init() calls start().
	 */
	public PopHSMNotifManager(Context context) {
		super( TAG);
		log("PopHSMNotifManager init");
		mContext = context;
		mHandler = new Handler();
		
		addState(mDefaultState);
		addState(mScanningState, mDefaultState);
		addState(mWaitforPopupState, mDefaultState);
		addState(mPopUpState, mDefaultState);
		addState(mIdleState, mDefaultState);
		
		setInitialState(mIdleState);
		log("NBHSMNotifManager init end");
	}

	/**
	 * When this is left null, popWindow sends CMD_POPWINDOW_ERROR and returns to Idle.
	 */
	public void setPopWindow(WifiPopWindow popWindow) {
		mPopWindow = popWindow;
	}

	public void setNBManager(NBListManager listManager, NBConnectManager connManager) {
		mListManager = listManager;
		mConnManager = connManager;
	}
	
	/**
	 * setNBManager must be called first; both managers are used directly here.
	 */
	public void init() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast_action_notify_hq_wifi");
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction("broadcast_refresh_data");
		mContext.registerReceiver(popupreciever, intentFilter);
		mListManager.registerWifiListListener(mListListener);
		mConnManager.registerWifiConnectListener(mConnListener);
		start();
	}
	
	/**
	 * Every error is absorbed, so this can be called even if init never ran.
	 */
	public void dispose() {
		try {
			mConnManager.unregisterWifiConnectListener(mConnListener);
			mListManager.unregisterListMonitorListener(mListListener);
			quit();
			mContext.unregisterReceiver(popupreciever);
		} catch (Throwable e) {}
	}
	
	/**
	 * Returns "" instead of null, so name comparisons simply fail to match and log() never throws.
	 */
	private String getCurStateName() {
		String curStateName = "";
		try {
			IState curState = getCurrentState();
			if(curState != null && !TextUtils.isEmpty(curState.getName())) {
				curStateName = curState.getName();
			}
		} catch (Exception e) {
		}
		return curStateName;
	}
	
	private void setLastNotificationTime(long time) {
		PreferenceUtils.setLong(mContext, "pref_key_last_notification_time", time);
	}
	
	private long getLastNotificationTime() {
		return PreferenceUtils.getLong(mContext, 
				"pref_key_last_notification_time", 0L);
	}
	
	/**
	 * Acts only when Wi-Fi is off or connected. In PopUp with a window, a message is sent so the
	 * window closes and the close time is recorded. In Scanning or WaitforPopup, it jumps straight
	 * to Idle, and Idle's entry cancels the pending delays. In Idle it does nothing.
	 */
	private void transitionOnWifiConnChanged(NBWiFiState wifiState) {
		//不使用wifiState，直接查询当前的网络状态
		String curStateName = getCurStateName();
		boolean isConnected = NetUtil.isConnected(mContext);
		boolean isEnable = NetUtil.isWifiEnabled(mContext);
		if (!isEnable || isConnected) {
			if (TextUtils.equals(curStateName, STATE_POPUP) && mPopWindow != null) {
				if (!isEnable) {
					log("WifiDisabled");
					CollectEventHelper.onTestEvent(mContext, "user_wifi_close");
					log("wifi disabled, so close window");
					sendMessage(CMD_WIFI_DISABLED);
				} else {
					log("WifiConnected");
					CollectEventHelper.onTestEvent(mContext, "connected_close");
					log("wifi connected, so close window");
					sendMessage(CMD_NETWORK_CONNECTED);
				}
			} else if (!TextUtils.equals(curStateName, STATE_POPUP)
					&& !TextUtils.equals(curStateName, STATE_IDLE)) {
				if (isConnected || !isEnable) {
					log("other state goto idlestate");
					CollectFunc.gotoIdle(mContext, curStateName);
					transitionTo(mIdleState);
				}
			} else {
				log("idle ignore");
			}
		}
	}

	/**
	 * Runs on entry to ScanningState. It always answers with CMD_CHECK_SUCCESS or CMD_CHECK_FAIL,
	 * and the state processes that message after entry finishes.
	 */
	public void doScaned() {
		log("doScaned cur State : " + getCurrentState().getName());
		if (checkCondition()) {
			doFilterWifi();
		} else {
			log("check condition fail, so goto IdleState");
			sendMessage(CMD_CHECK_FAIL, 0, 0);
		}
	}

	private ArrayList<AccessPoint> getPartnerList(ArrayList<AccessPoint> scanlist) {
		ArrayList<AccessPoint> partnerList = new ArrayList<AccessPoint>();
		
		for (AccessPoint accesspoint : scanlist) {
			if (accesspoint != null && accesspoint.apInfo() != null && accesspoint.apInfo().isPartnerWiFi(mContext)) {
				partnerList.add(accesspoint);
			}
		}
		return partnerList;
	}
	
	private ArrayList<AccessPoint> getHqList(ArrayList<AccessPoint> partnerList) {
		ArrayList<AccessPoint> hqList = new ArrayList<AccessPoint>();
		for (AccessPoint accesspoint : partnerList) {
			if (2 == accesspoint.security() || 1 == accesspoint.security()) {
				hqList.add(accesspoint);
			}
		}
		return hqList;
	}
	
	private ArrayList<AccessPoint> getHadPwdList(ArrayList<AccessPoint> scanlist) {
		ArrayList<AccessPoint> hadPwdList = new ArrayList<AccessPoint>();
		for (AccessPoint accesspoint : scanlist) {
			if (accesspoint.shared() && TextUtils.isEmpty(accesspoint.password())) {
				hadPwdList.add(accesspoint);
			}
		}
		return hadPwdList;
	}
	
	private ArrayList<AccessPoint> getLocalList(ArrayList<AccessPoint> scanlist) {
		ArrayList<AccessPoint> localList = new ArrayList<AccessPoint>();
		for (AccessPoint accesspoint : scanlist) {
			if (accesspoint.isConfiged()) {
				localList.add(accesspoint);
			}
		}
		return localList;
	}
	
	/**
	 * The partner, local, hq and password lists only feed the "find" statistics event. The full
	 * filtered list is what WaitforPopupState picks from later. The casts require the filter to
	 * return an ArrayList.
	 */
	private void doFilterWifi() {
		ArrayList<AccessPoint> scanlist = new ArrayList<AccessPoint>();
		WifiFilter wifiFilter = new HighAndPartnerWifiFilter();
		List<AccessPoint> finalResult = wifiFilter.filter(mContext, scanlist);
		if (finalResult != null && !finalResult.isEmpty()) {
			log("发现" + finalResult.size() + "个WiFi" + "(包含商业wifi和高质量wifi) wifi : " + finalResult);
			
			ArrayList<AccessPoint> partnerList = getPartnerList((ArrayList<AccessPoint>)finalResult);
			ArrayList<AccessPoint> localList = getLocalList((ArrayList<AccessPoint>)finalResult);
			ArrayList<AccessPoint> hqList = getHqList((ArrayList<AccessPoint>)finalResult);
			ArrayList<AccessPoint> hadPwdList = getHadPwdList(hqList);
			
			collectFindDd(partnerList, localList, hqList, hadPwdList, finalResult);
			
			if (isPop()) {
				// The list is replaced only on success; IdleState clears it on entry.
				mFilterResultList.clear();
				mFilterResultList.addAll(finalResult);
				sendMessage(CMD_CHECK_SUCCESS, 0, 0);
				log("doFilterWifi is ok");
			} else {
				sendMessage(CMD_CHECK_FAIL, 0, 0);
				log("doFilterWifi is exit");
				CollectEventHelper.onTestEvent(mContext, "can_not_pop");
			}
		} else {
			log("发现 0 个匹配WiFi goto IdleState");
			collectFindDd(null, null, null, null, null);
			sendMessage(CMD_CHECK_FAIL, 0, 0);
		}
	}
	
	/**
	 * Decides whether the popup count and spacing allow another popup. Example: the last close was
	 * at 10:00 and it is now 11:30 on the same day; 1.5 h is under 2 h, so no popup. At 12:30 it
	 * is allowed. On a new day, or when no close was ever stored (0), the daily count is reset to
	 * 0 first. After that, n_max_times caps the pops per day.
	 */
	private boolean isPop() {
		boolean isPop = false;
		boolean isTimeArrived = false;
		// The leave check only feeds the "find_last_wifi" event; it does not affect the result.
		boolean isLeaved = isLeaved();
		if (!isLeaved) {
			CollectEventHelper.onEvent(mContext, "find_last_wifi");
		}
		
		long lastTime = getLastNotificationTime();
		long curTime = System.currentTimeMillis();
		log("lastTime = " + lastTime 
				+ " curTime = " + curTime 
				+ " delta = " + Math.abs(lastTime-curTime));
		boolean lastIsToday = DateTimeUtil.isSameDayOfMillis(lastTime, curTime);
		if (lastIsToday) {
			if (Math.abs(lastTime-curTime) < POP_TIME_INTERVAL) {
				log("time is not arrived interval = " + POP_TIME_INTERVAL);
				isTimeArrived = false;
			} else {
				log("time is arrived");
				isTimeArrived = true;
			}
		} else {
			setPopTime(0);
			log("newDay");
			isTimeArrived = true;
		}
		
		int hasPopTime = getPopTime();
		int maxTimes = FreeHQWifiSDKBase.getInstance().getConfig().n_max_times;
		log("has pop time : " + hasPopTime + " max times " + maxTimes);
		if (hasPopTime >= maxTimes) {//最多弹出的次数
			log("max times out");
			isPop = false;
		} else {
			isPop = isTimeArrived;
		}
		
		return isPop;
	}
	
	/**
	 * Counts as left when no BSSID seen now matches one saved at the last popup. It is also left
	 * when nothing is saved or the current scan is empty.
	 */
	private boolean isLeaved() {
		boolean isLeaved = true;
		List<String> nowList = generateBssidList();
		List<String> lastList = getLastBssids();
		
		if (lastList != null && !lastList.isEmpty()) {
			for (String current : nowList) {
				for (String last : lastList) {
					if (TextUtils.equals(current, last)) {
						isLeaved = false;
						break;
					}
				}
			}
		}
		return isLeaved;
	}
	
	/**
	 * The listener gets (rc, mc, errno) on failure: -3,-1 for empty input; -3,-2 for an
	 * unsuccessful response; -3,-3 for an empty body; -3,-4 for an empty array; 1,0 when no entry
	 * matched; -2,-2,status for a request error. On success it gets the input APs that matched by
	 * "mac", with the password and connect times set on them.
	 */
	private void getPwd(final ArrayList<AccessPoint> inputList, final GetPwdListener listener) {
		if (null == inputList || inputList.isEmpty()) {
			log("getPwd input is empty");
			if (null != listener) {
				listener.onFail(-3, -1, 0);
			}
			return;
		}
		
		AsyncApiHelper.WiFiGetPwd(mContext, "", false, inputList, new com.qihoo.freewifi.plugin.domain.Callback() {
            @Override
            public void onSuccess(AsyncRequest.Resp resp) {
            	try {
            		if (resp != null && resp.isSuccess()) {
	                    String str = (String) resp.dataParsed;
	                    List<AccessPoint> hqPwdList = new ArrayList<AccessPoint>();
	                    try {
	                    	if (TextUtils.isEmpty(str)) {
	                    		if (null != listener) {
	                    			listener.onFail(-3, -3, 0);
	                    		}
	                        	return;
	                        }
	                        JSONArray array = new JSONArray(str);
	                        int len = array.length();
	                        if (len <= 0) {
	                        	if (null != listener) {
	                                listener.onFail(-3, -4, 0);
	                            }
	                        	return;
	                        }
	                        for (int i = 0; i < len; i++) {
	                            JSONObject wifi = array.getJSONObject(i);
	                            String pwd = wifi.optString("pwd");
	                            // Entries without a password are skipped. Each entry sets at most
	                            // one AP, the first with the same BSSID.
	                            if (!TextUtils.isEmpty(pwd)) {
	                                String bssid = wifi.optString("mac");
	                                for (AccessPoint ap : inputList) {
	                                    if (ap.bssid().equals(bssid)) {
	                                        ap.setPassword(pwd, AccessPoint.PasswordFrom.INPUT);
	                                        ap.setConnectTimes(Util.getInt(wifi.optString("hot")));
	                                        hqPwdList.add(ap);
	                                        break;
	                                    } 
	                                }
	                            }
	                        }
	                    } catch (JSONException e) {
	                        log("getPwd JSONException str = " + str);
	                    }
	                    if (hqPwdList.size() == 0) {
	                    	if (null != listener) {
	                    		listener.onFail(1, 0, 0);
	                    	}
	                    	log("get pwd is null");
	                    } else {
	                    	if (null != listener) {
	                    		listener.onSuccess(hqPwdList);
	                    	}
	                    }
	                } else {
	                	log("密码获取失败" + resp);
                		if (null != listener) {
                			listener.onFail(-3, -2, 0);
                		}
	                }
            	} catch (Throwable e) {}
            }

            @Override
            public void onError(int status, String statusInfo) {
                log("获取到密码失败：" + status + "," + statusInfo);
                if (null != listener) {
            		listener.onFail(-2, -2, status);
            	}
            }
        });
	}
	
	/**
	 * The checks run in order and stop at the first failure, which is the one logged. Wi-Fi must
	 * be on and not connected or connecting, n_style non-zero, and the screen and time rules met.
	 */
	private boolean checkCondition() {
        boolean passBy = true;
        if (!NetUtil.isWifiEnabled(mContext)) {
            log("isWiFiEnabled == false");
            passBy = false;
        } else if (NetUtil.isConnectedOrConnecting(mContext)) {
        	log("WiFi已连上或正在连接中");
        	passBy = false;
        } else if (FreeHQWifiSDKBase.getInstance().getConfig().n_style == 0) {
			log("n_style == 0 not pop");
			passBy = false;
		} else if (!checkScreenCondition()) {
            log("checkScreenCondition == false");
            passBy = false;
        } else if (!checkTimeCondition()) {
			log("checkTimeCondition == false");
			passBy = false;
		}
        return passBy;
    }
	
	/**
	 * Entries have the form "min-max" in whole hours, with max exclusive: "8-22" matches 08:00 to
	 * 21:59. An empty list allows every hour. A malformed entry (no '-' or not a number) throws
	 * and counts as a pass. A range that wraps past midnight such as "22-6" can never match.
	 */
	private boolean checkHourCondition() {
		boolean ret = false;
		ArrayList<String> hour_list = FreeHQWifiSDKBase.getInstance().getConfig().n_hour_list;
		if (hour_list.isEmpty()) {
			ret = true;
		} else {
			for (String hour : hour_list) {
				log("checkHourCondition = " + hour);
			}
			Time t = new Time();
			t.setToNow();
			int hour = t.hour;
			try {
				for (String hour_string : hour_list) {
					if (!TextUtils.isEmpty(hour_string)) {
						int index = hour_string.indexOf("-");
						int min = Integer.valueOf(hour_string.substring(0, index));
						int max = Integer.valueOf(hour_string.substring(index+1, hour_string.length()));
						if (hour >= min && hour < max) {
							ret = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				ret = true;
			}
		}
		return ret;
	}

    /**
     * Blocks only when n_black_notice is 0 and the screen status is not 1. With n_black_notice 1
     * the screen is turned on in popWindow instead.
     */
    private boolean checkScreenCondition() {
    	return !(FreeHQWifiSDKBase.getInstance().getConfig().n_black_notice == 0 && AppUtilsPop.getScreenStatus(mContext) != 1);
	}
    
    /**
     * Entries are compared as yyyyMMdd strings against the local date. An empty list allows every
     * day; a non-empty list with no match blocks.
     */
    private boolean checkDayCondition() {
        ArrayList<String> dayList = FreeHQWifiSDKBase.getInstance().getConfig().n_day;
        for (String date : dayList) {
        	Logger.d(TAG, "checkDayCondition = " +date);
        }
        if (!dayList.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String nowDate = sdf.format(Calendar.getInstance().getTime());
            log("checkDayCondition now = " +nowDate);
            for (String date : dayList) {
                if (!TextUtils.isEmpty(date)) {
                    if (nowDate.equals(date)) {
                        return true;
                    }
                }
            }
        } else{
        	Logger.d(TAG, "days_list is empty");
        	return true;
        }
        return false;
    }
    /**
     * n_is_switch 0 turns popups off before any time rule is evaluated.
     */
    private boolean checkTimeCondition() {
    	boolean isConform = false;
    	log("checkTimeCondition n_is_switch = " +FreeHQWifiSDKBase.getInstance().getConfig().n_is_switch);
    	if (FreeHQWifiSDKBase.getInstance().getConfig().n_is_switch == 0) {//0 只查看配置是否打开
			log("n_is_switch == 0 not pop");
			isConform = false;
    	} else if (!checkTimeIntervalCondition()) {
			log("checkTimeIntervalCondition not pop");
			isConform = false;
		} else if (!checkDayCondition()) {
			log("checkDayCondition not pop");
			isConform = false;
		} else if (!checkHourCondition()) {
			log("checkHourCondition not pop");
			isConform = false;
		} else {
			isConform = true;
		}
    	return isConform;
    }
	
	/**
	 * n_interval is in seconds. Example: 600 becomes 600,000 ms. A close five minutes ago gives
	 * 300,000, which is not greater, so this fails. A stored time of 0 gives a huge delta and
	 * passes. abs() also measures the distance when the clock moved backwards.
	 */
	private boolean checkTimeIntervalCondition() {
		boolean ret = false;
		long n_interval_time = FreeHQWifiSDKBase.getInstance().getConfig().n_interval * 1000;
		long lastTime = getLastNotificationTime();//用最后一次弹窗关闭的时间比较
		long curTime = System.currentTimeMillis();
		long delta_time = Math.abs(curTime - lastTime);
		Logger.d(TAG, "checkTimeIntervalCondition lastNotificationTime = " + lastTime + " curTime = " + curTime + " intervalTime = " +n_interval_time + " interval = " + delta_time);
		if (delta_time > n_interval_time) {
			ret = true;
		}
		return ret;
	}

    /**
     * Stays in ScanningState for n_wait_confirm seconds before moving on. IdleInit removes this
     * runnable if the machine goes idle first.
     */
    private void doubleCheckPassBy() {
        log("doubleCheckPassBy cur State : " + getCurrentState().getName());
        mWaitForConfirmRunnable = new WaitForConfirmRunnable();
        log("n_wait_confirm = " +FreeHQWifiSDKBase.getInstance().getConfig().n_wait_confirm);
        mHandler.postDelayed(mWaitForConfirmRunnable, FreeHQWifiSDKBase.getInstance().getConfig().n_wait_confirm * 1000);
        JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("wait", FreeHQWifiSDKBase.getInstance().getConfig().n_wait_confirm);
			CollectEventHelper.onTestEvent(mContext, "wait_start", json);
		} catch (Throwable t) {}
    }
    
    public void collectFindDd(List<AccessPoint> buslist, List<AccessPoint> localList,
        List<AccessPoint> hqList, List<AccessPoint> hadPwdList, List<AccessPoint> getPwdList) {
        try {
            JSONObject find = new JSONObject();
            find.put("business", buslist == null ? 0 : buslist.size());
            find.put("local", localList == null ? 0 : localList.size());
            find.put("hq", hqList == null ? 0 : hqList.size());
            find.put("hadpwd", hadPwdList == null ? 0 : hadPwdList.size());
            find.put("getpwd", getPwdList == null ? 0 : getPwdList.size());
            CollectEventHelper.onTestEvent(mContext, "find", find);
        } catch (Throwable e) {}
    }
    
    private Bundle getPopParams() {
    	int sound = FreeHQWifiSDKBase.getInstance().getConfig().n_sound;
		int style = FreeHQWifiSDKBase.getInstance().getConfig().n_style;
		int desktop = FreeHQWifiSDKBase.getInstance().getConfig().n_check_desktop;
		String message = FreeHQWifiSDKBase.getInstance().getConfig().n_message;
		Bundle bundle = new Bundle();
    	bundle.putInt("key_sound", sound);
    	bundle.putInt("key_style", style);
    	bundle.putInt("key_check_desktop", desktop);
    	bundle.putString("key_n_message", message);
    	bundle.putParcelable("key_ap", suggestedAP);
    	return bundle;
    }
    
    /**
     * The order matters. First the screen is handled. Then the window is shown, the visible BSSIDs
     * are saved for the next leave check, and the daily count is increased. Finally the auto-close
     * is scheduled after n_stay seconds. Both early exits send CMD_POPWINDOW_ERROR, which
     * PopUpState turns into a return to Idle.
     */
    private void popWindow() {
    	if (null == mPopWindow) {
			sendMessage(CMD_POPWINDOW_ERROR);
			return;
		}
		
		try {
			// With n_black_notice 1 the screen is woken for 5000 ms and the popup still shows.
			// With 0 and the screen off, the popup is abandoned.
			if (FreeHQWifiSDKBase.getInstance().getConfig().n_black_notice == 1 && AppUtilsPop.getScreenStatus(mContext) != 1) {//1需要打开屏幕(任何情况下都弹);0只能亮屏状态弹
				log("n_black_notice == 1, so need open screen when screen status has opened");
				AndroidUtil.turnSreenOn(mContext, 5000L);
			} else if (FreeHQWifiSDKBase.getInstance().getConfig().n_black_notice == 0 && AppUtilsPop.getScreenStatus(mContext) != 1) {
				log("n_black_notice == 0 screen is black not pop");
				sendMessage(CMD_POPWINDOW_ERROR);
				CollectEventHelper.onTestEvent(mContext, "black_not_pop_quit");
				return;
			}
			
			Bundle bundle = getPopParams();
			mPopWindow.pop(suggestedAP, bundle);
			saveCurBssids();
			incPopTime();
			CollectEventHelper.onEvent(mContext, "n_pop_window");
			log("n_stay = " + FreeHQWifiSDKBase.getInstance().getConfig().n_stay);
			mWaitForPopEndRunnable = new WaitForPopEndRunnable();
			mHandler.postDelayed(mWaitForPopEndRunnable, FreeHQWifiSDKBase.getInstance().getConfig().n_stay * 1000);//多少秒之后消失
		} catch (Exception e) {
			log(e.toString());
			log("popWindow remove");
		}
    }

	/**
	 * Counts the popups shown today; isPop resets it on a new day.
	 */
	private void incPopTime() {
		int hasPopTime = PreferenceUtils.getInt(mContext, "pref_pop_time");
		PreferenceUtils.setInt(mContext, "pref_pop_time", hasPopTime + 1);
	}
	
	private void setPopTime(int time) {
		PreferenceUtils.setInt(mContext, "pref_pop_time", time);
	}
	
	private int getPopTime() {
		return PreferenceUtils.getInt(mContext, "pref_pop_time");
	}
	
	/**
	 * Returns an empty list when nothing is stored or the JSON cannot be parsed.
	 */
	private List<String> getLastBssids() {
		List<String> result = new ArrayList<String>();
		if (!TextUtils.isEmpty(PreferenceUtils.getString(mContext, "pref_last_list"))) {
			String lastString = PreferenceUtils.getString(mContext, "pref_last_list");
			if (!TextUtils.isEmpty(lastString)) {
				try {
					JSONArray json = new JSONArray(lastString);
					if (json.length() != 0) {
						for (int i = 0; i < json.length(); i++) {
							String str = json.getString(i);
							result.add(str);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns an empty list while Wi-Fi is disabled.
	 */
	private List<String> generateBssidList() {
		List<String> result = new ArrayList<String>();
		if (NetUtil.isWifiEnabled(mContext)) {
			List<ScanResult> scanlist = NetUtil.getScanResults(mContext);
			if (scanlist != null) {
				for (ScanResult scanResult : scanlist) {
					if (scanResult != null) {
						result.add(scanResult.BSSID);
					}
				}
			}
		}
		
		return result;
	}
    
    /**
     * An empty scan saves nothing, so the previous list stays in place.
     */
    private void saveCurBssids() {
    	List<String> listString = generateBssidList();
		if (listString != null && !listString.isEmpty()) {
			JSONArray json = new JSONArray();
			for (String string : listString) {
				json.put(string);
			}
			PreferenceUtils.setString(mContext, "pref_last_list", json.toString());
		}
    }
	
	/**
	 * Needs both SSID and BSSID to match; a null AP, or scan entries with an empty SSID or BSSID,
	 * never count.
	 */
	private boolean isApAlive(AccessPoint apInput) {
		boolean isAlive = false;
		if (null == apInput) {
			return isAlive;
		}
		
		log("isApAlive apInput = " + apInput.ssid());
		List<ScanResult> apList = NetUtil.getScanResults(mContext);
		if (null != apList && !apList.isEmpty()) {
			log("isApAlive apList : " + apList);
			try {
				for (ScanResult scanResult : apList) {
					if (scanResult == null || TextUtils.isEmpty(scanResult.SSID) || TextUtils.isEmpty(scanResult.BSSID)) {
						continue;
					}
					if (scanResult.SSID.equals(apInput.ssid()) && scanResult.BSSID.equals(apInput.bssid())) {
						isAlive = true;
						break;
					}
				}
			} catch (Throwable t) { }
		}
		return isAlive;
	}
	
	/**
	 * The first still-visible AP in filter order is the one suggested.
	 */
	private AccessPoint getAvailableAccesspoint(final List<AccessPoint> beforeFlist) {
		AccessPoint ap = null;
        List<AccessPoint> afterFlist = getAvailWifiList(beforeFlist);
        if (afterFlist != null && !afterFlist.isEmpty()) {
            ap = afterFlist.get(0);
        }
        return ap;
	}
	
	/**
	 * Keeps the input order and needs both SSID and BSSID to match a current scan result. It
	 * returns null rather than an empty list when there is no input, no scan or no match.
	 */
	private List<AccessPoint> getAvailWifiList(List<AccessPoint> beforeFilterList) {
        List<AccessPoint> afterFilterList = null;
        List<ScanResult> scanList = null;
        if (beforeFilterList != null && !beforeFilterList.isEmpty()) {
            scanList = NetUtil.getScanResults(mContext);
            if (null != scanList && !scanList.isEmpty()) {
                afterFilterList = new ArrayList<AccessPoint>();
                try {
                    for (int i = 0; i < beforeFilterList.size(); i++) {
                        AccessPoint ap = beforeFilterList.get(i);
                        if (ap == null) {
                            continue;
                        }
                        for (int j = 0; j < scanList.size(); j++) {
                            ScanResult s = scanList.get(j);
                            if (s == null) {
                                continue;
                            }
                            if (TextUtils.equals(ap.ssid(), s.SSID) && TextUtils.equals(ap.bssid(), s.BSSID)) {
                                afterFilterList.add(ap);
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                }
                if (afterFilterList.isEmpty()) {
                    afterFilterList = null;
                    log("has leaved origin location");
                }
            } else {
                log("getAvailWifiList scan result == null");
            }
        } else {
            log("pre scan filter result is empty");
        }
        return afterFilterList;
    }

	public void onlyScanWifi() {
		log("onlyScanWifi cur State = " + getCurrentState().getName());
		mListManager.onlyScanWifi();
	}
	
	private void collectClickConnectDd(int from, AccessPoint ap) {
        try {
            JSONObject connect = new JSONObject();
            connect.put("type", from);
            connect.put("ssid", ap == null ? "null" : ap.ssid());
            connect.put("bssid", ap == null ? "null" : ap.bssid());
            connect.put("level", ap == null ? -1 : ap.level(101));
            connect.put("stype", ap == null ? -1 : ap.security());
            CollectEventHelper.onEvent(mContext, "click_connect", connect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
    private void onGetPwdResultDd(int rc, int mc, int errno) {
        try {
            JSONObject result = new JSONObject();
            result.put("rc", rc);
            result.put("mc", mc);
            result.put("errno", errno);
            CollectEventHelper.onEvent(mContext, "get_pwd_result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onGetPwdDd(AccessPoint ap) {
        try {
            JSONObject getpwd = new JSONObject();
            getpwd.put("ssid", ap.ssid());
            getpwd.put("bssid", ap.bssid());
            CollectEventHelper.onEvent(mContext, "get_pwd", getpwd);
        } catch (Exception ex) {
        }
    }

    private void onClickDd(AccessPoint ap, String stype) {
        JSONObject object = new JSONObject();
        try {
            object.put("stype", stype);
            object.put("ssid", ap.ssid());
            object.put("bssid", ap.bssid());
        } catch (Throwable e) {}
        CollectEventHelper.onTestEvent(mContext, "click_connect_ap_type", object);
    }
    
	private void oneKeyConnect(Context context, AccessPoint accessPoint) {
        log("recv CMD_NOTIFICATION_CONNECT aF : " + accessPoint.ssid());
        OneKeyConnectWrapper connectWrapper = new OneKeyConnectWrapper(mContext, mConnManager);
        connectWrapper.connect(accessPoint);
        showToast(accessPoint);
	}
	
	/**
	 * Rescans only when not on Wi-Fi; the result arrives through mListListener.onScanned.
	 */
	private void onScreeOn(){
		Logger.d(TAG, "ACTION_SCREEN_ON onReceive.ACTION_SCREEN_ON");
		if (!AppUtilsPop.isConnectedWifi(mContext)) {
			onlyScanWifi();
			Logger.d(TAG, "ACTION_SCREEN_ON onReceive.ACTION_SCREEN_ON call onlyScanWifi");
		}
	}
	
	private void showToast(AccessPoint ap) {
		String toastString = null;
		if (ap != null && !TextUtils.isEmpty(ap.ssid())) {
			toastString = "正在连接" + ap.ssid() + "...";
		} else {
			toastString = "正在连接...";
		}
		FreeHQWifiSDKBase.getInstance().handleMessage(0, toastString);
	}
	
	/**
	 * The gap is measured in milliseconds and compared directly with n_interval_collect_ap. The
	 * timestamp is saved only when the event is actually sent.
	 */
	private void handleCollect() {
		long curCollectTime = System.currentTimeMillis();
		long lastCollectApTime = PreferenceUtils.getLong(mContext, "last_collect_ap_time");
		long delta = Math.abs(curCollectTime - lastCollectApTime);
		long intervalSet = FreeHQWifiSDKBase.getInstance().getConfig().n_interval_collect_ap;
		
		Logger.d(TAG, "collect Time : cur : " + curCollectTime + " lastTime : " + lastCollectApTime + " interval : " +delta + " delta : " + intervalSet);
		if (delta > intervalSet) {
			JSONObject apInfo = generateCollectApJson();
			CollectEventHelper.onEvent(mContext,
	                "15",
	                "collect_ap",
	                apInfo);
			
			handleDdEvent();
			
			PreferenceUtils.setLong(mContext, "last_collect_ap_time", curCollectTime);
		} else {
			Logger.d(TAG, "collect ap : time is not arrived");
		}
	}
	
	/**
	 * Adds at most 5 non-null scan results; the count rises before the check, so the sixth entry
	 * breaks the loop. When the scan list is null, the object is returned without "apInfo".
	 */
	private JSONObject generateCollectApJson() {
		JSONObject json = new JSONObject();
		try {
			long time = System.currentTimeMillis();
			double lat = LocationUtil.getLatitude(mContext);
			double log = LocationUtil.getLongitude(mContext);
			json.put("lat", lat);
			json.put("lng", log);
			json.put("time", time);

			JSONArray apInfo = new JSONArray();
			List<ScanResult> scanlist = NetUtil.getScanResults(mContext);
			if (null == scanlist) {
				return json;
			}
			int maxCount = 5;
			int count = 0;
			for (ScanResult scanResult : scanlist) {
				if (scanResult == null) {
					continue;
				}
				count++;
				if (count > maxCount) {
					break;
				}
				JSONObject jsonAp = new JSONObject();
				jsonAp.put("ssid", scanResult.SSID);
				jsonAp.put("bssid", scanResult.BSSID);
				apInfo.put(jsonAp);
			}
			json.put("apInfo", apInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Logger.d(TAG, "collect ap info : " + json);
		return json;
	}
	
	/**
	 * Only IdleState and WaitforPopupState emit a scan event; other states send nothing.
	 */
	private void handleDdEvent() {
		String curStateName = getCurrentState().getName();
		if (!TextUtils.isEmpty(curStateName)) {
			JSONObject eventJson = generateDdParams();
			if (curStateName.equals(STATE_IDLE)) {
				CollectEventHelper.onScanEvent(mContext, eventJson);
			} else if (curStateName.equals(STATE_WAITFORPOPUP)) {
				CollectEventHelper.onWaitScanEvent(mContext, eventJson);
			}
		}
	}
	
	public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }
	
	public static NetworkInfo getNetworkInfo(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return networkInfo;
	}

	/**
	 * Any failure returns the object filled up to that point.
	 */
	public JSONObject generateDdParams() {
		JSONObject json = new JSONObject();
		try {
			// setting
			json.put("setting_enable", PreferenceUtils.getBoolean(mContext,
					"need_popup_hq_wifi", true) ? 1 : 0);

			// wifi status
			ConnectivityManager manager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info_wifi = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			String status_wifi = String.valueOf(info_wifi == null ? NetworkInfo.State.UNKNOWN
					: info_wifi.getState());
			json.put("wifi_status", status_wifi);

			NetworkInfo info = NetUtil.getNetworkInfo(mContext);
			String status = String.valueOf(info == null ? NetworkInfo.State.UNKNOWN : info
					.getState());
			json.put("net_status", status);
			json.put("at_home", AndroidUtil.isAtHome(mContext) ? 1 : 0);
			json.put("at_setting", AndroidUtil.isAtSetting(mContext) ? 1 : 0);
			json.put("download",
					FreeHQWifiSDKBase.getInstance().getWifiFinder()
							.isHQLoaded() ? 1 : 0);
			log("for dd");
			json.put("in_hour", checkHourCondition() ? 1 : 0);
			json.put("in_day", checkDayCondition() ? 1 : 0);
			json.put("over_interval", checkTimeIntervalCondition() ? 1 : 0);
			json.put("screen_status", AppUtilsPop.getScreenStatus(mContext));
			json.put("cloud_enable",
					FreeHQWifiSDKBase.getInstance().getConfig().n_is_switch);
			json.put("one_key_enable",
					PreferenceUtils.getBoolean(mContext,
							"need_popup_hq_wifi", true) ? 1
							: 0);
			json.put("main_alive", Util.isMainServiceAlive(mContext) ? 1 : 0);
		} catch (Throwable e) {
		}

		return json;
	}

	/**
	 * Each line is prefixed with the current state name.
	 */
	@Override
	protected void log(String s) {
		String curStateName = getCurStateName();
		Logger.d(TAG, "[ " + curStateName + " ] " + s);
	}

	BroadcastReceiver popupreciever = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "receive msg action = " + action);
    		if (Intent.ACTION_SCREEN_ON.equals(action)) {
    			onScreeOn();
    		} else if ("broadcast_action_notify_hq_wifi".equals(action)) {
                String userAction = intent.getStringExtra("USERACTION");
                Logger.d(TAG, "receive msg action state = " + userAction);
                
                if(TextUtils.isEmpty(userAction)){
                    return;
                }
                
                // CMD_NOTIFICATION_CONNECT goes first so the popup closes and stamps its close
                // time before the connection starts.
                if (userAction.equals("CLICKCONNECT")) {
                	int fromType = intent.getIntExtra("key_msg_from", 2);
                	Parcelable clickExtra = intent.getParcelableExtra("key_accesspoint");
                	AccessPoint clickap = clickExtra instanceof AccessPoint ? (AccessPoint) clickExtra : null;
                	if (clickap != null) {
                		collectClickConnectDd(fromType, clickap);
                	}
                    sendMessage(CMD_NOTIFICATION_CONNECT);
                    onClickConnect(context, intent);
                } else if(userAction.equals("CANCELCONNECT")) {
                	onClickCancel(intent);
                }
    		} else if ("broadcast_refresh_data".equals(action)) {
    	         if (intent.hasExtra("need_popup_hq_wifi")) {
    	                log("broadcast broadcast_refresh_datahas key : need_popup_hq_wifi");
    	                boolean isOpenOneKeyConnect = intent.getBooleanExtra("need_popup_hq_wifi", true);
    	                PreferenceUtils.setBoolean(mContext, "need_popup_hq_wifi", isOpenOneKeyConnect);
    	            }
			}
        }

		private void onClickCancel(Intent intent) {
			sendMessage(CMD_NOTIFICATION_CANCEL);
		}

		// A partner AP connects directly (type "2"). A non-partner AP with a password connects
		// directly too (type "3"). Without a password, one is fetched from the server first (type
		// "1").
		private void onClickConnect(final Context context, Intent intent) {
			Parcelable extra = intent.getParcelableExtra("key_accesspoint");
			AccessPoint accessPoint = extra instanceof AccessPoint ? (AccessPoint) extra : null;
			if (accessPoint == null) {
				log("onClickConnect ap == null");
				return;
			}
			WifiFilter wifiFilter = new SimplePartnerFilter();
			List<AccessPoint> inputList = new ArrayList<AccessPoint>();
			inputList.add(accessPoint);
			List<AccessPoint> tempFilterList = wifiFilter.filter(mContext, inputList);
			if (tempFilterList == null || tempFilterList.isEmpty()) {
				if (accessPoint.hasPwd()) {
					onClickDd(accessPoint, "3");
					oneKeyConnect(context, accessPoint);
				} else {
					onClickDd(accessPoint, "1");
					onGetPwdDd(accessPoint);
					onConnectHqWifi(context, inputList);
				}
			} else {
				onClickDd(accessPoint, "2");
				oneKeyConnect(context, accessPoint);
			}
		}

		// Only the first AP returned is connected; a failure is only reported as statistics.
		private void onConnectHqWifi(final Context context, List<AccessPoint> inputList) {
			getPwd((ArrayList<AccessPoint>) inputList, new GetPwdListener() {
            	
            	@Override
            	public void onSuccess(List<AccessPoint> hqPwdList) {
            		if (null == hqPwdList || hqPwdList.isEmpty()) {
                		return;
                	}
            		onGetPwdResultDd(1, 1, 0);
            		oneKeyConnect(context, hqPwdList.get(0));
            	}

				@Override
				public void onFail(int rc, int mc, int errno) {
					onGetPwdResultDd(rc, mc, errno);
				}
            	
            });
		}
    };
    
    private interface GetPwdListener {
    	public void onSuccess(List<AccessPoint> list);
    	public void onFail(int rc, int mc, int errno);
    }

	/**
	 * Every working state is a child of this one, so any message they return NOT_HANDLED for ends
	 * up here. Wi-Fi connection changes are acted on for all states. Everything else is only
	 * logged and reported as HANDLED, so nothing propagates further.
	 */
	class DefaultState extends State {
		
		@Override
		public String getName() {
			return "DefaultState";
		}

		@Override
		public boolean processMessage(Message message) {
			if (Constants.LOG_ENABLE) {
				Log.d(TAG, getName() + message.toString() + "\n");
            }
			switch (message.what) {
				case CMD_WIFI_CONN_STATECHANGED :
					try {
						NBWiFiState wiFiState = (NBWiFiState) message.obj;
						transitionOnWifiConnChanged(wiFiState);
					} catch (Throwable t) {}
					break;
				default:
					Logger.d(TAG, "Error! unhandled message  " + message);
	                break;
	            }
	            return HANDLED;
			}
		}
	
		
		
	class ScanningState extends State {
		
		@Override
		public void enter() {
			super.enter();
			log("ScanningState -- > enter");
			doScaned();
		}
		
		@Override
		public void exit() {
			super.exit();
			log("ScanningState -- > exit");
		}

		@Override
		public String getName() {
			return "ScanningState";
		}

		@Override
		public boolean processMessage(Message message) {
			if (Constants.LOG_ENABLE) {
				Logger.d(TAG, getName() + message.toString() + "\n");
            }
			boolean retValue = HANDLED;
			switch (message.what) {
				case CMD_CHECK_SUCCESS :
					log("recv CMD_CHECK_SUCCESS");
					doubleCheckPassBy();
					break;
				case CMD_CHECK_FAIL :
					log("goto IdleState");
					transitionTo(mIdleState);
					break;
				case CMD_DOUBLE_CHECK_TIMEOUT :
					log("scan defer message " + message.what);
		            // A fallback timeout that fires before the move to WaitforPopupState is kept,
		            // not dropped. It is redelivered after the transition, where WaitforPopupState
		            // acts on it.
		            deferMessage(message);
					break;
				case CMD_GOTO_WAITFORPOPUPSTATE :
					log("recv CMD_GOTO_WAITFORPOPUPSTATE");
					transitionTo(mWaitforPopupState);
					break;
				default:
		            retValue = NOT_HANDLED;
	            	break;
	            }
	            return retValue;
			}
		}
	
	
	private class WaitForConfirmRunnable implements Runnable {

		@Override
		public void run() {
			log("after wait confirm, so goto waitforpopupstate");
            sendMessage(CMD_GOTO_WAITFORPOPUPSTATE);
		}
		
	}
	
	private class WaitForPopEndRunnable implements Runnable {

		@Override
		public void run() {
			log("pop window end");
			sendMessage(CMD_NOTIFICATION_TIMEOUT);
			CollectFunc.delayClose(mContext, FreeHQWifiSDKBase.getInstance().getConfig().n_stay);
		}
		
	}
	
	/**
	 * Fires 2000 ms after entering WaitforPopupState if no scan result has come back, so the popup
	 * can still proceed.
	 */
	private class WaitForTimeoutRunnable implements Runnable {

		@Override
		public void run() {
			log("onScan is not return, so we pop window force. Cur state : " + getCurrentState().getName());
			sendMessage(CMD_DOUBLE_CHECK_TIMEOUT);
		}
		
	}
	
	
	/**
	 * Entering this state starts a fresh scan and a 2000 ms fallback. If the scan comes back
	 * first, CMD_ON_SCANNED cancels the fallback and pops with tag "1". Otherwise
	 * CMD_DOUBLE_CHECK_TIMEOUT pops with tag "0", using the filter list kept from the scanning
	 * step.
	 */
	class WaitforPopupState extends State {
		
		@Override
		public String getName() {
			return "WaitforPopupState";
		}

		@Override
		public void enter() {
			log("WaitforPopupState cur state : " + getCurrentState().getName() + " enter");
			onlyScanWifi();
			mWaitForTimeoutRunnable = new WaitForTimeoutRunnable();
			mHandler.postDelayed(mWaitForTimeoutRunnable, 2000L);
		}
		
		@Override
		public boolean processMessage(Message message) {
			if (Constants.LOG_ENABLE) {
				Log.d(TAG, getName() + message.toString() + "\n");
            }
			boolean retValue = HANDLED;
			switch (message.what) {
				case CMD_DOUBLE_CHECK_TIMEOUT :
					log("CMD_DOUBLE_CHECK_TIMEOUT WaitforPopupState");
					prePopWindow("0");
					break;
				case CMD_NOTIFICATION_TIMEOUT :
					log("waitfor defer message " + message.what);
					// A close or error message that arrives before the popup shows is kept here.
					// It is handed again after the transition to PopUpState, which is the state
					// that handles it.
					deferMessage(message);
					break;
				case CMD_ON_SCANNED :
					if (mFilterResultList != null && !mFilterResultList.isEmpty()) {
						try {
							if (null != mWaitForTimeoutRunnable) {
								mHandler.removeCallbacks(mWaitForTimeoutRunnable);
								mWaitForTimeoutRunnable = null;
							}
						} catch (Throwable t) {}
						
						log("recv CMD_ON_SCANNED");
						prePopWindow("1");
					} else {
						// An empty filter list lets DefaultState log the message.
						retValue= NOT_HANDLED;
					}
					break;
				case CMD_POPWINDOW_ERROR :
					log("waitfor defer message " + message.what);
					deferMessage(message);
					break;
				default:
		            retValue= NOT_HANDLED;
	            	break;
	            }
	            return retValue;
		}
		
		/**
		 * Goes back to Idle when none of the filtered APs is still visible or a network is already
		 * connecting. n_style is re-read here because the config may have changed since the
		 * scanning check.
		 */
		private void prePopWindow(String hasWifiList) {
			suggestedAP = getAvailableAccesspoint(mFilterResultList);
			boolean isApListNull = (suggestedAP == null);
			boolean connectingOrConnecting = NetUtil.isConnectedOrConnecting(mContext); 
			if (isApListNull || connectingOrConnecting) {
				if (isApListNull) {
					CollectFunc.waitNoExist(mContext, hasWifiList);
				} else {
					CollectEventHelper.onTestEvent(mContext, "connect_ing_ed");
				}
				transitionTo(mIdleState);
			} else {
				if (FreeHQWifiSDKBase.getInstance().getConfig().n_style > 0) {								  
					log("推荐连接 ： " +  suggestedAP.ssid() + "," + suggestedAP.bssid() + "," + suggestedAP.level(101) + "," + WifiIdentify.parseSSID(suggestedAP).name);
					transitionTo(mPopUpState);
				} else {
					CollectEventHelper.onTestEvent(mContext, "pre_pop_fail");
					transitionTo(mIdleState);
				}
            }
		}
	}
	

	/**
	 * Any of the five close messages closes the window, stamps the close time and returns to Idle.
	 * A new scan closes it only when the suggested AP is no longer seen.
	 */
	class PopUpState extends State {
		
		@Override
		public String getName() {
			return "PopUpState";
		}

		@Override
		public void enter() {
			log("PopUpState enter");
			popWindow();
		}

		@Override
		public boolean processMessage(Message message) {
			if (Constants.LOG_ENABLE) {
				Log.d(TAG, getName() + message.toString() + "\n");
            }
			boolean retValue = HANDLED;
			switch (message.what) {
				case CMD_NOTIFICATION_CANCEL :
				case CMD_NOTIFICATION_TIMEOUT :
				case CMD_NOTIFICATION_CONNECT :
				case CMD_NETWORK_CONNECTED :
				case CMD_WIFI_DISABLED :
					quitPopwindow(message);
					break;
				case CMD_POPWINDOW_ERROR :
					log("CMD_POPWINDOW_ERROR");
					transitionTo(mIdleState);
					break;
				case CMD_ON_SCANNED :
					handleLeaveWifiOrigin(message);
					break;
				default:
		            retValue= NOT_HANDLED;
	            	break;
	            }
	            return retValue;
			}

		private void handleLeaveWifiOrigin(Message message) {
			if (suggestedAP != null && !isApAlive(suggestedAP)) {
				CollectEventHelper.onEvent(mContext, "no_exist_close");
				log("leave origin");
				quitPopwindow(message);
			}
		}
		
		/**
		 * The close time recorded here is what isPop and checkTimeIntervalCondition measure from,
		 * so every close path must come through this method.
		 */
		public void quitPopwindow(Message message) {
			if (mPopWindow != null) {
				mPopWindow.cancel(3);
			}
			
			log("pop window dismiss setTime what = " + message.what);
			try {
				if (null != mWaitForPopEndRunnable) {
					mHandler.removeCallbacks(mWaitForPopEndRunnable);
					mWaitForPopEndRunnable = null;
				}
			} catch (Throwable t) {}
			long curTime = System.currentTimeMillis();
			Logger.d(TAG, "setCloseTime start time = "+ curTime);
			setLastNotificationTime(curTime);
			Logger.d(TAG, "setCloseTime end");
			transitionTo(mIdleState);
		}
		
		/**
		 * The suggestion is cleared on every exit so a stale AP cannot be reused by the next
		 * popup.
		 */
		@Override
		public void exit() {
			suggestedAP = null;
		}

	}
	
	class IdleState extends State {
		
		@Override
		public String getName() {
			return "IdleState";
		}

		@Override
		public void enter() {
			log("state " + getName() + " enter");
			IdleInit();
		}
		
		@Override
		public boolean processMessage(Message message) {
			if (Constants.LOG_ENABLE) {
				Log.d(TAG, getName() + message.toString() + "\n");
            }
			boolean retValue = HANDLED;
			switch (message.what) {
				case CMD_CHECK_SUCCESS :
				// A check result that reaches Idle is kept, not lost. The state machine hands it
				// to the next state after the following transition.
				case CMD_CHECK_FAIL :
					log("idle defer message " + message.what);
					deferMessage(message);
					break;
				case CMD_ON_SCANNED :
					transitionTo(mScanningState);
				break;
				default:
		            retValue= NOT_HANDLED;
	            	break;
	            }
	            return retValue;
			}
		
		/**
		 * Cancels all three delayed runnables so none fires into a later cycle. Removing one that
		 * already ran has no effect.
		 */
		private void IdleInit() {
			suggestedAP = null;
			mFilterResultList.clear();
			try {
				if (null != mWaitForConfirmRunnable) {
					mHandler.removeCallbacks(mWaitForConfirmRunnable);
				}
			} catch (Throwable t) {}
			try {
				if (null != mWaitForPopEndRunnable) {
					mHandler.removeCallbacks(mWaitForPopEndRunnable);
				}
			} catch (Throwable t) {}
			try {
				if (null != mWaitForTimeoutRunnable) {
					mHandler.removeCallbacks(mWaitForTimeoutRunnable);
				}
			} catch (Throwable t) {}
		}
	}
	
	NBConnectManager.NBConnectListener mConnListener = new NBConnectManager.NBConnectListener() {
		
		@Override
		public void onWifiStateChange(int state) {
			log("onWiFiConnStateChanged wiFiState = " + state);
			sendMessage(CMD_WIFI_CONN_STATECHANGED, state);
		}
		
		@Override
		public void onWifiConnChange(NBWiFiState state) {
		}
		
		@Override
		public void onFail(AccessPoint accesspoint, NBFailReason failReason) { }
	};
	
    /**
     * Collection runs on every scan, even when popups are switched off. CMD_ON_SCANNED is sent
     * only when the preference is on and the main service is not alive.
     */
    NBListManager.ListListener mListListener = new NBListManager.ListListener() {
    	
		@Override
		public void onScanned() {
			log("onListScaned");
			boolean isOpenOneKeyConnect = PreferenceUtils.getBoolean(mContext, "need_popup_hq_wifi", true);
			handleCollect();	
			if (!isOpenOneKeyConnect) {
				log("isOpenOneKeyConnect  == false, return");
			} else {
				if (Util.isMainServiceAlive(mContext)) {
					log("main is alive");
				} else {
					log("onListScaned isOpenOneKeyConnect == true");
					if (Constants.LOG_ENABLE) {
						AccessPoint apCur = mConnManager.getCurrentAccessPoint();
						boolean isConnect = NetUtil.isConnected(mContext);
						if (apCur != null) {
							log("onScaned --"
									+ " > ssid = "
									+ apCur.ssid()
									+ " isConnected = " + isConnect);
						}
					}
					log("onScaned -- > sendMessage CMD_ON_SCANNED curState = "
							+ getCurrentState().getName());
					sendMessage(CMD_ON_SCANNED, 0, 0);
				}
			}
		}

		@Override
		public void onRSSIChanged() {
			
		}

		@Override
		public void onInnerDataChanged() {
			
		}
	};
}
