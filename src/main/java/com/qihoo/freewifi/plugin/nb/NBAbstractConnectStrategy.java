/*
 * Turns an AccessPoint into a WifiConfiguration and starts a Wi-Fi connection. It either generates
 * a configuration or reuses a saved one, registers it with WifiManager.addNetwork, then calls a
 * connect(WifiConfiguration, ...) method that the Hack helper finds on WifiManager by reflection.
 * Failures go to NBIConnectCallback.onFailed with code -1 and reset the access point's network id
 * to -1. check() runs an NBNetCheck whose listener stores a copy of the result and calls
 * onChecked. doConnect is a second path for subclasses: prepareNetwork, then enableNetwork,
 * saveConfiguration and reconnect. destory releases every reference, so callbacks stop after it.
 */
package com.qihoo.freewifi.plugin.nb;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.log.NbLog;
import com.qihoo.freewifi.plugin.nb.dependency.DisconnectCause;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.WifiUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public abstract class NBAbstractConnectStrategy implements NBIConnectStrategy {

	private static String TAG = TagUtils.Partner.getNBAbstractConnectStrategy();
	public NBIConnectCallback mConnectCallback;
	private Context mConext;
	public WifiManager mWifiManager;
	/**
	 * Holds NBNetCheckResult.DEFAULT until the check listener replaces it with a copy of the real
	 * result.
	 */
	public NBNetCheckResult mCheckResult;
	protected AccessPoint mAccessPoint;
	/**
	 * Only handed out by getResult; nothing shown here fills it in.
	 */
	private NBFailReason mNBFailReason = new NBFailReason();

	private NBNetCheck mNbNetCheck;


	public NBAbstractConnectStrategy(Context context, WifiManager wifiManager, NBIConnectCallback connectCallback,
			AccessPoint accessPoint) {
		mConext = context;
		mWifiManager = wifiManager;
		mConnectCallback = connectCallback;
		mAccessPoint = accessPoint;
		mCheckResult = NBNetCheckResult.DEFAULT;
	}

	protected WifiManager getWifiManager() {
		return mWifiManager;
	}

	/**
	 * Only starts the check, so it always returns false; the outcome arrives later through
	 * onCheckListener.
	 */
	@Override
	public boolean check() {
		mNbNetCheck = new NBNetCheck(mConext, mAccessPoint, onCheckListener);
		mNbNetCheck.start();
		return false;
	}

	/**
	 * Once this runs, connect takes the null-access-point branch and no callback fires, because
	 * mConnectCallback is also null.
	 */
	@Override
	public void destory() {
		if (mNbNetCheck != null) {
			mNbNetCheck.stop();
		}
		mNbNetCheck = null;
		mConext = null;
		mConnectCallback = null;
		mAccessPoint = null;
		mWifiManager = null;
	}

	public NBFailReason getResult() {
		return mNBFailReason;
	}

	/**
	 * Returns true when the attempt is over because it failed, and false when a connection is in
	 * progress. It also returns false when addNetwork gives a negative id, and in that case no
	 * failure callback is sent.
	 */
	@Override
	public boolean connect() {
		boolean finish = true;
		if (mAccessPoint == null) {
			connectFailed();
		} else {
			mAccessPoint.setDisconnectCause(DisconnectCause.Normal);
			WifiConfiguration wifiCfg = null;

			// && binds tighter than ||, so a configuration is generated for type 4, or for type 1
			// only when the password was typed in. For example, type 1 with a password from any
			// other source goes through getWifiConfiguration.
			if (4 == mAccessPoint.collectConnectType
					|| 1 == mAccessPoint.collectConnectType
					&& mAccessPoint.passwordFrom() == AccessPoint.PasswordFrom.INPUT) {
				wifiCfg = genWifiConfiguration(mAccessPoint);
			} else {
				wifiCfg = getWifiConfiguration(mAccessPoint);
			}

			int netId = mWifiManager.addNetwork(wifiCfg);
			if (netId >= 0) {
				mAccessPoint.setNetworkId(netId);
				// connectByInvoke returns true only when the reflective connect call ran without
				// throwing, so finish is true exactly when no connect was issued.
				finish = !Hack.connectByInvoke(mWifiManager, wifiCfg);
				if (finish) {
					connectFailed();
				} else {
					// A reused saved configuration carries its own networkId, which replaces the
					// id returned by addNetwork. A generated one keeps the default -1, so the
					// addNetwork id stays.
					if (wifiCfg != null && wifiCfg.networkId >= 0)
						mAccessPoint.setNetworkId(wifiCfg.networkId);
				}
			} else {
				finish = false;
			}
		}
		return finish;
	}

	private void connectFailed() {
		
		if (mConnectCallback != null) {
			
			// -1 is the only failure code this class sends.
			mConnectCallback.onFailed(this, -1);
		}
		if (mAccessPoint != null) {
			mAccessPoint.setNetworkId(-1);
		}
	}

	/**
	 * Returns the network id, or -1 when the config is null or when prepareNetwork, enableNetwork,
	 * saveConfiguration or reconnect fails. Each step runs only after the one before it succeeds.
	 */
	protected int doConnect(WifiConfiguration config) {

		int netId = -1;
		NbLog.d(TAG, "enter doConnect");

		if (null != config) {
			NbLog.d(TAG, "doConnect config = " + config.SSID);

			WifiManager wifimgr = getWifiManager();

			// isShangHu is passed as the dlghot flag, which changes how open networks are prepared
			// on the pre-isUpper50 path.
			netId = Hack.prepareNetwork(wifimgr, config, mAccessPoint.isShangHu());

			if (netId < 0) {
				NbLog.d(TAG, "add network failed");

				return -1;
			}

			NbLog.d(TAG, "doConnect call enableNetwork");
			boolean isReEnable = wifimgr.enableNetwork(netId, true);
			if (isReEnable) {
				NbLog.d(TAG, "enable network " + netId);
				if (wifimgr.saveConfiguration()) {
					if (wifimgr.reconnect()) {
						NbLog.d(TAG, "reconnect " + netId);
					} else {

						netId = -1;
					}
				} else {

					netId = -1;
				}
			} else {
				NbLog.d(TAG, "enable network failed");
				netId = -1;
			}

			NbLog.d(TAG, "doConnect net ID = " + netId);
		}

		return netId;
	}

	/**
	 * A configured access point uses its own config unless that config has networkId -1. Otherwise
	 * the saved network matching the access point's networkId is used, and if there is none a new
	 * configuration is generated. connect passes mAccessPoint as ap, so both names refer to the
	 * same object.
	 */
	private WifiConfiguration getWifiConfiguration(AccessPoint ap) {
		WifiConfiguration wifiCfg = null;

		if (ap.isConfiged()) {
			wifiCfg = mAccessPoint.getConfig();
			
			Logger.e(TAG, "getWifiConfiguration isConfiged, config_networkId:" + wifiCfg.networkId + ", ap_networkId:" + mAccessPoint.networkId());
			if (wifiCfg.networkId == -1) {
				wifiCfg = genWifiConfiguration(ap);
			}
		} else {

			if (mAccessPoint.networkId() != -1) {
				wifiCfg = getWifiConfiguration(mAccessPoint.networkId());
				if (wifiCfg != null) {
					return wifiCfg;
				}
			}
			wifiCfg = genWifiConfiguration(ap);
		}

		return wifiCfg;
	}

	/**
	 * A failing or null getConfiguredNetworks, or no entry with this id, gives null.
	 */
	private WifiConfiguration getWifiConfiguration(int netId) {

		List<WifiConfiguration> configs = null;
		try {
			configs = getWifiManager().getConfiguredNetworks();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config.networkId == netId) {
					return config;
				}
			}
		}

		return null;
	}

	/**
	 * Returns null for a security value outside 0 to 3. The SSID is wrapped by
	 * convertToQuotedString.
	 */
	@TargetApi(18)
	private WifiConfiguration genWifiConfiguration(AccessPoint ap) {
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = AccessPoint.convertToQuotedString(ap.ssid());
		// Hack.disableAutoJoinStatus repeats this check itself.
		if (AndroidUtil.isUpper50()) {
			Hack.disableAutoJoinStatus(conf);
		}
		String username = ap.user();
		String password = WifiUtils.genWifiPassword(ap);

		// The keys set here map 0 to open, 1 to WEP, 2 to WPA-PSK and 3 to EAP.
		switch (ap.security()) {
		case 0:
			conf.allowedKeyManagement.set(KeyMgmt.NONE);
			break;

		case 1:
			conf.allowedKeyManagement.set(KeyMgmt.NONE);
			conf.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			conf.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			if (!TextUtils.isEmpty(password)) {
				int length = password.length();

				// hex WEP keys are used as-is, others are quoted as ASCII
				if ((length == 10 || length == 26 || length == 58)
						&& password.matches("[0-9A-Fa-f]*")) {
					// For example, a 10-character key "0123456789" is stored bare, while a
					// 5-character "abcde" becomes "\"abcde\"".
					conf.wepKeys[0] = password;

				} else {

					conf.wepKeys[0] = '"' + password + '"';
				}
			}
			break;

		case 2:
			conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			if (!TextUtils.isEmpty(password)) {
				// Exactly 64 hex digits are taken as a raw PSK; anything else, such as password1,
				// is quoted as a passphrase. An empty password leaves preSharedKey unset.
				if (password.matches("[0-9A-Fa-f]{64}")) {

					conf.preSharedKey = password;
				} else {
					conf.preSharedKey = '"' + password + '"';
				}
			}
			break;

		case 3:
			WifiEnterpriseConfig eapConf = null;
			// JELLY_BEAN_MR2 is API 18, the level named in @TargetApi. If construction fails,
			// eapConf stays null and the reflection branch is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try {
					eapConf = new WifiEnterpriseConfig();

				} catch (Exception ex) {
				}
			}
			conf.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			conf.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			if (eapConf != null) {
				conf.enterpriseConfig = eapConf;
				// Sets PEAP with no phase 2, the username as identity, no anonymous identity, and
				// the generated password.
				conf.enterpriseConfig
						.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				conf.enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
				conf.enterpriseConfig.setIdentity(username);
				conf.enterpriseConfig.setAnonymousIdentity(null);
				conf.enterpriseConfig.setPassword(password);
			} else {
				// no WifiEnterpriseConfig: set the EAP fields through reflection
				try {
					boolean is_old_api = true;
					Class<?> wifiEnterpriseFieldClass = null;
					for (Class<?> clz : WifiConfiguration.class
							.getClasses()) {
						if (clz.getName().equals(
								"android.net.wifi.WifiConfiguration$EnterpriseField")) {
							wifiEnterpriseFieldClass = clz;
							break;
						}
					}

					// With no nested EnterpriseField class, the fields are plain strings assigned
					// directly. Otherwise each field holds an EnterpriseField object whose
					// setValue is invoked.
					is_old_api = (wifiEnterpriseFieldClass == null);

					Field anonymousIdField = null;
					Field caCertField = null;
					Field clientCertField = null;
					Field eapField = null;
					Field identityField = null;
					Field passwordField = null;
					Field phase2Field = null;
					Field privateKeyField = null;
					Field keyIdField = null;
					Field engineIdField = null;
					Field engineField = null;

					// Public fields are matched by exact name, and any that are absent stay null.
					for (Field field : WifiConfiguration.class.getFields()) {
						if (field.getName().equals("anonymous_identity")) {
							anonymousIdField = field;
						} else if (field.getName().equals("ca_cert")) {
							caCertField = field;
						} else if (field.getName().equals("client_cert")) {
							clientCertField = field;
						} else if (field.getName().equals("eap")) {
							eapField = field;
						} else if (field.getName().equals("identity")) {
							identityField = field;
						} else if (field.getName().equals("password")) {
							passwordField = field;
						} else if (field.getName().equals("phase2")) {
							phase2Field = field;
						} else if (field.getName().equals("private_key")) {
							privateKeyField = field;
						} else if (field.getName().equals("key_id")) {
							keyIdField = field;
						} else if (field.getName().equals("engine_id")) {
							engineIdField = field;
						} else if (field.getName().equals("engine")) {
							engineField = field;
						}
					}

					Method setValueMethod = null;
					if (!is_old_api) {
						// If several methods are named setValue, the last one found is kept.
						for (Method method : wifiEnterpriseFieldClass
								.getMethods()) {
							if (method.getName().trim()
									.equals("setValue")) {
								setValueMethod = method;
							}
						}
					}

					// On the direct-assignment path there is no null check, so a missing field
					// throws. The outer catch absorbs it, and every field after that point stays
					// unset.
					if (is_old_api) {
						eapField.set(conf, "PEAP");
					} else {
						if (eapField != null) {
							setValueMethod.invoke(eapField.get(conf), "PEAP");
						}

					}
					if (is_old_api) {
						phase2Field.set(conf, "");
					} else {
						if (phase2Field != null) {
							setValueMethod.invoke(phase2Field.get(conf), "");
						}
					}
					if (is_old_api) {
						anonymousIdField.set(conf, "");
					} else {
						if (anonymousIdField != null) {
							setValueMethod.invoke(anonymousIdField.get(conf), "");
						}
					}
					if (is_old_api) {
						caCertField.set(conf, "");
					} else {
						if (caCertField != null) {
							setValueMethod.invoke(caCertField.get(conf), "");
						}
					}
					if (is_old_api) {
						privateKeyField.set(conf, "");
					} else {
						if (privateKeyField != null) {
							setValueMethod.invoke(privateKeyField.get(conf), "");
						}
					}
					if (is_old_api) {
						identityField.set(conf, username);
					} else {
						if (identityField != null) {
							setValueMethod.invoke(identityField.get(conf), username);
						}
					}
					if (is_old_api) {
						passwordField.set(conf, password);
					} else {
						if (passwordField != null) {
							setValueMethod.invoke(passwordField.get(conf), password);
						}
					}

					// key_id, engine_id and engine are written only through setValue.
					if (!is_old_api) {
						if (keyIdField != null) {
							setValueMethod.invoke(keyIdField.get(conf), "");
						}
					}
					if (!is_old_api) {
						if (engineIdField != null) {
							setValueMethod.invoke(engineIdField.get(conf), "");
						}
					}
					if (!is_old_api) {
						if (engineField != null) {
							setValueMethod.invoke(engineField.get(conf), "");
						}
					}
					if (is_old_api) {
						clientCertField.set(conf, "");
					} else {
						if (clientCertField != null) {
							setValueMethod.invoke(clientCertField.get(conf), "");
						}
					}

					// This has its own try, so a missing adhocSSID or frequency field does not
					// undo the EAP fields already set.
					try {
						Field adhocSSIDField = WifiConfiguration.class
								.getField("adhocSSID");
						Field frequencyField = WifiConfiguration.class
								.getField("frequency");
						adhocSSIDField.setBoolean(conf, false);
						frequencyField.setInt(conf, 2462);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// A null result reaches addNetwork in connect unchanged.
		default:
			conf = null;
			break;
		}
		return conf;
	}

	@Override
	public boolean isNeedTimecard() {
		return false;
	}

	@Override
	public AccessPoint getAccessPoint() {
		return mAccessPoint;
	}

	/**
	 * Empty hook, called by onCheckListener when resConnectivity is non-zero.
	 */
	public void shouldTimeStop() {
	}

	/**
	 * Static reflection helpers; the connect method found is cached in mReflectConnectMethod for
	 * all instances.
	 */
	private static class Hack {

		private static Method mReflectConnectMethod = null;
		private static boolean mInited = false;

		/**
		 * Calls setAutoJoinStatus(int) with 0xA1; a missing method or any invocation error is
		 * ignored.
		 */
		public static void disableAutoJoinStatus(WifiConfiguration config) {
			if (AndroidUtil.isUpper50()) {
				try {
					Class<?> wificonfclz = Class.forName("android.net.wifi.WifiConfiguration");
					if (wificonfclz != null) {
						Method m = wificonfclz.getMethod("setAutoJoinStatus",
						        int.class);
						if (m != null) {
							m.setAccessible(true);
							m.invoke(config, 0xA1);
						}
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * On isUpper50 devices, a saved config keeps its id and only an unsaved one is added.
		 * Otherwise, an open network that is not dlghot gets priority 0 and is updated or added.
		 * Any other network gets the highest priority unless it is already saved with WPA_EAP,
		 * which keeps its id unchanged. For example, a saved WPA-PSK config with id 5 goes through
		 * updateNetwork with raised priority.
		 */
		public static int prepareNetwork(WifiManager wm,
				WifiConfiguration config, boolean dlghot) {
			int netId = config.networkId;
			if (AndroidUtil.isUpper50()) {
				if (netId < 0) {
					netId = wm.addNetwork(config);
				}
			} else {
				if (config.allowedKeyManagement.get(KeyMgmt.NONE) && !dlghot) {
					if (netId >= 0) {
						config.priority = 0;
						netId = updateNetwork(wm, config);
						NbLog.d(TAG, "prepareNetwork nopass updateNetwork:" + netId);
					} else {
						netId = wm.addNetwork(config);
						NbLog.d(TAG, "prepareNetwork nopass addNetwork:" + netId);
					}
				} else {
					if (netId < 0
							|| !config.allowedKeyManagement
									.get(KeyMgmt.WPA_EAP)) {
						config.priority = WifiUtils.genHighestPriority(wm);
						try {
							if (netId >= 0) {
								netId = updateNetwork(wm, config);
								NbLog.d(TAG, "prepareNetwork updateNetwork:" + netId);
							} else {
								netId = wm.addNetwork(config);
								NbLog.d(TAG, "prepareNetwork addNetwork:" + netId);
							}
						} catch (Throwable e) {
							// If add or update throws, the id from before the call is returned.
							NbLog.d(TAG, "prepareNetwork Throwable networkId = " + netId);
						}

						NbLog.d(TAG, "prepareNetwork exit 3 networkId = " + netId);
					}
				}
			}
			return netId;

		}

		/**
		 * Updates only when the id is found in the saved list and updateNetwork returns a
		 * non-negative id. In every other case it falls back to addNetwork, which may give a new
		 * id or -1.
		 */
		private static int updateNetwork(WifiManager wm, WifiConfiguration wifiConf) {
			int netId = wifiConf.networkId;
			if (netId >= 0) {
				try {
					boolean find = false;
					List<WifiConfiguration> wifiConfList = wm.getConfiguredNetworks();
					if (wifiConfList != null) {
						for (WifiConfiguration conf : wifiConfList) {
							if (conf.networkId == netId) {
								find = true;
								break;
							}
						}
						NbLog.d(TAG, "updateNetwork config find:" + find);
						if (find) {
							int updated = wm.updateNetwork(wifiConf);
							if (updated >= 0) {
								NbLog.d(TAG, "updateNetwork config updateNetwork:"
										+ find);
								return updated;
							}
						}
					}

				} catch (Throwable e) {
					NbLog.d(TAG, "updateNetwork config updateNetwork Throwable:"
							+ e);
				}
			}

			int netId2 = wm.addNetwork(wifiConf);
			NbLog.d(TAG, "updateNetwork config addNetwork:" + netId2);
			return netId2;
		}

		/**
		 * Picks a public method named connect that takes a WifiConfiguration parameter. The break
		 * leaves only the parameter loop, so a later matching overload replaces an earlier one.
		 */
		private static void initReflectMethod(WifiManager wifiManager) {
			final Method[] methods = wifiManager.getClass().getMethods();
			for (Method method : methods) {
				final String methodName = method.getName();
				Logger.d(TAG, "query method name = " + methodName);
				if (methodName.equals("connect")) {
					final Class<?>[] paramTypes = method.getParameterTypes();
					for (Class<?> paramType : paramTypes) {
						final String paramName = paramType.getName();
						Logger.d(TAG, "query param name = " + paramName);
						if ("android.net.wifi.WifiConfiguration".equals(paramName)) {
							mReflectConnectMethod = method;
							break;
						}
					}
				}
			}
		}

		/**
		 * Passes the config and null as the two arguments. The do/while(false) lets a successful
		 * call break out early. A null manager or config, no matching method, or an exception all
		 * give false.
		 */
		public static boolean connectByInvoke(final WifiManager wifiManager,
				final WifiConfiguration wifiConfig) {
			boolean handled = false;
			Logger.d(TAG, "enter onConnectInvoke "
					+ "---------------------------------------------------------------------");
			if (wifiConfig != null && wifiManager != null) {
				do {
					if (!mInited) {
						initReflectMethod(wifiManager);
					}
					if (mReflectConnectMethod != null) {
						try {
							Logger.d(TAG,
									"onConnectInvoke connect reflection method call Method_connect");
							mReflectConnectMethod.invoke(wifiManager,
									wifiConfig, null);
							handled = true;
							break;
						} catch (Exception e) {
							e.printStackTrace();
							Logger.d(TAG,
									"connect reflection method exception call onConnect");
						}
					}
				} while (false);
			}
			return handled;
		}

	}

	/**
	 * Runs when NBNetCheck finishes. The result is copied, so later changes to checkResult do not
	 * reach mCheckResult. onChecked always reports true, and is skipped once destory has cleared
	 * the callback.
	 */
	private final NBNetCheck.OnCheckListener onCheckListener = new NBNetCheck.OnCheckListener() {
		@Override
		public void onCheckConnectFinish(NBNetCheckResult checkResult) {
			if (checkResult.resConnectivity != 0) {
				shouldTimeStop();
			}
			mCheckResult = checkResult.copy();
			if (mConnectCallback != null)
				mConnectCallback.onChecked(NBAbstractConnectStrategy.this, true);
		}
	};

	/**
	 * Null before check() and after destory().
	 */
	public NBNetCheck getNbNetCheck() {
		return mNbNetCheck;
	}

	/**
	 * Left empty; subclasses override it to react to a system disconnect.
	 */
	@Override
	public void onSysDisconnect() {

	}
}
