/*
 * Parcelable failure record for a connection attempt, holding a section, a detailed error code, a
 * secondary error code and a message. getErrmsg turns the detail code into user-facing text. The
 * ERR_ constants are per-step timeouts and connect errors, the 3000-range constants are AP
 * authentication errors, and the RS_CODE constants name the confirm, connect, login and logout
 * steps.
 */
package com.qihoo.freewifi.plugin.nb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class NBFailReason  implements Parcelable {
	public static final int ERR_NO_TIME_CARD = 1001;
	public static final int ERR_TIMEOUT_WAIT_DISCONNECT_LAST 	= 10;
	public static final int ERR_TIMEOUT_WAIT_SERVER_CONFIRM  	= 11;
	public static final int ERR_TIMEOUT_WAIT_CONNECTING		 	= 12;
	public static final int ERR_TIMEOUT_WAIT_LOGINING		 	= 13;
	public static final int ERR_TIMEOUT_WAIT_CHECKING		 	= 14;
	public static final int ERR_AUTHENTICATING					= 15;
	public static final int ERR_TIMEOUT_LOW_SIGNAL 				= 16;
	public static final int ERR_ADD_NETWORK_ERROR				= 17;
	public static final int ERR_TIMEOUT_WAIT_HANGS_GROUP		= 21;
	
	// ap认证错误码
	public static final int AP_AUTHENTICATE_SYSTEM_PROBLEM = 3006;
	
	// 认证卡出现问题 一般是没时间了
	public static final int AUTHENTICATE_CARD_HAS_PROBLEM = 3005;
	
	// AP 未知错误
	public static final int AP_UNKOWN_FAIL = 3009;

	public static final int RS_CODE_CONFIRM = 1;
	public static final int RS_CODE_CONNECTWIFI = 2;
	public static final int RS_CODE_LOGIN = 3;
	public static final int RS_CODE_LOGOUT = 4;

	public int section;
    public int errnoDetail;
    public int errnoSec;
    public String errmsg;
          
	public int getSection() {
		return section;
	}
	public void setSection(int section) {
		this.section = section;
	}
	public int getErrnoDetail() {
		return errnoDetail;
	}
	public void setErrnoDetail(int errnoDetail) {
		this.errnoDetail = errnoDetail;
	}
	public int getErrnoSec() {
		return errnoSec;
	}
	public void setErrnoSec(int errnoSec) {
		this.errnoSec = errnoSec;
	}
	public String getErrmsg() {
		String err = "";
		// Known codes map to fixed user messages, and some of these append errmsg when it is not
		// empty. Unknown codes return errmsg, or "" when it is empty.
		switch(errnoDetail){
		// 错误码，获取认证卡时触发
		case ERR_TIMEOUT_WAIT_SERVER_CONFIRM:
			err = "获取时长超时，请检查您的网络" + (TextUtils.isEmpty(errmsg) ? "" : errmsg);
			break;
		case ERR_TIMEOUT_WAIT_CONNECTING:
			err = "连接超时，请重试一下~";
			break;
		case ERR_TIMEOUT_WAIT_LOGINING:
			err = "认证超时，请稍后再试";
			break;
		//错误码，认证失败时触发
		case AP_AUTHENTICATE_SYSTEM_PROBLEM:
		case AP_UNKOWN_FAIL:
			err = "热点不稳定，请稍后再试" + (TextUtils.isEmpty(errmsg) ? "" : errmsg);
			break;
		//错误码，认证卡有问题，连接成功，但是不够用了
		case AUTHENTICATE_CARD_HAS_PROBLEM:
			err = "登录失败，请稍后再试" + (TextUtils.isEmpty(errmsg) ? "" : errmsg);
			break;
		case ERR_AUTHENTICATING:
			err = "很抱歉，主人已更改密码~";
			break;
		case ERR_ADD_NETWORK_ERROR:
			err = "连接WiFi失败";
			break;
		case ERR_TIMEOUT_LOW_SIGNAL:
			err = "信号太弱，连接失败，移动几步试试~";
			break;
		default:
			err = TextUtils.isEmpty(errmsg)?"":errmsg;
		}

		return err;
	}
	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the section, then errnoDetail, then errmsg, and readFromParcel must read them in
		// that same order. errnoSec is not written, so a copy built by createFromParcel has
		// errnoSec 0.
		dest.writeInt(section);
		dest.writeInt(errnoDetail);
		dest.writeString(errmsg);
	}
	
	/**
	 * One instance shared by every caller, built by the no-argument constructor, so both codes are
	 * -1 and errmsg is null. getErrmsg on it takes the default branch and returns "".
	 */
	public static NBFailReason NO_ERR = new com.qihoo.freewifi.plugin.nb.NBFailReason();
	public static Parcelable.Creator<NBFailReason> CREATOR = new Parcelable.Creator<NBFailReason>() {
        public NBFailReason createFromParcel(Parcel source) {
            return new NBFailReason(source); 
        }
        public NBFailReason[] newArray(int size) {
            return new NBFailReason[size];
        }
    };
	
	public NBFailReason(){
		// -1 means no code has been set, and it matches no case in getErrmsg.
		errnoDetail = -1;
		errnoSec = -1;
	}
    
    public NBFailReason(Parcel source){
    	this.readFromParcel(source);
    }
	
	/**
	 * Reads in the same order as writeToParcel; errnoSec is left at its field default.
	 */
	public void readFromParcel(Parcel source){
		this.section = source.readInt();
		this.errnoDetail = source.readInt();
		this.errmsg = source.readString();
	}
}
