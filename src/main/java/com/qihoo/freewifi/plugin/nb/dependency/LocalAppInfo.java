package com.qihoo.freewifi.plugin.nb.dependency;

public class LocalAppInfo {
	public enum ENUM_APP_TYPE {ENUM_APPTYPE_SOFT, ENUM_APPTYPE_GAME};
	
	public String mStrPackname;
	public String mAppName = ""; //the app name
	public ENUM_APP_TYPE mType; //the app type
	public int flag = 0;
}
