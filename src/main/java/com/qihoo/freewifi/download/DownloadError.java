/*
 * Defines integer codes for download failures and maps each to a Chinese message for display. The
 * first digit groups the codes: 1 for local target and temporary files, 2 for network
 * connectivity, 3 for the SD card, 4 for the remote file size and 5 for size or hash verification;
 * -1 means no error.
 */
package com.qihoo.freewifi.download;

public class DownloadError {
    /**
     * 本地文件路径无效
     */
    public final static int TARGET_FILE_PATH_INVALID = 1001;
    
    /**
     * 本地文件创建失败
     */
    public final static int TARGET_FILE_NOT_EXIST = 1002;
    
    /**
     * 无法保存临时文件
     */
    public final static int TMP_FILE_WRITE_EXCEPTION = 1101;
    
    /**
     * 临时文件保存错误
     */
    public final static int TMP_FILE_NOT_EXIST = 1102;
    
    
    /**
     * 网络没有连接
     */
    public final static int NET_NOT_CONNECTED = 2001;
    
    /**
     * sd卡空间不足
     */
    public final static int SDCARD_NOT_ENOUGH = 3001;
    /**
     * sd卡未挂载
     */
    public final static int SDCARD_NOT_MOUNTED = 3101;
    
    /**
     * 网络文件大小已改变  
     */
    public final static int NET_FILE_SIZE_ERROR = 4001;
    
    
	/**
	 * 本地文件大小校验失败
	 */
	public final static int FILE_SIZE_CHECK_FAILED = 5001;
	
	
    /**
     * hash校验失败
     */
    public final static int FILE_HASH_CHECK_FAILED = 5002;
    
    /**
     * 没有错误发生
     */
    public final static int DEFAULT_NO_ERROR = -1;
	
    
    /**
     * 获得错误对应的描述
     */
    public static String getErrMsg(int err){
    	
    	// Starts as null, so any code without a case below, including unknown codes, returns null,
    	// and callers must handle a null message.
    	String result = null;
    	switch (err) {
    	    case DEFAULT_NO_ERROR:
    	    	result = "没有错误";
    	    	break;
			case TARGET_FILE_PATH_INVALID:
				result = "本地文件路径无效";
				break;
			case TARGET_FILE_NOT_EXIST:
				result = "本地文件创建失败";
				break;
			case TMP_FILE_WRITE_EXCEPTION:
				result = "无法保存临时文件";
				break;
			case TMP_FILE_NOT_EXIST:
				result = "临时文件保存错误";
				break;
			case NET_NOT_CONNECTED:
				result = "请检查网络";
				break;
			case NET_FILE_SIZE_ERROR:
				result = "网络文件大小已改变";
				break;
			case SDCARD_NOT_ENOUGH:
			    result = "存储卡空间不足";
			    break;
			case FILE_SIZE_CHECK_FAILED:
				result = "本地文件大小校验失败";
				break;
			case FILE_HASH_CHECK_FAILED:
				result = "本地文件hash校验失败";
				break;
		    default:
		    	break;
		}
	   return result;
	}
    
    
    
}
