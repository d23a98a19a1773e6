/*
 * Checks and locates plugin jar files. collectCertificates reads every signed entry of a jar,
 * requires all entries to carry the same certificate set, and turns that set into Android
 * Signature objects. The signature check accepts a jar only when exactly one signer is found and
 * the lowercase hex MD5 of its encoding equals a built-in constant. Other helpers read a manifest
 * attribute and build paths under the app's private Dual directory.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.content.pm.Signature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class DualUtil {
    
    private static final String TAG = "DualUtil";
    private static final boolean DEBUG = false;
    
    /**
     * Base dir
     */
    public static final String BASE_DIR = "Dual";
    
    /**
     * 服务Jar包文件名
     */
    public static final String DUAL_SERVER_FILE = "dmss_v2_server";
    
    /**
     * 后缀名定义
     */
    public static final String DEX = ".dex";
    public static final String JAR = ".jar";
    private static final String TIMESTAMP_EXT = ".timestamp";
    
    /**
     * Expected lowercase hex MD5 of the single signer's encoded certificate, compared in the
     * signature check below.
     */
    private static final String QIHOO_JAR_ADDIN_SIG = "f6190e1d3ab9ec17ef5cb8768f503f4e";
    
    /**
     * Returns null when the jar cannot be read, any entry is unsigned, entries differ in their
     * signers, or an exception occurs; a jar with no entries outside META-INF also yields null
     * because no certificate set is found. One 8 KB buffer is shared by all entry reads.
     */
    public static Signature[] collectCertificates(String jarPath) {
        Certificate[] entryCerts = null;  
        Signature[] mSignatures = null;
        JarFile mJarFile = null;
        byte[] readBuffer = new byte[8192];
        try {  
            mJarFile = new JarFile(jarPath);  
            Enumeration<JarEntry> entries = mJarFile.entries();  
            while (entries.hasMoreElements()) {  
                JarEntry entry = entries.nextElement();  
                if (entry.isDirectory()) {  
                    continue;  
                }  
                // META-INF holds the signature files themselves, which carry no certificates of
                // their own.
                if (entry.getName().startsWith("META-INF/")) {  
                    continue;  
                }  
                Certificate[] certs = loadCertificates(mJarFile, entry, readBuffer);  
                // One unsigned entry rejects the whole jar; the finally block still closes it.
                if(certs == null){
                    return null;
                }  
                  
                // Every certificate of the first entry must appear in this entry and the counts
                // must match, e.g. a first set [A, B] against an entry with [A] fails on the
                // length check.
                if (entryCerts != null) {  
                    boolean flag = true;  
                    for (Certificate c1 : entryCerts) {  
                        boolean find = false;  
                        for (Certificate c2 : certs) {  
                            if (c1 != null && c1.equals(c2)) {  
                                find = true;  
                                break;  
                            }  
                        }  
                        if (!find || entryCerts.length != certs.length) {  
                            flag = false;  
                            break;  
                        }  
                    }  
                    if(!flag){  
                        if(mJarFile != null)  
                        {  
                            try  
                            {  
                                mJarFile.close();  
                            }  
                            catch (Exception ex)  
                            {  
                                ex.printStackTrace();  
                            }  
                        }  
                        return null;  
                    }  
                } else {  
                    entryCerts = certs;  
                }  
            }  
            if (null != entryCerts && entryCerts.length > 0) {  
                mSignatures = new Signature[entryCerts.length];  
                for (int i = 0; i < mSignatures.length; i++) {  
                    // getEncoded yields the DER form of each certificate, which Signature wraps as
                    // raw bytes.
                    mSignatures[i] = new Signature(entryCerts[i].getEncoded());  
                }  
            }  

        } catch (CertificateEncodingException ex) {  
            return null;
             
        } catch (IOException ex) {  
            return null;
              
        } catch (RuntimeException ex) {  
            return null;
              
        } finally {    
            if(mJarFile != null){  
                try{  
                    mJarFile.close();  
                } catch(Exception e){  
                    e.printStackTrace();  
                }  
            }  
        }  
        return mSignatures;  
    }
    
    /**
     * Returns null when reading the entry fails, so the caller treats a read error like an
     * unsigned entry.
     */
    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je, byte[] readBuffer) {  
        InputStream is = null;
        try {  
            is = new BufferedInputStream(jarFile.getInputStream(je));  
            // Entry must be read fully before its certificates are available
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {  
            }  
            is.close();  
            return je != null ? je.getCertificates() : null;  
        }  
        catch (IOException ex) {  
            ex.printStackTrace();
        }
        catch (RuntimeException ex)
        {  
            ex.printStackTrace();
        }  
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;  
    }

    /**
     * Returns null if the MD5 algorithm is unavailable, and getMD5 then returns null as well.
     */
    public static byte[] MD5(final byte[] byteArr) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] array = null;
        if (md != null) {
            md.update(byteArr);
            array = md.digest();
        }

        return array;
    }

    public static String getMD5(final byte[] src) {
        String md5 = bytesToHexString(MD5(src));
        return md5;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; byte -89 (0xA7) gives (-89 >>
     * 4) & 0x0f = 10 -> 'a' and -89 & 0x0f = 7, so "a7". A null input gives null.
     */
    private static String bytesToHexString(final byte[] b) {
        String ret = null;
        final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
        if (b != null) {
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte element : b) {
                sb.append(HEX_DIGITS[(element >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[element & 0x0f]);
            }
            ret = sb.toString();
        }
        return ret;
    }
    
    
    /**
     * Both stream helpers resolve the name inside files/Dual of the app's private storage.
     */
    private static FileInputStream openDualFileInput(Context context, String file)
            throws FileNotFoundException {
        File tmp = new File(context.getFilesDir().getAbsolutePath() + File.separator +
                DualUtil.BASE_DIR + File.separator + file);
        return  new FileInputStream(tmp);
    }

    private static FileOutputStream openDualFileOutput(Context context, String file)
            throws IOException {
        File tmp = new File(context.getFilesDir().getAbsolutePath() + File.separator +
                DualUtil.BASE_DIR + File.separator + file);
        // createNewFile throws an IOException if the Dual directory does not exist yet, so the
        // caller must create it first.
        tmp.createNewFile();
        return new FileOutputStream(tmp);
    }
    
    /**
     * Returns null when the jar cannot be opened, has no manifest, or lacks the named main
     * attribute.
     */
    public static String getJarFileProperty(String jarPath, String name) {
        String result = null;
        JarFile mJarFile = null;
        try
        {
            mJarFile = new JarFile(jarPath);  
            Manifest mf = mJarFile.getManifest();  
            if (mf != null) {
                Attributes attr = mf.getMainAttributes();  
                result = attr.getValue(name);  
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(mJarFile != null){
                try
                {
                    mJarFile.close();
                } 
                catch (Throwable e)
                {
                    
                } 
            }
        }
        return result;
    }
    
    /**
     * 获取本地存储路径
     * 
     * @return String
     */
    public static String getLocalPath(Context context, String name) {
        // Builds the same files/Dual/name path as the stream helpers, without checking that the
        // file exists.
        return context.getFilesDir().getAbsolutePath() + File.separator
                + DualUtil.BASE_DIR + File.separator + name;
    }
    
    /**
     * 签名比较
     */
    public static boolean checkQihooSign(String path) {
        boolean result = false;
        String jarSignature = "";
        Signature[] signatures = DualUtil.collectCertificates(path);
        // Jars with several signers are rejected even if one of them matches.
        if (signatures != null && signatures.length == 1) {
            jarSignature = DualUtil.getMD5(signatures[0].toByteArray());
            if (jarSignature.equals(QIHOO_JAR_ADDIN_SIG)) {
                result = true;
            }
        }
        return result;
    }
    
    
}
