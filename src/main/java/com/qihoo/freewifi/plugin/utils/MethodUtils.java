/*
 * Supplies string and integer constants rebuilt at run time from char arrays, plus a per-character
 * shift keyed to the app's version code. Each nested group class holds a lazily built prefix in a
 * private static field. Each public accessor in a group joins that prefix with its own suffix
 * through MethodUtils.toString and caches the result in a field of its own. Most text passes
 * through decrypt(char[]), which copies characters one by one. The two salt getters call the
 * String constructor directly instead. Only encrypt(Context, char[]) needs a Context; every other
 * member is static and needs no setup call first.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.text.TextUtils;

public class MethodUtils {
	/**
	 * Builds the text with toString and parses it as a signed decimal; Integer.valueOf returns a
	 * boxed value that is unboxed on return. For example {'4','2'} becomes "42" and then 42. Text
	 * that is not a valid int throws NumberFormatException, and a null array throws
	 * NullPointerException from the loop in decrypt.
	 */
	public static int toInt(char[] data) {
		return Integer.valueOf(toString(data));
	}

	public static String toString(char[] data) {
		return decrypt(data);
	}

	/**
	 * The char is widened to int before the addition, so the sum may pass the char range without
	 * wrapping; 'A' (65) with offset 3 gives 68.
	 */
	public static int encrypt(char c, int offset) {
		return c + offset;
	}

	/**
	 * The offset is read once from AndroidUtil.getVersionCode, before data is touched, and every
	 * element is shifted by it. The output has the same length and order as the input, so version
	 * code 10 turns {'a','b'} into {107, 108}.
	 */
	public static int[] encrypt(Context context, char[] data) {
		int offset = AndroidUtil.getVersionCode(context);
		int length = data.length;
		int[] ret = new int[length];
		for (int i = 0; i < length; i++) {
			ret[i] = encrypt(data[i], offset);
		}
		return ret;
	}

	// The offset is ignored; the character is returned unchanged.
	public static char decrypt(char c, int offset) {
		return c;
	}

	/**
	 * Each char goes through decrypt(c, 0), so the result has exactly data.length characters in
	 * the same order as the array.
	 */
	public static String decrypt(char[] data) {
		StringBuilder sb = new StringBuilder();
		for (char c : data) {
			sb.append(decrypt(c, 0));
		}
		return sb.toString();
	}

	/**
	 * Cache for getStatisticsSalt1 only; it is a separate field from Business.sSalt1 despite the
	 * shared name.
	 */
	private static String sSalt1 = "";
	/**
	 * Business.getSalt1 is private, but Java lets an enclosing class call private members of its
	 * nested classes. This delegation is the only path into that salt from outside Business.
	 */
	public static String getBusinessSalt1() {
		return Business.getSalt1();
	}

	public static String getStatisticsSalt1() {
		// This cache is checked with isEmpty rather than a null test, so it is rebuilt before
		// first use and again on every call while it holds no characters.
		if (TextUtils.isEmpty(sSalt1)) {
			// Built with the String constructor directly, so it skips toString and decrypt.
			sSalt1 = new String(new char[] {});
		}
		return sSalt1;
	}

	/**
	 * Both public accessors here call router() first, so either one also fills sRouter, and the
	 * prefix is computed once for the group.
	 */
	public static class Router {
		private static String sRouter;
		private static String router() {
			// Null means not yet built. The field is not volatile and the method is not
			// synchronized, so concurrent first calls may each build the string and either
			// assignment may stay; both hold equal text.
			if (sRouter == null) {
				sRouter = MethodUtils.toString(new char[] {});
			}
			return sRouter;
		}

		private static String sRoutersetUploadInfo;
		public static String uploadInfo() {
			if (sRoutersetUploadInfo == null) {
				// The order is prefix first, then this accessor's suffix. The prefix comes through
				// router(), so it is cached on its own and shared with setBatchInfo.
				sRoutersetUploadInfo = router() + MethodUtils.toString(new char[] {});
			}
			return sRoutersetUploadInfo;
		}

		private static String sRoutersetBatchInfo;
		public static String setBatchInfo() {
			if (sRoutersetBatchInfo == null) {
				// The same pattern as uploadInfo, with a different suffix and a separate cache
				// field.
				sRoutersetBatchInfo = router() + MethodUtils.toString(new char[] {});
			}
			return sRoutersetBatchInfo;
		}
	}

	/**
	 * business() is public here, unlike every other group's prefix method, so callers can read the
	 * bare prefix as well as the joined strings.
	 */
	public static class Business {
		private static String sBusiness;
		public static String business() {
			if (sBusiness == null) {
				sBusiness = MethodUtils.toString(new char[] {});
			}
			return sBusiness;
		}

		private static String sSalt1;
		/**
		 * getSalt1 uses a null check, unlike getStatisticsSalt1 in the outer class. It is built
		 * with the String constructor and never includes the business() prefix.
		 */
		private static String getSalt1() {
			if (sSalt1 == null) {
				sSalt1 = new String(new char[] {});
			}
			return sSalt1;
		}
		private static String sBusinessGetMatch;
		public static String getMatch() {
			if (sBusinessGetMatch == null) {
				// getMatch, getConf, getMobile and portal each cache their own join of business()
				// and a suffix. Calling any of them also fills sBusiness.
				sBusinessGetMatch = business() + MethodUtils.toString(new char[] {});
			}
			return sBusinessGetMatch;
		}

		private static String sBusinessGetConf;
		public static String getConf() {
			if (sBusinessGetConf == null) {
				sBusinessGetConf = business() + MethodUtils.toString(new char[] {});
			}
			return sBusinessGetConf;
		}

		private static String sBusinessGetMobile;
		public static String getMobile() {
			if (sBusinessGetMobile == null) {
				sBusinessGetMobile = business() + MethodUtils.toString(new char[] {});
			}
			return sBusinessGetMobile;
		}

		private static String sBusinessPortal;
		public static String portal() {
			if (sBusinessPortal == null) {
				sBusinessPortal = business() + MethodUtils.toString(new char[] {});
			}
			return sBusinessPortal;
		}
	}

	/**
	 * Notice.getConf shares a name with Business.getConf but reads separate fields and a different
	 * prefix, so the two are never interchangeable.
	 */
	public static class Notice {
		private static String sNotice;
		private static String notice() {
			if (sNotice == null) {
				sNotice = MethodUtils.toString(new char[] {});
			}
			return sNotice;
		}

		private static String sNoticeGetConf;
		public static String getConf() {
			if (sNoticeGetConf == null) {
				sNoticeGetConf = notice() + MethodUtils.toString(new char[] {});
			}
			return sNoticeGetConf;
		}
	}

	/**
	 * Speed's three accessors share the speed() prefix. Wifi.speed() is a separate method with its
	 * own field and the Wifi prefix.
	 */
	public static class Speed {
		private static String sSpeed;
		private static String speed() {
			if (sSpeed == null) {
				sSpeed = MethodUtils.toString(new char[] {});
			}
			return sSpeed;
		}

		private static String sSpeedGetFindList;
		public static String getFindList() {
			if (sSpeedGetFindList == null) {
				sSpeedGetFindList = speed() + MethodUtils.toString(new char[] {});
			}
			return sSpeedGetFindList;
		}

		private static String sSpeedSetResult;
		public static String setResult() {
			if (sSpeedSetResult == null) {
				sSpeedSetResult = speed() + MethodUtils.toString(new char[] {});
			}
			return sSpeedSetResult;
		}

		private static String sSpeedGetConfig;
		public static String getConfig() {
			if (sSpeedGetConfig == null) {
				sSpeedGetConfig = speed() + MethodUtils.toString(new char[] {});
			}
			return sSpeedGetConfig;
		}
	}

	/**
	 * Conf has a single accessor. The private conf() prefix is built on the first getFrd call.
	 */
	public static class Conf {
		private static String sConf;
		private static String conf() {
			if (sConf == null) {
				sConf = MethodUtils.toString(new char[] {});
			}
			return sConf;
		}

		private static String sConfGetFrd;
		public static String getFrd() {
			if (sConfGetFrd == null) {
				sConfGetFrd = conf() + MethodUtils.toString(new char[] {});
			}
			return sConfGetFrd;
		}
	}

	/**
	 * trace, sendRequest and jumpByUrl all start with the tool() prefix and cache their results
	 * independently.
	 */
	public static class Tool {
		private static String sTool;
		private static String tool() {
			if (sTool == null) {
				sTool = MethodUtils.toString(new char[] {});
			}
			return sTool;
		}

		private static String sToolTrace;
		public static String trace() {
			if (sToolTrace == null) {
				sToolTrace = tool() + MethodUtils.toString(new char[] {});
			}
			return sToolTrace;
		}

		private static String sToolSendRequest;
		public static String sendRequest() {
			if (sToolSendRequest == null) {
				sToolSendRequest = tool() + MethodUtils.toString(new char[] {});
			}
			return sToolSendRequest;
		}

		private static String sToolJumpByUrl;
		public static String jumpByUrl() {
			if (sToolJumpByUrl == null) {
				sToolJumpByUrl = tool() + MethodUtils.toString(new char[] {});
			}
			return sToolJumpByUrl;
		}
	}

	/**
	 * Score.addByWifiInfo and Find.addScore below use different prefixes and fields; neither reads
	 * the other's cache.
	 */
	public static class Score {
		private static String sScore;
		private static String score() {
			if (sScore == null) {
				sScore = MethodUtils.toString(new char[] {});
			}
			return sScore;
		}

		private static String sScoreAddByWifiInfo;
		public static String addByWifiInfo() {
			if (sScoreAddByWifiInfo == null) {
				sScoreAddByWifiInfo = score() + MethodUtils.toString(new char[] {});
			}
			return sScoreAddByWifiInfo;
		}
	}

	/**
	 * Find follows the same prefix-plus-suffix pattern with one accessor.
	 */
	public static class Find {
		private static String sFind;
		private static String find() {
			if (sFind == null) {
				sFind = MethodUtils.toString(new char[] {});
			}
			return sFind;
		}

		private static String sFindAddScore;
		public static String addScore() {
			if (sFindAddScore == null) {
				sFindAddScore = find() + MethodUtils.toString(new char[] {});
			}
			return sFindAddScore;
		}
	}

	/**
	 * Internet.getInfo is distinct from Hold.getInfo, User.getInfo and Wifi.info. Each group keeps
	 * its own prefix and cache.
	 */
	public static class Internet {
		private static String sInternet;
		private static String internet() {
			if (sInternet == null) {
				sInternet = MethodUtils.toString(new char[] {});
			}
			return sInternet;
		}

		private static String sInternetGetInfo;
		public static String getInfo() {
			if (sInternetGetInfo == null) {
				sInternetGetInfo = internet() + MethodUtils.toString(new char[] {});
			}
			return sInternetGetInfo;
		}
	}

	/**
	 * Four accessors share the dd() prefix. hqView and hqHit are built exactly like view and
	 * trigger, each with its own suffix.
	 */
	public static class Dd {
		private static String sDd;
		private static String dd() {
			if (sDd == null) {
				sDd = MethodUtils.toString(new char[] {});
			}
			return sDd;
		}

		private static String sDdView;
		public static String view() {
			if (sDdView == null) {
				sDdView = dd() + MethodUtils.toString(new char[] {});
			}
			return sDdView;
		}

		private static String sDdTrigger;
		public static String trigger() {
			if (sDdTrigger == null) {
				sDdTrigger = dd() + MethodUtils.toString(new char[] {});
			}
			return sDdTrigger;
		}

		private static String sDdHqView;
		public static String hqView() {
			if (sDdHqView == null) {
				sDdHqView = dd() + MethodUtils.toString(new char[] {});
			}
			return sDdHqView;
		}

		private static String sDdHqHit;
		public static String hqHit() {
			if (sDdHqHit == null) {
				sDdHqHit = dd() + MethodUtils.toString(new char[] {});
			}
			return sDdHqHit;
		}
	}

	/**
	 * main() here is a static String method with no parameters, so the JVM does not treat it as a
	 * program entry point.
	 */
	public static class Lobby {
		private static String sLobby;
		private static String lobby() {
			if (sLobby == null) {
				sLobby = MethodUtils.toString(new char[] {});
			}
			return sLobby;
		}

		private static String sLobbyMain;
		public static String main() {
			if (sLobbyMain == null) {
				sLobbyMain = lobby() + MethodUtils.toString(new char[] {});
			}
			return sLobbyMain;
		}

		private static String sLobbyInfo;
		public static String info() {
			if (sLobbyInfo == null) {
				sLobbyInfo = lobby() + MethodUtils.toString(new char[] {});
			}
			return sLobbyInfo;
		}
	}

	/**
	 * Message has one accessor, getNewList, built on the message() prefix.
	 */
	public static class Message {
		private static String sMessage;
		private static String message() {
			if (sMessage == null) {
				sMessage = MethodUtils.toString(new char[] {});
			}
			return sMessage;
		}

		private static String sMessageGetNewList;
		public static String getNewList() {
			if (sMessageGetNewList == null) {
				sMessageGetNewList = message() + MethodUtils.toString(new char[] {});
			}
			return sMessageGetNewList;
		}
	}

	/**
	 * lists() caches in sHoldList. cancel() and getInfo() follow the same prefix-plus-suffix
	 * pattern with their own fields.
	 */
	public static class Hold {
		private static String sHold;
		private static String hold() {
			if (sHold == null) {
				sHold = MethodUtils.toString(new char[] {});
			}
			return sHold;
		}

		private static String sHoldList;
		public static String lists() {
			if (sHoldList == null) {
				sHoldList = hold() + MethodUtils.toString(new char[] {});
			}
			return sHoldList;
		}

		private static String sHoldCancel;
		public static String cancel() {
			if (sHoldCancel == null) {
				sHoldCancel = hold() + MethodUtils.toString(new char[] {});
			}
			return sHoldCancel;
		}

		private static String sHoldGetInfo;
		public static String getInfo() {
			if (sHoldGetInfo == null) {
				sHoldGetInfo = hold() + MethodUtils.toString(new char[] {});
			}
			return sHoldGetInfo;
		}
	}

	/**
	 * complete and check share the task() prefix; calling either fills sTask.
	 */
	public static class Task {
		private static String sTask;
		private static String task() {
			if (sTask == null) {
				sTask = MethodUtils.toString(new char[] {});
			}
			return sTask;
		}

		private static String sTaskComplete;
		public static String complete() {
			if (sTaskComplete == null) {
				sTaskComplete = task() + MethodUtils.toString(new char[] {});
			}
			return sTaskComplete;
		}

		private static String sTaskCheck;
		public static String check() {
			if (sTaskCheck == null) {
				sTaskCheck = task() + MethodUtils.toString(new char[] {});
			}
			return sTaskCheck;
		}
	}

	/**
	 * All eleven public accessors in User start with user(), so the first call to any of them also
	 * builds and caches the shared prefix.
	 */
	public static class User {
		private static String sUser;
		private static String user() {
			if (sUser == null) {
				sUser = MethodUtils.toString(new char[] {});
			}
			return sUser;
		}

		private static String sUserActive;
		public static String active() {
			if (sUserActive == null) {
				// Once set, a cached value is returned as is on every later call; there is no
				// reset method, so it lasts for the life of the class.
				sUserActive = user() + MethodUtils.toString(new char[] {});
			}
			return sUserActive;
		}

		private static String sUserGetInfo;
		public static String getInfo() {
			if (sUserGetInfo == null) {
				sUserGetInfo = user() + MethodUtils.toString(new char[] {});
			}
			return sUserGetInfo;
		}

		private static String sUserPersonalCenter;
		public static String personalCenter() {
			if (sUserPersonalCenter == null) {
				sUserPersonalCenter = user() + MethodUtils.toString(new char[] {});
			}
			return sUserPersonalCenter;
		}

		private static String sUserReduceScore;
		public static String reduceScore() {
			if (sUserReduceScore == null) {
				sUserReduceScore = user() + MethodUtils.toString(new char[] {});
			}
			return sUserReduceScore;
		}

		private static String sUserSetinfo;
		public static String setinfo() {
			if (sUserSetinfo == null) {
				sUserSetinfo = user() + MethodUtils.toString(new char[] {});
			}
			return sUserSetinfo;
		}

		private static String sUserSignin;
		public static String signin() {
			if (sUserSignin == null) {
				sUserSignin = user() + MethodUtils.toString(new char[] {});
			}
			return sUserSignin;
		}

		private static String sUserUseTime;
		public static String useTime() {
			if (sUserUseTime == null) {
				sUserUseTime = user() + MethodUtils.toString(new char[] {});
			}
			return sUserUseTime;
		}

		private static String sUserInvite;
		public static String invite() {
			if (sUserInvite == null) {
				sUserInvite = user() + MethodUtils.toString(new char[] {});
			}
			return sUserInvite;
		}

		private static String sUserGetIviteQRcode;
		/**
		 * The field and method keep the spelling getIviteQRcode, so callers must use that exact
		 * name.
		 */
		public static String getIviteQRcode() {
			if (sUserGetIviteQRcode == null) {
				sUserGetIviteQRcode = user() + MethodUtils.toString(new char[] {});
			}
			return sUserGetIviteQRcode;
		}

		private static String sUserGetConfig;
		public static String getConfig() {
			if (sUserGetConfig == null) {
				sUserGetConfig = user() + MethodUtils.toString(new char[] {});
			}
			return sUserGetConfig;
		}

		private static String sUserGetUrl;
		public static String getUrl() {
			if (sUserGetUrl == null) {
				sUserGetUrl = user() + MethodUtils.toString(new char[] {});
			}
			return sUserGetUrl;
		}
	}

	/**
	 * All fifteen public accessors in Wifi start with the wifi() prefix and cache their joined
	 * result in a field of their own.
	 */
	public static class Wifi {
		private static String sWifi;
		private static String wifi() {
			if (sWifi == null) {
				sWifi = MethodUtils.toString(new char[] {});
			}
			return sWifi;
		}

		private static String sWifiPassword;
		/**
		 * password, scan, feedback and the accessors below differ only in the suffix appended
		 * after wifi().
		 */
		public static String password() {
			if (sWifiPassword == null) {
				sWifiPassword = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiPassword;
		}

		private static String sWifiScan;
		public static String scan() {
			if (sWifiScan == null) {
				sWifiScan = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiScan;
		}

		private static String sWifiFeedback;
		public static String feedback() {
			if (sWifiFeedback == null) {
				sWifiFeedback = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiFeedback;
		}

		private static String sWifiGetHP;
		public static String getHP() {
			if (sWifiGetHP == null) {
				sWifiGetHP = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiGetHP;
		}

		private static String sWifiGetNearbyList;
		public static String getNearbyList() {
			if (sWifiGetNearbyList == null) {
				sWifiGetNearbyList = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiGetNearbyList;
		}

		private static String sWifiInfo;
		public static String info() {
			if (sWifiInfo == null) {
				sWifiInfo = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiInfo;
		}

		private static String sWifiShare;
		public static String share() {
			if (sWifiShare == null) {
				sWifiShare = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiShare;
		}

		private static String sWifiDoit;
		public static String doit() {
			if (sWifiDoit == null) {
				sWifiDoit = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiDoit;
		}

		private static String sWifiSpeed;
		public static String speed() {
			if (sWifiSpeed == null) {
				sWifiSpeed = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiSpeed;
		}

		private static String sWifiCancelShare;
		public static String cancelShare() {
			if (sWifiCancelShare == null) {
				sWifiCancelShare = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiCancelShare;
		}

		private static String sWifiReport;
		public static String report() {
			if (sWifiReport == null) {
				sWifiReport = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiReport;
		}

		private static String sWifiSetShopTmpPwd;
		public static String setShopTmpPwd() {
			if (sWifiSetShopTmpPwd == null) {
				sWifiSetShopTmpPwd = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiSetShopTmpPwd;
		}

		private static String sUploadDns;
		/**
		 * checkDns caches in sUploadDns, a field name that does not follow the method name.
		 * checkDnsEx uses the separate field sCheckDnsEx.
		 */
		public static String checkDns() {
			if (sUploadDns == null) {
				sUploadDns = wifi() + MethodUtils.toString(new char[] {});
			}
			return sUploadDns;
		}

		private static String sCheckDnsEx;
		public static String checkDnsEx() {
			if (sCheckDnsEx == null) {
				sCheckDnsEx = wifi() + MethodUtils.toString(new char[] {});
			}
			return sCheckDnsEx;
		}

		private static String sWifiArpSpoof;
		/**
		 * setArp caches in sWifiArpSpoof. As with checkDns, the field name differs from the
		 * accessor name, so look fields up by method rather than by name.
		 */
		public static String setArp() {
			if (sWifiArpSpoof == null) {
				sWifiArpSpoof = wifi() + MethodUtils.toString(new char[] {});
			}
			return sWifiArpSpoof;
		}
	}
}
