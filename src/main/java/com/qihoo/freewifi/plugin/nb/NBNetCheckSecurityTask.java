/*
 * Runs a series of Wi-Fi safety checks for one access point on an AsyncTask background thread and
 * reports the results to a listener. The constructor queues five checks: DNS, ARP, fake hotspot,
 * fish hotspot and encryption. All five share one NBNetCheckResult, and each sets or clears its
 * own bit in resSecurityDetail. doInBackground runs them in order, and each check publishes its
 * progress code first. The run stops with -10 as soon as a check reports failure or the task is
 * cancelled or interrupted. The listener gets start, progress and finish callbacks carrying that
 * same result object, whose resRunSecutiry holds the latest progress or final code.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.guard.SecGuardUtil;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.WifiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NBNetCheckSecurityTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = TagUtils.Core.getNBNetCheckSecurityTask();
	private static final String DNS_ENCRYPT_DATA = "dns-encrypt.data";
	/**
	 * Milliseconds each non-DNS check sleeps. The sleep also makes the check notice thread
	 * interruption, which turns into a failed result.
	 */
	private static final int DELAY_PUBLISH_PROGRESS = 5;
	/**
	 * The three callbacks come from the AsyncTask UI-thread hooks and receive mCheckResult itself,
	 * so a listener sees later changes to the same object.
	 */
	public interface OnSafeCheckListener {
		void onCheckSecurityStart(final NBNetCheckResult checkResult);
		void onCheckSecurityProgress(final NBNetCheckResult checkResult); 
		void onCheckSecurityFinish(final NBNetCheckResult checkResult); 
	}
	class DnsCheckExResult {
		public static final int WHITE = 0;
		public static final int GREY = 1;
		public static final int BLACK = 2;
		String dns;
		int result;
	}
	/**
	 * Entry built by parseDnsCheckResult. result holds the parsed danger value, or WHITE when that
	 * value is not a number.
	 */
	class DnsCheckResult {
		public static final int WHITE = 0;
		public static final int GREY = 1;
		public static final int BLACK = 2;
		String dns;
		int result;
	}
	/**
	 * Contract shared by the checks: run() updates checkResult and sets result to true on
	 * completion. doInBackground treats false as a reason to stop the whole run.
	 */
	public abstract class AbstractTask {
		NBNetCheckResult checkResult;
		boolean result;
		public AbstractTask() {
			super();
		}
		public abstract void run();
	}
	public class CheckDnsExTask extends AbstractTask {

		public CheckDnsExTask(NBNetCheckResult checkResult) {
			super();
			this.checkResult = checkResult;
		}

		@Override
		public void run() {
			Logger.d(TAG, "CheckDnsTask enter");
			final long start = System.currentTimeMillis();
			publishProgress(1);
			result = false;
			InputStream is = null;
			try {
				is = mContext.getAssets().open(DNS_ENCRYPT_DATA);
			} catch (IOException e) {
			}
			// The asset is opened only to test that it exists and is closed at once. If it is
			// missing, or getDNS returns null, result stays false and the whole run stops with
			// -10.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				String[] dns = WifiUtils.getDNS(mContext);
				if (dns != null) {
					String ip = WifiUtils.getWifiRealGatewayAddress(mContext);
					String sn_mask = WifiUtils.getWifiNetMask(mContext);
					String client_ip = WifiUtils.getWifiClientIpAddress(mContext);
					int encryp_type = SecGuardUtil.getSecurity(mContext);
					// ds is sent as 1 when the IP assignment is static and 0 otherwise.
					int dhcp = SecGuardUtil.isIpAssignmentStatic(mContext) ? 1 : 0;
					if (dns.length > 0) {
						JSONObject jdata = new JSONObject();
						try {
							jdata.put("mac", mAp.bssid());
							jdata.put("ssid", mAp.ssid());
							jdata.put("md", dns[0]);
							jdata.put("sd", dns[1]);
							jdata.put("gw_ip", ip);
							jdata.put("sn_mask", sn_mask);
							jdata.put("local_ip", client_ip);
							jdata.put("enc_type", encryp_type);
							jdata.put("ds", dhcp);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String tmpReq = jdata.toString();
						if(Constants.LOG_ENABLE){
							Logger.d(TAG, "Wifi.chkDNSHijack request data=" + tmpReq);
						}
						// The JSON is encrypted under the method name and sent as the single form
						// field params. The response is decrypted with the same method name.
						String encode = DesBase64Tool.desEncrypt(mContext, tmpReq, AsyncApiHelper.METHOD_WIFI_CHECK_DNS_EX);
						List<NameValuePair> arrayList = new ArrayList<NameValuePair>();
						arrayList.add(new BasicNameValuePair("params", encode));
						// The request is asynchronous, so this lock and one-element flag let run()
						// block until either callback fires. The flag covers a notify that arrives
						// before wait starts, and both onSuccess and onError set it.
						final Object oLock = new Object();
						final boolean[] oDone = new boolean[1];
						AsyncRequest.requestPost(mContext, AsyncRequest.API_URL, AsyncApiHelper.METHOD_WIFI_CHECK_DNS_EX, null, arrayList, null, null, new Callback() { 
							public void onSuccess(AsyncRequest.Resp resp) {
								try {
									if(resp == null || !resp.isSuccess()){
										onError(resp != null ? resp.errno : -1, resp != null ? resp.errmsg : "");
									}else{
										int level;
										String risk = null, danger = null;
										try {
											String respData = DesBase64Tool.desDecrypt(mContext, resp.data.toString(), AsyncApiHelper.METHOD_WIFI_CHECK_DNS_EX);
											JSONObject respJSON = new JSONObject(respData);
											level = respJSON.getInt("level");
											JSONObject detail = respJSON.optJSONObject("detail");
											if(detail != null){
												risk = detail.optString("risk");
												danger = detail.optString("danger");
											}
										} catch (Exception e) {
											// A decrypt or parse failure releases the waiter
											// through onError and returns before the bits below
											// are cleared. In that case 0x01 and 0x20 keep their
											// earlier values.
											this.onError(-11003, "");
											return;
										}
										// bit 0x01: DNS danger, bit 0x20: DNS risk
										checkResult.resSecurityDetail &= ~1;
										checkResult.resSecurityDetail &= ~0x20;
										// Both DNS bits are cleared first, then at most one is
										// set. Level 2 with a risk string containing f on a
										// non-static IP sets 0x20, and level 1 with a danger
										// string containing d sets 0x01. Example: level 2, risk
										// "f" and a DHCP address give 0x20, while level 0 leaves
										// both bits clear.
										if(2 == level){
											if(risk != null && risk.contains("f") && !SecGuardUtil.isIpAssignmentStatic(mContext)){
												checkResult.resSecurityDetail |= 0x20;
												Logger.d(TAG, "DNS risk");
											}
										}else if(1 == level){
											if(danger != null && danger.contains("d")){
												checkResult.resSecurityDetail |= 1;
												Logger.d(TAG, "DNS danger");
											}
										}
									}
									try {
										synchronized (oLock) {
											oDone[0] = true;
											oLock.notifyAll();
										}
									} catch (Exception e2) {
									}
								} catch (Throwable e) {
								}
							}
							public void onError(int errorNo, String errorMsg) {
								try{
									synchronized (oLock) {
										oDone[0] = true;
										oLock.notifyAll();
									}
								}catch (Exception e2) {
								}
							}
						}, true);
						// block until the request callback notifies
						try{
							synchronized (oLock){
								while (!oDone[0]) {
									oLock.wait();
								}
							}
						}catch (Exception e2){
						}
					}
					final long end = System.currentTimeMillis();
					// result becomes true whenever DNS servers were found, even if the request
					// failed or the array was empty. So a server error does not stop the later
					// checks.
					result = true;
					Logger.d(TAG, "CheckDnsExTask exit: " + checkResult.resSecurityDetail);
					Logger.d(TAG, "CheckDnsExTask cost: " + (end - start)  + "ms");
				}
			}
		}
	}

	public class CheckARPTask extends AbstractTask  {

		public CheckARPTask(NBNetCheckResult checkResult) {
			super();
			this.checkResult = checkResult;
		}

		@Override
		public void run() {
			// ARP
			final long start = System.currentTimeMillis();
			publishProgress(2);	
			try {
				Thread.sleep(DELAY_PUBLISH_PROGRESS);
				// Reads a flag stored in preferences rather than probing the network; bit 0x02
				// mirrors it.
				boolean isDetected = PreferenceUtils.getBoolean(mContext, "pref_key_arp_guard_detected", false);
				if(isDetected){
					checkResult.resSecurityDetail |= 2;
					Logger.d(TAG, "ARP Attack");
				}else{
					checkResult.resSecurityDetail &= ~2;
				}
				result = true;
			} catch (InterruptedException e) {
				Logger.d(TAG, "hoo!!! interrupted");
				result = false;
			}
			final long end = System.currentTimeMillis();
			Logger.d(TAG, "CheckARPTask exit: " + checkResult.resSecurityDetail);
			Logger.d(TAG, "CheckARPTask cost: " + (end - start)  + "ms");
		}
		
	}
	public class CheckFakeTask extends AbstractTask {

		public CheckFakeTask(NBNetCheckResult checkResult) {
			super();
			this.checkResult = checkResult;
		}

		@Override
		public void run() {
			// Fake Hotspot
			final long start = System.currentTimeMillis();
			publishProgress(4);		
			try {
				// Bit 0x04 follows the access point's isFake. With no apInfo the bit is cleared.
				if (mAp.apInfo() != null  && mAp.apInfo().isFake) { 
					checkResult.resSecurityDetail |= 4;
					Logger.d(TAG, "fake risk");
				}else{
					checkResult.resSecurityDetail &= ~4;
					Logger.d(TAG, "fake ok");
				}
				Thread.sleep(DELAY_PUBLISH_PROGRESS);
				result = true;
			} catch (InterruptedException e) {
				Logger.d(TAG, "hoo!!! interrupted");
				result = false;
			}				
			final long end = System.currentTimeMillis();
			Logger.d(TAG, "CheckFakeTask exit: " + checkResult.resSecurityDetail);
			Logger.d(TAG, "CheckFakeTask cost: " + (end - start)  + "ms");
		}
	}
	
	public class CheckFishTask extends AbstractTask {

		public CheckFishTask(NBNetCheckResult checkResult) {
			super();
			this.checkResult = checkResult;
		}

		@Override
		public void run() {
			// Fish Hotspot
			final long start = System.currentTimeMillis();
			publishProgress(8);
			try {
				// Bit 0x08 follows the access point's isFishing. With no apInfo the bit is
				// cleared.
				if (mAp.apInfo() != null  && mAp.apInfo().isFishing) { 
					checkResult.resSecurityDetail |= 8;
					Logger.d(TAG, "fish risk");
				}else{
					checkResult.resSecurityDetail &= ~8;
					Logger.d(TAG, "fish ok");
				}
				Thread.sleep(DELAY_PUBLISH_PROGRESS);
				result = true;
			} catch (InterruptedException e) {
				Logger.d(TAG, "hoo!!! interrupted");
				result = false;
			}	
			final long end = System.currentTimeMillis();
			Logger.d(TAG, "CheckFishTask exit: " + checkResult.resSecurityDetail);
			Logger.d(TAG, "CheckFishTask cost: " + (end - start)  + "ms");
		}
	}
	
	public class CheckEncryptionTask extends AbstractTask {

		public CheckEncryptionTask(NBNetCheckResult checkResult) {
			super();
			this.checkResult = checkResult;
		}

		@Override
		public void run() {
			Logger.d(TAG, "CheckEncryptionTask enter");
			// Encryption Hotspot
			final long start = System.currentTimeMillis();
			publishProgress(16);
			final AccessPoint apInfo = mAp;
			try {
				// With no access point the 0x10 bit is left unchanged. Security values 0 and 1 set
				// it, and any other value clears it.
				if (apInfo != null) {
					Logger.d(TAG, "-------------------encription is " + apInfo.security());
					if (apInfo.security() == 0 || apInfo.security() == 1) {
						checkResult.resSecurityDetail |= 0x10;	
						Logger.d(TAG, "---------encription is unsafe---------" + "WIFI_TEST_ON_PROGRESS_ENCRYPTION");
					}else {
						checkResult.resSecurityDetail &= ~0x10;
						Logger.d(TAG, "---------encription is safe---------" + "WIFI_TEST_ON_PROGRESS_ENCRYPTION");
					}
				}
				Thread.sleep(DELAY_PUBLISH_PROGRESS);
				result = true;
			} catch (InterruptedException e) {
				Logger.d(TAG, "hoo!!! interrupted");
				result = false;
			}
			final long end = System.currentTimeMillis();
			Logger.d(TAG, "CheckEncryptionTask exit: " + checkResult.resSecurityDetail);

			Logger.d(TAG, "CheckEncryptionTask cost: " + (end - start)  + "ms");
		}
		
	}
	
	private final OnSafeCheckListener mOnCheckFinish;
	private final Context mContext;
	private final AccessPoint mAp;
	private final ArrayList<AbstractTask> mTasks = new ArrayList<AbstractTask>();
	private final NBNetCheckResult mCheckResult;
	public NBNetCheckSecurityTask(Context ctx, AccessPoint ap, OnSafeCheckListener listener) {
		mContext = ctx;
		mAp = ap;
		mOnCheckFinish = listener;
		mCheckResult = new NBNetCheckResult();
		// Only the six check flags (0x01 to 0x20) start set, and each check clears its own, so a
		// clean run ends at 0.
		mCheckResult.resSecurityDetail &= 0x3f;
		// This order is the run order in doInBackground. Each check's progress code is 1, 2, 4, 8
		// or 16, matching its bit, except the DNS risk bit 0x20, which has no code of its own.
		mTasks.add(new CheckDnsExTask(mCheckResult));
		mTasks.add(new CheckARPTask(mCheckResult));
		mTasks.add(new CheckFakeTask(mCheckResult));	
		mTasks.add(new CheckFishTask(mCheckResult));	
		mTasks.add(new CheckEncryptionTask(mCheckResult));	
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();	
		if(mOnCheckFinish != null)
			mOnCheckFinish.onCheckSecurityStart(mCheckResult);
	}

	@Override
	protected Integer doInBackground(Void... params) {	
		Logger.d(TAG, "check task total time is 0"); 
		// -10 equals UN_TEST_RESULT. It is returned when the task is cancelled before starting, or
		// when a check fails or the task is cancelled or interrupted after one. Any remaining
		// checks are then never run, so their bits keep their values from construction.
		if( this.isCancelled() || Thread.currentThread().isInterrupted() ) {
			return -10;
		}
		Logger.d(TAG, "check task total time is 1"); 
		final long start = System.currentTimeMillis();
		for(AbstractTask task : mTasks){
			task.run();
			if (!task.result 
					|| this.isCancelled() 
					|| Thread.currentThread().isInterrupted()) {
				return -10;
			}			
		}	
		final long end = System.currentTimeMillis();
		
		Logger.d(TAG, "check task total time is " + (end - start) + "ms");  
		return 0;
	}

	@Override
	protected void onPostExecute(Integer code) { 
		// A cancelled task reports UN_TEST_RESULT. Otherwise the code is 0 for a full run or -10
		// for a stopped one.
		if(this.isCancelled()){	
			updateSecurityFinishState(UN_TEST_RESULT);
		}else{
			Logger.d(TAG, "NBNetCheckSecurityTask onPostExecute: " + (code == 0 ? "ok" : "failed"));	
			updateSecurityFinishState(code);
		}
	}
	private static final int UN_TEST_RESULT = -10;
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Logger.d(TAG, "NBNetCheckSecurityTask onProgressUpdate: " + NBNetCheckResult.getProgressString(values[0]));
		// Each check publishes exactly one value at the start of its run, so the listener sees one
		// progress callback per check reached.
		updateSecurityProgressState(values[0]);
	}

	
	private void updateSecurityProgressState(final int code){
		// resRunSecutiry is shared by progress and finish, so a finish callback overwrites the
		// last progress code.
		mCheckResult.resRunSecutiry = code;
		if(mOnCheckFinish != null)
			mOnCheckFinish.onCheckSecurityProgress(mCheckResult);
	}
	
	private void updateSecurityFinishState(final int code){
		mCheckResult.resRunSecutiry = code;
		if(mOnCheckFinish != null)
			mOnCheckFinish.onCheckSecurityFinish(mCheckResult);
	}

	@Override
	protected void onCancelled() {
		Logger.d(TAG, "CheckSecurityTask onCancelled: ");
		// Cancellation reports finish with UN_TEST_RESULT, the same code onPostExecute uses for a
		// cancelled task.
		updateSecurityFinishState(UN_TEST_RESULT);
	}
	
	private Map<String, DnsCheckResult> parseDnsCheckResult(JSONArray array){
		Map<String, DnsCheckResult> result = new HashMap<String, DnsCheckResult>();
		// Builds a map keyed by each entry's dns. A danger value that is not a whole number leaves
		// WHITE, and a repeated dns keeps the last entry.
		for(int i = 0; i < array.length(); i++){
			final JSONObject object = array.optJSONObject(i);
			DnsCheckResult r = new DnsCheckResult();
			r.dns = object.optString("dns");
			final String danger = object.optString("danger");
			r.result = DnsCheckResult.WHITE;
			try{
				r.result = Integer.parseInt(danger);
			}catch(Exception e){}
			result.put(r.dns, r);
		}
		return result;
	}
}
