/*
 * Extracts zip archives, either one named entry to a file or every entry into a directory, and
 * packs a file or directory tree into a new zip. Single-entry extraction reads through FastUnzip.
 * Full extraction goes through traverseZipFile, which opens a java.util.zip.ZipFile and hands each
 * entry to a ZipTraversalCallback until one returns true. ExtractAllFilesCallback writes each
 * entry and records failures in its succeeded flag, which traverseZipFile also clears when the
 * archive cannot be opened or closed. All three paths copy bytes with
 * FileUtilNativeLoader.copyStream and log errors instead of throwing them.
 */
package com.qihoo.freewifi.plugin.utils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.unzip.FastUnzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class ZipUtil {
    private static final String TAG = "ZipUtil";

    /**
     * 从zip中解缩出指定的文件
     * 
     * @param zipFile
     *            the source zip file
     * @param entryName
     *            the file name in the zip file
     * @param toFile
     *            the local file to save the entry data
     * @return true if the entry extracted
     */
    public static boolean extract(String zipFile, String entryName, File toFile) {
        FastUnzip zf = null;
        InputStream entryIS = null;
        OutputStream targetOS = null;
        // Becomes true only after the first entry whose name equals entryName is fully copied; the
        // break stops at that match, and a missing entry or any exception leaves it false.
        boolean ret = false;
        try {
            zf = new FastUnzip(zipFile);
            for (Enumeration<FastUnzip.UnzipEntry> entries = zf.entries(); entries.hasMoreElements();) {
                FastUnzip.UnzipEntry entry = entries.nextElement();
                if (entryName.equals(entry.getName())) {
                    entryIS = entry.getInputStream();
                    // toFile is opened, and so created or truncated, only once a match is found,
                    // so an absent entry leaves no empty file behind; a missing parent directory
                    // makes this throw and the method return false.
                    targetOS = new FileOutputStream(toFile);
                    FileUtilNativeLoader.copyStream(entryIS, targetOS);
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            ret = false;
        } finally {
            // Each resource is closed on its own and close errors are swallowed, so ret reflects
            // only the lookup and copy.
            if (null != entryIS)
                try {
                    entryIS.close();
                } catch (IOException e) {
                }
            if (null != targetOS)
                try {
                    targetOS.close();
                } catch (IOException e) {
                }
            if (null != zf)
                try {
                    zf.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }

    /**
     * 解压缩zip包
     * 
     * @param zipFile
     *            压缩文件
     * @param targetDir
     *            解压缩到的目标文件夹
     * @return 解压是否成功
     */
    public static boolean extract(String zipFile, File targetDir) {
        ExtractAllFilesCallback cb = new ExtractAllFilesCallback();
        cb.outputDir = targetDir;
        // succeeded starts true. An entry that fails or resolves outside targetDir, or an archive
        // that cannot be read or closed, sets it to false.
        traverseZipFile(zipFile, cb);
        return cb.succeeded;
    }

    /**
     * Returning true stops the traversal and false moves on to the next entry.
     */
    public static interface ZipTraversalCallback {
        /**
         * Callbacks called the traverseZipFile
         * 
         * @param zf
         *            zip file
         * @param entry
         *            zip entry
         * @return true to break the traverseZip<br/>
         * @throws IOException
         *            if closing the entry streams fails
         */
        boolean onProgress(ZipFile zf, ZipEntry entry) throws IOException;
    }

    /**
     * outputDir must be set before traversal, and succeeded never returns to true, so each
     * extraction needs a fresh instance.
     */
    static class ExtractAllFilesCallback implements ZipTraversalCallback {
        File outputDir;
        boolean succeeded = true;

        @Override
        public boolean onProgress(ZipFile zf, ZipEntry entry) throws IOException {
            // Defaults to stopping the traversal; only an entry handled without error sets it to
            // false, so the first failing entry ends the extraction.
            boolean ret = true;
            File target = new File(outputDir, entry.getName());
            // Rejects names that canonicalise outside outputDir: with outputDir /data/out, entry
            // "../x" resolves to /data/x and is refused. An IOException from canonicalisation
            // leaves onProgress, and traverseZipFile's catch then clears succeeded.
            if (!isWithinDir(outputDir, target)) {
                Logger.e(TAG, "Entry outside of output dir: " + entry.getName());
                succeeded = false;
                return ret;
            }
            if (entry.isDirectory()) {
                // An already existing directory counts as success.
                if (target.exists() || target.mkdirs()) {
                    ret = false;
                } else {
                    Logger.e(TAG, "Can not mkdir " + target.getAbsolutePath());
                    succeeded = false;
                }
            } else {
                File parentDir = target.getParentFile();
                if (parentDir.exists() || parentDir.mkdirs()) {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = zf.getInputStream(entry);
                        os = new FileOutputStream(target);
                        FileUtilNativeLoader.copyStream(is, os);
                        ret = false;
                    } catch (Exception e) {
                        Logger.e(TAG, e.toString());
                        succeeded = false;
                    } finally {
                        // An IOException from either close leaves onProgress and is caught by
                        // traverseZipFile, which ends the traversal and clears succeeded.
                        if (null != is)
                            is.close();
                        if (null != os)
                            os.close();
                    }
                } else {
                    Logger.e(TAG, "Can not mkdir " + target.getParentFile().getAbsolutePath());
                    succeeded = false;
                }
            }
            return ret;
        }

        /**
         * Compares canonical paths, with a null dir standing for the working directory. The
         * trailing separator stops sibling prefixes: base /data/out with path /data/output/a fails
         * against prefix "/data/out/". The equality test accepts an entry resolving to dir itself,
         * such as "./", and the endsWith check keeps a root base like "/" from becoming "//".
         */
        private static boolean isWithinDir(File dir, File file) throws IOException {
            String base = (null != dir ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }
    }

    /**
     * Traverse entries in the zip file
     * 
     * @param zipFile
     *            the source zip file
     * @param callback
     *            receives each entry until it returns true
     */
    public static void traverseZipFile(String zipFile, ZipTraversalCallback callback) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (callback.onProgress(zf, entry)) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            // Only ExtractAllFilesCallback has a failure flag; any other callback learns of open,
            // read or close errors only through the log.
            if (callback instanceof ExtractAllFilesCallback)
                ((ExtractAllFilesCallback) callback).succeeded = false;
        } finally {
            if (null != zf)
                try {
                    zf.close();
                } catch (Exception ex) {
                    Logger.e(TAG, ex.toString());
                    if (callback instanceof ExtractAllFilesCallback)
                        ((ExtractAllFilesCallback) callback).succeeded = false;
                }
        }
    }

    /**
     * 将本地文件打包成zip
     * 
     * @param zipFile
     *            zip文件名
     * @param localFile
     *            本地文件路径
     * @param entryName
     *            zip包内的文件名
     * @return 是否成功
     */
    public static boolean createZipFile(File zipFile, File localFile, String entryName) {
        ZipOutputStream zos = null;
        // Stays true unless opening, finishing or flushing throws, because appendFileToZipEntry
        // swallows per-file errors: an unreadable or failed file still yields true.
        boolean ret = true;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            appendFileToZipEntry(zos, localFile, entryName);
            // Finishing inside the try lets a failure writing the central directory set ret to
            // false; the close in finally would finish too, but its errors are ignored.
            zos.finish();
            zos.flush();
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            ret = false;
        } finally {
            if (null != zos)
                try {
                    zos.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }

    /**
     * Directories add no entry of their own; each readable file becomes one entry named by joining
     * names with "/". Packing dir "a" holding b/c.txt as entryName "pkg" gives "pkg/b/c.txt", and
     * empty directories leave nothing.
     */
    private static void appendFileToZipEntry(ZipOutputStream zos, File src, String entryName) {
        Logger.i(TAG, "Pack " + src.getAbsolutePath());
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            // listFiles returns null when the directory cannot be listed, which skips it.
            if (null != files)
                for (File one : files) {
                    appendFileToZipEntry(zos, one, entryName + "/" + one.getName());
                }
        } else if (src.canRead()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(src);
                ZipEntry e = new ZipEntry(entryName);
                zos.putNextEntry(e);
                FileUtilNativeLoader.copyStream(fis, zos);
                zos.closeEntry();
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            } finally {
                if (null != fis)
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
            }
        }
    }
}
