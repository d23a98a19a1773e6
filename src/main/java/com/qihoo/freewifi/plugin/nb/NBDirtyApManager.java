/*
 * Records SSIDs the app connected to that had no saved configuration and no user-typed password.
 * It keeps the last such SSID in a preference and asks NBWiFiMonitor to remove the others from the
 * system. Every operation first calls isEnable, which reads the integer preference "n_cpd" once
 * (default 1) and keeps it until refreshControlStatus reads it again. Any value other than 1 turns
 * every operation into a no-op. The dirty list lives only in memory on this instance.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NBDirtyApManager
{
	private final String TAG = "NBDirtyApManager";
	private static NBDirtyApManager mManagerInstance;
	private NBWiFiMonitor mWiFiMonitor;
	
	
	// cpd开关
	private final int CONTROL_STATUS_DEFAULT = -1;
	private final int CONTROL_STATUS_DISABLE = 0;
	private final int CONTROL_STATUS_ENABLE = 1;
	/**
	 * -1 means the preference has not been read yet, and isEnable loads it on first use.
	 */
	private int mControlStatus = CONTROL_STATUS_DEFAULT;
	
	/**
	 * Holds no duplicates, because addDirtySSID checks contains before adding.
	 */
	private List<String> mDirtySSIDs = new ArrayList<String>();
	private Context mContext;
	
	public NBDirtyApManager(NBWiFiMonitor wiFiMonitor)
	{
		mContext = FreeHQWifiSDKBase.getContext();
		mWiFiMonitor = wiFiMonitor;
	}
	
	public void checkDirtyAp(AccessPoint pAp)
	{
		if(!isEnable()){
			return;
		}
		if(pAp == null){
			return;
		}
		Logger.e(TAG, "cPwd checkDirtyAp ssid:"+pAp.ssid()+", passwordFrom:"+pAp.passwordFrom()+",isConfiged:"+pAp.isConfiged());
		// Only an AP that is not configured on the device and whose password did not come from
		// user input is recorded. An unconfigured AP with a password from INPUT is skipped.
		if(pAp != null && !pAp.isConfiged() && AccessPoint.PasswordFrom.INPUT != pAp.passwordFrom())
		{
			addDirtySSID(pAp.ssid());
		}
	}
	
	private void addDirtySSID(String pSSID)
	{
		if(!isEnable()){
			return;
		}

		Logger.e(TAG, "cPwd addDirtySSID :"+pSSID);
		if(!mDirtySSIDs.contains(pSSID)){
			Logger.e("", "cPwd addDirtySSID ssid:"+pSSID);
			mDirtySSIDs.add(pSSID);
		}
	}
	
	/**
	 * With a null AP this returns the live list itself. Otherwise it returns a new list without
	 * the AP's SSID.
	 */
	private List<String> getDirtySSIDList(AccessPoint pAp)
	{
		if(!isEnable()){
			return Collections.EMPTY_LIST;
		}
		
		Logger.e(TAG, "cPwd getDirtySSIDList ");
		if(pAp == null)
		{
			return mDirtySSIDs;
		}
		else
		{
			List<String> list = new ArrayList<String>();
			for(String ssid:mDirtySSIDs)
			{
				if(!pAp.ssid().equals(ssid))
				{
					list.add(ssid);
				}
			}
			return list;
		}
	}
	
	/**
	 * 删除上次连上的网络记录
	 */
	private void removeLastConnectNetwork(String cSSID)
	{
		if(!isEnable()){
			return;
		}
		List<String> list = new ArrayList<String>();
		list.add(cSSID);
		mWiFiMonitor.removeNetwork(list);
	}
	
	/**
	 * 保存该次的连接
	 */
	public void storeDirtySSID(String cSSID,AccessPoint pAp)
	{
		if(!isEnable()){
			return;
		}

		Logger.e(TAG, "cPwd storeDirtySSID ssid:"+cSSID);
		if(!TextUtils.isEmpty(cSSID))
		{
			// The new SSID is stored only if it is in the dirty list minus pAp's SSID. The
			// previously stored SSID is removed from the system whenever it differs. Example:
			// stored "A", cSSID "B", dirty [B, C], pAp "C" gives filtered [B], so "B" is stored
			// and "A" is removed.
			String lastSSID = PreferenceUtils.getString(mContext, "pref_key_current_connected_ap_by_app");
			if(!cSSID.equals(lastSSID))//理应如此
			{
				Logger.e(TAG, "cPwd storeDirtySSID getAppConnectWifiSSIDs:"+getDirtySSIDList(pAp)+", cSSID:"+cSSID);
				if(getDirtySSIDList(pAp).contains(cSSID))
				{
					PreferenceUtils.setString(mContext, "pref_key_current_connected_ap_by_app", cSSID);
					Logger.e(TAG, "cPwd storeDirtySSID putString cSSID:"+cSSID);
				}
				removeLastConnectNetwork(lastSSID);
			}
		}
	}
	
	/**
	 * 删除记录的脏网络，保留当前保存的连接
	 */
	public void removeDirtyNetwork(AccessPoint pAp)
	{
		if(!isEnable()){
			return;
		}
		// The copy is taken before removeDirtySSIDList clears the list. Example: dirty [A, B, C],
		// pAp "C", stored "B" gives [A, B] minus "B", so "A" is removed from the system and only
		// "C" remains in memory.
		List<String> list = new ArrayList<String>(getDirtySSIDList(pAp));
		removeDirtySSIDList(pAp);
		String cSSID = PreferenceUtils.getString(mContext, "pref_key_current_connected_ap_by_app");
		if(!TextUtils.isEmpty(cSSID))
		{
			list.remove(cSSID);
		}
		mWiFiMonitor.removeNetwork(list);
	}
	
	private void removeDirtySSIDList(AccessPoint pAp)
	{
		if(!isEnable()){
			return;
		}

		String ssid = null;
		if(pAp != null)
		{
			if(mDirtySSIDs.contains(pAp.ssid()))
				ssid = pAp.ssid();
		}
		mDirtySSIDs.clear();
		if(!TextUtils.isEmpty(ssid))
			mDirtySSIDs.add(ssid);
	}

	/**
	 * 刷新状态
	 */
	public void refreshControlStatus()
	{
		// An unset preference yields 1, which means enabled.
		mControlStatus = PreferenceUtils.getInt(mContext, "n_cpd", CONTROL_STATUS_ENABLE);
	}

	public boolean isEnable()
	{
		if(CONTROL_STATUS_DEFAULT == mControlStatus)
		{
			mControlStatus = PreferenceUtils.getInt(mContext, "n_cpd", CONTROL_STATUS_ENABLE);
		}

		if(CONTROL_STATUS_ENABLE != mControlStatus)
		{
			return false;
		}
		return true;
	}
}
