/*
 * Finds the device's storage volumes and works out app paths on them, and it also reads and writes
 * small text files. getSDCardStats runs the shell `mount` command and keeps lines that look like
 * storage. From each line it takes a mount point and a filesystem type, then reads disk capacity
 * through StatFs. It orders and names the cards, and drops any volume that also holds the
 * fingerprint file that checkDefaultSDCardFingerprint keeps on the primary card. A separate lazy
 * pass parses `ls -l` output into static symlink maps, which are shared by every caller of
 * getRealRootPathFromLink.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SDCardUtil {
    /**
     * Evaluated once at class load. Unlike SDCARD_PATH, it has no trailing separator.
     */
    public static String SD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String SP_DEFAULT_SD_FINGERPRINT = "default_sd_fingerprint";
    public static final String DIR_SDCARD_NAME = "内部存储";
    public static final String DIR_EXT_SDCARD_NAME = "扩展存储卡";
    public static final String DIR_SINGLE_SDCARD_NAME = "存储卡";
    public static final String DIR_UDISK_NAME = "USB存储设备";
    /**
     * Primary external storage root with a trailing separator. getParentPath, the fingerprint
     * paths and the root-path comparisons all rely on that trailing separator.
     */
    public static final String SDCARD_PATH = getLocalSDCardPath();
    /**
     * Relative directory, joined after a card root, that holds the fingerprint marker file.
     */
    public static final String PROJECT_DEV_PATH = "360WiFi" + File.separator + ".dev" + File.separator;

    // sys. links, from root keyword "/" to other path.
    public static HashMap<String, String> sysLinkToReal = new HashMap<String, String>();
    public static HashMap<String, String> sysRealToLink = new HashMap<String, String>();
    public static final String dataDir = "/360freewifi/";
    public static final String logDir = dataDir + "log/";

    /**
     * True when FileManager reports a non-empty available card root. Null and "" both count as
     * absent.
     */
    public static boolean isSDCardExist(Context context) {
        return (!TextUtils
                .isEmpty(FileManager.getInstance(context).getAvailableSDCardRoot()));
    }

    /**
     * Context.getDir prefixes the name with "app_" and creates the directory if needed, so this
     * points into the app's private data area. It logs at error level on every call.
     */
    public static String getFileDir(Context context) {
        String fileDir = context.getDir("files", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
        Logger.e(SDCardUtil.class.getSimpleName(), "yjl getFileDir fileDir = " + fileDir);

        return fileDir;
    }

    /**
     * Uses external storage only when its state is exactly MEDIA_MOUNTED, otherwise the app's
     * internal files dir. Because dataDir starts with '/', the joined path holds a doubled
     * separator, which File treats as one. The directory is created before return, but a failed
     * mkdirs is not reported.
     */
    public static String getAppRootDir(Context context) {
        String mAppRootDir;
        if (isSDCardMounted()) {
            mAppRootDir = Environment.getExternalStorageDirectory()
                    + File.separator + dataDir;
        } else {
            mAppRootDir = context.getApplicationContext().getFilesDir()
                    + File.separator + dataDir;
        }
        File f = new File(mAppRootDir);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
        return mAppRootDir;
    }

    /**
     * Creates the empty lock file on first use. The path is returned even when createNewFile
     * throws, so callers cannot assume the file exists.
     */
    public static String getNbLockFilePath(Context context){
        String retPath = "";
        String rootDir = getAppRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            return retPath;
        }
        retPath = rootDir + File.separator + "nblockfile";
        File file = new File(retPath);
        if (!file.exists() || !file.isFile()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retPath;
    }

    /**
     * Only builds the path; unlike getNbLockFilePath it never creates the file.
     */
    public static String getNbLockTmpFilePath(Context context){
        String retPath = "";
        String rootDir = getAppRootDir(context);
        if (TextUtils.isEmpty(rootDir)) {
            return retPath;
        }
        retPath = rootDir+File.separator+"nblockfileTmp";
        return retPath;
    }

    /**
     * Returns null rather than "" when FileManager reports no card, which is the signal
     * getFileDir(Context, String) checks.
     */
    private static String getSDCardDir(Context context) {
        if(!isSDCardExist(context))
            return null;

        return FileManager.getInstance(context).getAvailableSDCardRoot();
    }

    /**
     * Creates "<card root>/360freewifi/<name>" as an empty file when it is missing and runs chmod
     * on it through a shell process. Any exception is printed and swallowed, and null comes back
     * when no card is present.
     */
    public static File getFileDir(Context context, String name) {
        File dir = null;
        try {
            String sdCardDir = getSDCardDir(context);
            if(sdCardDir != null) {
                String path = sdCardDir + "/360freewifi/";
                File outDir = new File(path);
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                if (outDir != null) {
                    path = path + name;
                    dir = new File(path);
                }

                if (!dir.exists()) {
                    dir.createNewFile();
                    Runtime.getRuntime().exec("chmod 777 " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    /**
     * Joins lines with no separators, so "a\nb" reads back as "ab". Read errors are printed and
     * then rethrown to the caller, and the file is decoded with the platform default charset.
     */
    public static String readData(File file) throws Exception {
        String data = "";
        BufferedReader bufferedReader = null;
        try {
            if (StringUtil.isNull(file))
                return data;
            bufferedReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file)));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while (bufferedReader != null
                    && (line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            data = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        return data;
    }

    /**
     * FileWriter opens in overwrite mode, so earlier contents are replaced. Null file or data
     * returns without writing. Write failures propagate, while close failures are only printed.
     */
    public static void writeData(String data, File file) throws Exception {
        BufferedWriter bufferedWriter = null;
        try {
            if (StringUtil.isNull(file) || StringUtil.isNull(data))
                return;
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(data);
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read-only media reports a different state, so it counts as not mounted here.
     */
    public static boolean isSDCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    private static String getLocalSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    public static String getSDCardPath(Context context) {
        return FileManager.getInstance(context).getAvailableSDCardRoot();
    }

    /**
     * 在SD卡上创建目录并返回其绝对路径，SD卡未挂载时返回空串
     */
    public static String checkAndCreateFolder(String folderName) {

        if (isSDCardMounted()) {
            // 取得sdcard
            File sdcardDir = Environment.getExternalStorageDirectory();
            File mkFolder = new File(sdcardDir, folderName);
            if (!mkFolder.exists()) {
                mkFolder.mkdirs();
            }
            return mkFolder.getAbsolutePath();
        }
        return "";
    }

    /**
     * One detected volume: its root (ending in a separator), capacity in bytes, filesystem type
     * and display name. voldMinorIdx is the sort key used by sortSDCardList.
     */
    public static class SDCardStat {
        public static int SDCARD_MAX_COUNT = 1024;
        public enum Format {
            vfat, exfat, ext4, fuse, sdcardfs
        }

        public String rootPath;
        public long usedSize;
        public long totalSize;
        public Format format;
        public boolean isCaseSensitive;
        /**
         * Minor number parsed from a vold device node for vfat/exfat volumes. It is -100 for other
         * formats and -1 when the node cannot be parsed.
         */
        public int voldMinorIdx;
        public String name;
        public String excludePath;

        /**
         * Reads capacity immediately from rootPath. If the path is missing or StatFs fails,
         * usedSize and totalSize stay 0, which getSDCardStats uses to reject the primary-path
         * fallback.
         */
        public SDCardStat(String rootPath, Format format, int voldMinorIdx, String excludePath) {
            DiskStat diskStat = getDiskCapacity(rootPath);
            if(diskStat != null) {
                usedSize = diskStat.used;
                totalSize = diskStat.total;
            }

            this.rootPath = rootPath;
            this.format = format;
            isCaseSensitive = checkCaseSensitive(this.format);
            this.voldMinorIdx = voldMinorIdx;
            this.excludePath = excludePath;
        }

        public SDCardStat(String rootPath, Format format, int voldMinorIdx) {
            this(rootPath, format, voldMinorIdx, "");
        }

        @SuppressWarnings("unused")
        public SDCardStat(String rootPath, long usedSize, long totalSize, int voldMinorIdx) {
            this(rootPath, usedSize, totalSize, Format.vfat, voldMinorIdx, "");
        }

        @SuppressWarnings("unused")
        public SDCardStat(String rootPath, long usedSize, long totalSize, Format format, int voldMinorIdx, String excludePath) {
            this.rootPath = rootPath;
            this.usedSize = usedSize;
            this.totalSize = totalSize;
            this.format = format;
            isCaseSensitive = checkCaseSensitive(this.format);
            this.voldMinorIdx = voldMinorIdx;
            this.excludePath = excludePath;
        }

        /**
         * FAT-family filesystems (vfat, exfat) are treated as case-insensitive; every other listed
         * format counts as case-sensitive.
         */
        public boolean checkCaseSensitive(Format format) {
            return (format != Format.vfat && format != Format.exfat);
        }

        /**
         * Subtracts the excluded path's used and total bytes from this volume's figures. Example:
         * a 64 GB root holding a 16 GB excluded mount leaves totalSize at 48 GB.
         */
        public void setExcludePath(String excludePath) {
            DiskStat diskStat = getDiskCapacity(excludePath);
            if(diskStat != null) {
                usedSize -= diskStat.used;
                totalSize -= diskStat.total;
            }

            this.excludePath = excludePath;
        }

        /**
         * Replaces both sizes with a fresh reading of rootPath alone, so any earlier
         * setExcludePath subtraction is not carried over.
         */
        public void refreshDiskCapacity() {
            DiskStat diskStat = getDiskCapacity(rootPath);
            if(diskStat != null) {
                usedSize = diskStat.used;
                totalSize = diskStat.total;
            }
        }
    }

    public static DiskStat totalSDCardStat;

    public static ArrayList<SDCardStat> s_dcardStats;

    /**
     * Expects an already lower-cased line. A plain substring test is used, so "sd" also matches
     * lines that merely contain those letters, and findSDCardPath narrows them later.
     */
    private static boolean testBasicFilter(String mountLine) {
        String[] patns= {
                "sd",
                "emmc",
                "hwuserdata",
                "udisk",
                "ext_card" ,
                "usbotg",
                "disk1",
                "disk2",
                "disk3",
                "disk4",
                "usbdrivea",
                "usbdriveb",
                "usbdrivec",
                "usbdrived"
        };

        for (String p:patns) {
           if( mountLine.contains(p) ) {
               return true;
           }
        }
        return false;
    }

    /**
     * Mount points are gathered and, on API 17+, the primary path is added. They are then ordered
     * and named, any USB volume is appended last, and fingerprint duplicates are removed. The
     * fingerprint is ensured first because checkSDCardExistByFingerprint at the end depends on it.
     */
    public static ArrayList<SDCardStat> getSDCardStats(Context context) {
        checkDefaultSDCardFingerprint(context);

        ArrayList<SDCardStat> sdcardStats = new ArrayList<>();
        SDCardStat usbStat = null;

        Runtime runtime = Runtime.getRuntime();
        BufferedReader reader = null;
        java.lang.Process p = null;
        try {
            // Each output line is split on whitespace, and the tokens are searched for a card
            // path, then a USB path, then a filesystem type.
            p = runtime.exec("mount");
            reader = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if( testBasicFilter(line.toLowerCase() )) {
                    String parts[] = line.split("\\s+");
                    if(parts != null) {
                        String rootPath = findSDCardPath(parts);
                        if (TextUtils.isEmpty(rootPath)) {
                            rootPath = findUDiskPath(parts);
                            if(!TextUtils.isEmpty(rootPath)) {
                                SDCardStat.Format format = findSDCardFormat(parts);
                                if(format != null) {
                                    // Only one USB volume is kept: a later matching line replaces
                                    // an earlier one.
                                    usbStat = new SDCardStat(rootPath + File.separator, format, 0x401);
                                }
                            }
                        } else {
                            SDCardStat.Format format = findSDCardFormat(parts);
                            if(format != null) {
                                int voldMinorIdx = -100;
                                if(SDCardStat.Format.vfat == format || SDCardStat.Format.exfat == format) {
                                    voldMinorIdx = findVoldDevNodeMinorIndex(parts);
                                }
                                sdcardStats.add(new SDCardStat(rootPath + File.separator, format, voldMinorIdx)); // 构造时会读取磁盘容量
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the cards found so far are returned unsorted and unnamed, skipping
            // the fallback and fingerprint steps; the finally block still closes the stream and
            // destroys the process.
            return sdcardStats;
        } finally {
            IOUtil.safeClose(reader);
            if (p != null) {
                p.destroy();
            }
        }

        // 4.2+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // When `mount` did not list the primary path, it is added as a fuse volume, but only
            // if StatFs gave it a positive total size.
            if (!checkSDCardExistByRootPath(SDCARD_PATH, sdcardStats)) {
                SDCardStat stat = new SDCardStat(SDCARD_PATH, SDCardStat.Format.fuse, -100);
                if(stat != null && stat.totalSize > 0) {
                    sdcardStats.add(stat);
                }
            }
        }



        ArrayList<SDCardStat> sdCards = sortSDCardList(sdcardStats);

        // Names follow list order. A lone card gets DIR_SINGLE_SDCARD_NAME. With several cards,
        // the first is DIR_SDCARD_NAME, the second DIR_EXT_SDCARD_NAME, and the third
        // DIR_EXT_SDCARD_NAME followed by "2".
        int count = sdCards.size();
        for(int i = 0; i < count; i ++) {
            if(i == 0) {
                sdCards.get(0).name = count == 1 ? DIR_SINGLE_SDCARD_NAME : DIR_SDCARD_NAME;
            } else if(i == 1) {
                sdCards.get(1).name = DIR_EXT_SDCARD_NAME;
            } else {
                sdCards.get(i).name = DIR_EXT_SDCARD_NAME + i;
            }
        }
        if(usbStat != null) {
            usbStat.name = DIR_UDISK_NAME;
            sdCards.add(usbStat);
        }
        // Runs after naming, so the names of the remaining entries are not reassigned.
        checkSDCardExistByFingerprint(context, sdCards);

        return sdCards;
    }

    /**
     * Compares against SDCARD_PATH, which is also the value getSDCardStats passes as sdcardPath.
     */
    private static boolean checkSDCardExistByRootPath(String sdcardPath, ArrayList<SDCardStat> sdcardPathList) {
        for (SDCardStat stat : sdcardPathList) {
            if (SDCARD_PATH.equals(stat.rootPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-primary volume whose tree also shows the fingerprint file exposes the same storage
     * as the primary path under another mount, so it is removed. i is stepped back so the element
     * shifted into slot i is still checked.
     */
    private static void checkSDCardExistByFingerprint(Context context, ArrayList<SDCardStat> sdcardPathList) {
        // Mode 4 is Context.MODE_MULTI_PROCESS.
        SharedPreferences sp = context.getSharedPreferences("sd_info",4);
        String fingerprint = sp.getString(SP_DEFAULT_SD_FINGERPRINT, "" );
        for (int i = 0; i < sdcardPathList.size(); i++) {
            SDCardStat stat = sdcardPathList.get(i);
            if (!stat.rootPath.equals(SDCARD_PATH) && new File(stat.rootPath + PROJECT_DEV_PATH + fingerprint).exists()) {
                sdcardPathList.remove(i);
                i--;
            }
        }
    }

    /**
     * Keeps a marker file named after a timestamp under SDCARD_PATH's .dev directory, along with
     * its name in preferences. A new marker is made when either the stored name or the file is
     * missing.
     */
    public static void checkDefaultSDCardFingerprint(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sd_info",4);
        String fingerprint = sp.getString(SP_DEFAULT_SD_FINGERPRINT, "" );
        if (TextUtils.isEmpty(fingerprint) || !new File(SDCARD_PATH + PROJECT_DEV_PATH + fingerprint).exists()) {
            fingerprint = String.valueOf(System.currentTimeMillis());
            try {
                File f = new File(SDCARD_PATH + PROJECT_DEV_PATH + fingerprint);
                File p = f.getParentFile();
                // A plain file occupying the .dev directory's path is deleted so mkdirs can create
                // the directory.
                if (p != null && p.exists() && !p.isDirectory()) {
                    p.delete();
                }
                if (p != null && !p.exists()) {
                    p.mkdirs();
                }
                f.createNewFile();
                SharedPreferences.Editor edit = context.getSharedPreferences("sd_info",4).edit();
                edit.putString(SP_DEFAULT_SD_FINGERPRINT, fingerprint);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A single pass that is not a full sort. The first entry is appended and becomes the
     * reference. A later entry goes to the front only if its index is below the current reference,
     * and then becomes the new reference; otherwise it is appended. Example: indices 32, -100, 64
     * give [-100, 32, 64]. A reference of 0 makes the next entry be treated as the first again.
     */
    private static ArrayList<SDCardStat> sortSDCardList(ArrayList<SDCardStat> list) {

        ArrayList<SDCardStat> newlist = new ArrayList<SDCardStat>();

        int currentLast = 0;
        for(SDCardStat s: list) {

            if(currentLast == 0) {
                newlist.add(s);
                currentLast = s.voldMinorIdx;
            }
            else if(s.voldMinorIdx < currentLast) {
                newlist.add(0, s);
                currentLast = s.voldMinorIdx;
            }
            else {
                newlist.add(s);
            }
        }
        return newlist;
    }



    /**
     * Lazy one-time fill: once any link is recorded, later calls do nothing.
     */
    public static void getSystemLinks() {
        if (sysLinkToReal.isEmpty()) {
            initSysLinkMapByPath("/");
            initSysLinkMapByPath("/mnt/");
            initSysLinkMapByPath("/storage/");
        }

    }

    /**
     * Parses `ls -l` output. Only lines whose mode starts with 'l' (symlinks) are used, in the
     * form "... name -> target".
     */
    public static void initSysLinkMapByPath(String path) {
        BufferedReader reader = null;
        try {

            java.lang.Process p = Runtime.getRuntime().exec("ls -l " + path);
            reader = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if ("l".equals(line.substring(0, 1))) {
                    String parts[] = line.split("\\s+");
                    if (parts != null) {
                        // The name sits three tokens from the end, before "->". For path "/mnt/"
                        // and "... sdcard -> /storage/x", the map gets "/mnt/sdcard/" ->
                        // "/storage/x/".
                        String from = path + parts[parts.length - 3] + File.separator;
                        String to = parts[parts.length - 1] + File.separator;
                        sysLinkToReal.put(from, to);
                        sysRealToLink.put(to, from);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.safeClose(reader);
        }
    }

    /**
     * Returns only the mapped real root for the longest matching link prefix, not the remainder of
     * path; null when no link prefix matches. Example: "/mnt/sdcard/a" with keys "/mnt/" and
     * "/mnt/sdcard/" picks "/mnt/sdcard/".
     */
    public static String getRealRootPathFromLink(String path) {
        getSystemLinks();
        String fromPath = "";
        for (String p : sysLinkToReal.keySet()) {
            if (path.startsWith(p) && p.length() > fromPath.length()) {
                fromPath = p;
            }
        }
        if (!TextUtils.isEmpty(fromPath)) {
            return sysLinkToReal.get(fromPath);
        }
        return null;
    }

    /**
     * Returns the first token that either looks like a card and sits directly under an accepted
     * parent directory, or is one of three fixed mount points. Null means the line is not a card.
     */
    private static String findSDCardPath(String[] parts) {

        for (String p : parts) {
            String lower = p.toLowerCase();
            // Tokens containing "extrasd_bind" are skipped even though they contain "sd".
            if ((lower.contains("sd") && !lower.contains("extrasd_bind")) || lower.contains("emmc") || lower.contains("ext_card")) {
                String parent = getParentPath(p);
                if (parent.equals(getParentPath(SDCARD_PATH)) || parent.equals(SDCARD_PATH) || parent.equals("/storage/") || parent.equals("/storage/removable/")) {

                    return p;
                }
            }
            //udisk 特殊处理
            if (p.equals("/mnt/ext_sdcard") || p.equals("/udisk") || p.equals("/HWUserData")) {
                return p;
            }

        }
        return null;
    }


    /**
     * Drops the last character, then cuts after the final separator, so "/storage/sdcard1" and
     * "/storage/sdcard1/" both give "/storage/". A path with no remaining separator gives "".
     */
    public static String getParentPath(String path) {
        String parent = "";
        if (path != null && path.length() > 0) {
            String noSlash = path.substring(0, (path.length() - 1));
            parent = noSlash.substring(0, noSlash.lastIndexOf(File.separator) + 1);
        }
        return parent;
    }

    /**
     * Returns the first token, in line order, that contains any USB-style pattern, or null if none
     * does.
     */
    private static String findUDiskPath(String[] parts) {
        String[] patns= {
                "udisk",
                "usbotg",
                "disk1",
                "disk2",
                "disk3",
                "disk4",
                "usbdrivea",
                "usbdriveb",
                "usbdrivec",
                "usbdrived"
        };

        for (String p : parts) {
            String lower = p.toLowerCase();
            for(String o: patns) {
                if( lower.contains(o) )
                    return p;
            }
        }
        return null;
    }


    /**
     * The longest format name, "sdcardfs", is 8 characters, so longer tokens are skipped before
     * comparing. Matching is exact and case-sensitive against the enum names.
     */
    private static SDCardStat.Format findSDCardFormat(String[] parts) {
        int sfLength = 0;
        int slLength = 0;
        for(SDCardStat.Format f: SDCardStat.Format.values()) {
            int length = f.toString().length();
            if(length > sfLength) {
                sfLength = length;
            } else if(length < slLength) {
                slLength = length;
            }
        }

        for (String p : parts) {
            if (p.length() < slLength || p.length() > sfLength) {
                continue;
            }
            for(SDCardStat.Format f: SDCardStat.Format.values()) {
                if(f.toString().equals(p) ) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Takes the line's first token, normally the device node, with the vold block prefix removed;
     * a token without that prefix comes back unchanged.
     */
    private static String findVoldDevNodeIndex(String[] parts) {
        String voldIndex = null;
        if (parts != null && parts.length > 0) {
            String p = parts[0];
            if (!TextUtils.isEmpty(p)) {
                voldIndex = p.replaceFirst("/dev/block/vold/", "");
            }
        }
        return voldIndex;
    }

    /**
     * The text after the first colon becomes the index. A node with no colon, or a non-numeric
     * minor, yields -1.
     */
    private static int findVoldDevNodeMinorIndex(String[] parts) {
        int index = -1;
        String voldNode = findVoldDevNodeIndex(parts);
        if(!TextUtils.isEmpty(voldNode)) {
            //253:192 => [253, 192]
            String[] ids = voldNode.split(":");
            if (ids != null &&  ids.length >= 2) {
                try {
                    index = Integer.valueOf(ids[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return index;
    }

    public static class DiskStat {
        public long used;
        public long total;
        public DiskStat(long used, long total){
            this.used = used;
            this.total = total;
        }
    }

    /**
     * Returns null when the path does not exist or StatFs cannot open it; callers then leave their
     * sizes unchanged.
     */
    private static DiskStat getDiskCapacity(String rootPath) {

        long used = 0;
        long total = 0;

        if(new File(rootPath).exists()) {
            StatFs stats = null;
            try {
                stats = new StatFs(rootPath);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            long blockSizeBytes = stats.getBlockSize();
            long blockTotals = stats.getBlockCount();
            long blockAvails = stats.getAvailableBlocks();

            // Example: 1000 blocks of 4096 bytes with 250 available gives total 4,096,000 and used
            // 3,072,000 bytes.
            total = blockTotals * blockSizeBytes;
            used = total - blockAvails * blockSizeBytes;

            return new DiskStat(used, total);
        }

        return null;
    }
}
