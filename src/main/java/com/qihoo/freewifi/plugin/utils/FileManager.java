/*
 * Picks a writable storage root once per process and keeps it in a lazily created singleton. The
 * constructor uses mounted primary external storage when present; otherwise it probes the roots
 * listed by SDCardUtil, or, when that list is empty, the volume paths from hidden StorageManager
 * methods, taking the first where a probe file can be created and deleted. If none qualifies it
 * falls back to the app's external files directory and then its cache directory. The chosen root
 * is kept with a trailing separator and also as the base of a fixed subfolder path.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class FileManager
{
    public static final String TAG = TagUtils.Core.getFileManager();

    private static FileManager instance = null;

    /**
     * Synchronized so concurrent first calls build one instance; only the first caller's context
     * is used.
     */
    public static synchronized FileManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FileManager(context);
        }
        return instance;
    }

    /**
     * Chosen root with one trailing separator removed, followed by a fixed subfolder name.
     */
    private String mFolder;
    /**
     * Chosen root ending in a separator, or null if the constructor failed before setting it.
     */
    private String mAvailableSdCardRoot;

    private FileManager(Context context)
    {
        try
        {
            String sdcard = null;
            // Primary external storage is taken without a write probe.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            if (sdcard == null)
            {
                ArrayList<SDCardUtil.SDCardStat> stats = SDCardUtil.getSDCardStats(context);
                try
                {
                    // The StorageManager route is tried only when the list is empty, not when
                    // every listed root fails its probe.
                    if (stats.size() > 0)
                    {
                        for (int i = 0; i < stats.size(); i++)
                        {
                            String testPath = "";
                            // Avoids a doubled separator: "/mnt/ext/" and "/mnt/ext" both give
                            // "/mnt/ext/" plus the probe name.
                            if (stats.get(i).rootPath.endsWith(File.separator))
                            {
                                testPath = stats.get(i).rootPath + "测试成功.txt";
                            }
                            else
                            {
                                testPath = stats.get(i).rootPath + File.separator + "测试成功.txt";
                            }
                            // Use the first root where a test file can be created
                            File testFile = new File(testPath);
                            // A leftover probe is removed first, so finding the file after
                            // createNewFile shows that this write succeeded.
                            if (testFile.exists())
                            {
                                testFile.delete();
                            }
                            try
                            {
                                testFile.createNewFile();
                                if (testFile.exists())
                                {
                                    testFile.delete();
                                    sdcard = stats.get(i).rootPath;
                                    break;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                    else
                    {
                        StorageManager sm = (StorageManager) context.getSystemService(context.STORAGE_SERVICE);
                        // getVolumePaths and getVolumeState are hidden methods reached by
                        // reflection; if either is missing, the outer catch leaves sdcard null and
                        // the fallbacks below apply.
                        String[] mountPoints = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
                        for (int i = 0; i < mountPoints.length; i++)
                        {
                            String state = (String) sm.getClass().getMethod("getVolumeState", String.class)
                                    .invoke(sm, mountPoints[i]);
                            if (state.equals(Environment.MEDIA_MOUNTED))
                            {
                                String testPath = "";
                                if (mountPoints[i].endsWith(File.separator))
                                {
                                    testPath = mountPoints[i] + "测试成功.txt";
                                }
                                else
                                {
                                    testPath = mountPoints[i] + File.separator + "测试成功.txt";
                                }
                                File testFile = new File(testPath);
                                if (testFile.exists())
                                {
                                    testFile.delete();
                                }
                                try
                                {
                                    testFile.createNewFile();
                                    if (testFile.exists())
                                    {
                                        testFile.delete();
                                        sdcard = mountPoints[i];
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if (sdcard == null)
            {
                // getExternalFilesDir returns null when external storage is unavailable, so the
                // internal cache directory is the last resort.
                if (context.getExternalFilesDir(null) != null)
                {
                    sdcard = context.getExternalFilesDir(null).getAbsolutePath();
                }
                else
                {
                    sdcard = context.getCacheDir().getAbsolutePath();
                }
            }

            String folder;
            if (sdcard == null)
            {
                folder = "";
            }
            else
            {
                folder = sdcard;
                // E.g. "/storage/sd/" becomes "/storage/sd" before the subfolder, which starts
                // with "/", is appended.
                if (folder.endsWith(File.separator))
                {
                    folder = folder.substring(0, folder.length() - 1);
                }
            }

            mFolder = folder + "/360freewifi/";

            if (sdcard == null)
            {
                sdcard = "";
            }
            else
            {
                // E.g. "/storage/emulated/0" becomes "/storage/emulated/0/".
                if (!sdcard.endsWith(File.separator))
                {
                    sdcard += File.separator;
                }
            }
            mAvailableSdCardRoot = sdcard;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    public String getAvailableSDCardRoot()
    {
        // Adds the separator again as a guard, so callers can append file names directly; an empty
        // result means no root was chosen.
        if (!TextUtils.isEmpty(mAvailableSdCardRoot))
        {
            if (mAvailableSdCardRoot.endsWith(File.separator))
            {
                return mAvailableSdCardRoot;
            }
            else
            {
                return mAvailableSdCardRoot + File.separator;
            }
        }
        else
        {
            return "";
        }

    }

}
