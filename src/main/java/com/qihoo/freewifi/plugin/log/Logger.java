/*
 * Prefixes each message with the process ID and the calling method and line. It sends the result
 * to Logcat when Constants.LOG_ENABLE is set, and always passes it to LogUtil, which decides
 * whether it reaches the trace file.
 */
package com.qihoo.freewifi.plugin.log;

import android.util.Log;

import com.qihoo.freewifi.plugin.Constants;

/**
 * log日志封装类：包含进程ID、调用方法名及行号
 */
public class Logger{
    public final static boolean ENABLE_WRITE_LOG = false;
    
    /**
     * LogToFile writes messages whose tag is a substring of this value straight to the file
     * instead of queueing them.
     */
    public final static String CRASHTAG = "crash_log";//为关键设备监测资源，闪退等一类的标记
    
    private static int mProcessID ;
    
    /**
     * Stack element 0 is createLog, 1 is the level method such as d, and 2 is its caller. The
     * result looks like " (1234) [onResume:57]text"; with too short a stack it shows unknown and
     * -1.
     */
    private static String createLog(String tag,String log){
        
        int line = -1;
        String methodName ="unknown";
        
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        
        if(sElements.length>2){//根据堆栈，定位到调用当前函数的函数
            
            methodName = sElements[2].getMethodName();
            line = sElements[2].getLineNumber();
        }
        
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(" (")
        .append(getProcessID())//添加进程ID
        .append(") ")
        .append('[')
        .append(methodName)//输出调用此函数的函数名
        .append(':')
        .append(line)//及调用此函数的函数的输出的行数
        .append(']')
        .append(log); //添加需要输出的信息
       
        
        return buffer.toString();
    }
    
    
    private static int getProcessID(){
        // The pid is read once and reused while it stays positive.
        if(mProcessID<=0){
            mProcessID = android.os.Process.myPid() ;
        }
        
        return mProcessID;
        
    }
    
    public static void e(String tag,String msg){
        
        String logmsg = createLog(tag,msg);
        
        //如果是debug模式输入日志
        if(Constants.LOG_ENABLE){
            Log.e(tag, logmsg);
        }       
        //将函数调用过程中的函数名与日志一并写入日志文件中
        LogUtil.log(tag, logmsg);
    }

    public static void d(String tag,String msg){
        
        String logmsg = createLog(tag,msg);
        
        //如果是debug模式输入日志
        if(Constants.LOG_ENABLE){
            Log.d(tag, logmsg);
        }
        //将函数调用过程中的函数名与日志一并写入日志文件中
        LogUtil.log(tag, logmsg);
    }
    
    public static void w(String tag,String msg){

        String logmsg = createLog(tag,msg);

        //如果是debug模式输入日志
        if(Constants.LOG_ENABLE){
            Log.w(tag, logmsg);
        }       
        //将函数调用过程中的函数名与日志一并写入日志文件中
        LogUtil.log(tag, logmsg);
    }
    
    public static void v(String tag,String msg){

        String logmsg = createLog(tag,msg);

        //如果是debug模式输入日志
        if(Constants.LOG_ENABLE){
            Log.v(tag, logmsg);
        }
        //将函数调用过程中的函数名与日志一并写入日志文件中
        LogUtil.log(tag, logmsg);
    }
    
    public static void i(String tag,String msg){

        String logmsg = createLog(tag,msg);

        //如果是debug模式输入日志
        if(Constants.LOG_ENABLE){
            Log.i(tag, logmsg);
        }       
        //将函数调用过程中的函数名与日志一并写入日志文件中
        LogUtil.log(tag, logmsg);
    }

}
