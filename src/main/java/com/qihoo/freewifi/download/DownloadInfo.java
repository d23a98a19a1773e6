/*
 * Describes one download: its source URL, target path, expected size and hash, byte range, limits
 * and progress. Instances come only from the nested Builder, which fills a DownloadInfoParams
 * holder; the private constructor replaces any -1 or null fields with defaults. Data goes first to
 * a sibling file named by appending .tmp to the target path. The check methods compare the
 * temporary or final file against the expected size and hash. The progress counters and the range
 * can be changed after creation.
 */
package com.qihoo.freewifi.download;

import android.text.TextUtils;

import com.qihoo.freewifi.download.utils.CRC32Utils;
import com.qihoo.freewifi.download.utils.IOUtils;
import com.qihoo.freewifi.download.utils.MD5Utils;

import java.io.File;

/**
 * 下载描述信息
 */
public class DownloadInfo {

    public static final int HASH_TYPE_MD5 = 101;
    public static final int HASH_TYPE_CRC32 = 102;

    private int mMaxRedirectCount;
    private long mFirstBytePosition;
    private long mLastBytePosition;
    private long mFileSize;
    private long mDownloadedSize;
    private int mMaxRetryCount;

    private String mFileHash;
    private int mHashType;
    private String mUserAgent;
    private String mUrl;
    private File mTmpFile;
    private File mFile;
    private String mFilePath;

    private DownloadInfo(DownloadInfoParams params) {
        // Only the exact sentinel -1 selects a default: 3 redirects, 2 retries and MD5 hashing. A
        // fixed browser user-agent string is used when none is given.
        mMaxRedirectCount = -1 == params.mMaxRedirectCount ? 3 : params.mMaxRedirectCount;
        mMaxRetryCount = -1 == params.mMaxRetryCount ? 2 : params.mMaxRetryCount;
        mHashType = -1 == params.mHashType ? HASH_TYPE_MD5 : params.mHashType;
        mUserAgent = null == params.mUA ? "Mozilla/5.0 (Linux; Android 4.4.4; en-us; " +
                "Nexus 5 Build/JOP40D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0" +
                ".2307.2 Mobile Safari/537.36" : params.mUA;
        // checkMD5 and checkCRC32 compare with a case-sensitive equals, so the expected hash is
        // lowercased once here. A missing hash becomes empty, which makes every hash check fail.
        // Sizes below -1 are clamped to -1, meaning unknown.
        mFileHash = null == params.mFileHash ? "" : params.mFileHash.toLowerCase();
        mFileSize = Math.max(-1, params.mFileSize);
        mFilePath = params.mFilePath;
        mUrl = params.mUrl;
    }

    /**
     * True when there is something to verify: a positive expected size or a non-empty hash. An
     * unknown size of -1 with no hash skips verification.
     */
    public boolean needCheckFile() {
        if (mFileSize > 0 || !TextUtils.isEmpty(mFileHash)) {
            return true;
        } else {
            return false;
        }
    }

    public void setRange(long firstBytePosition, long lastBytePosition) {
        mFirstBytePosition = firstBytePosition;
        mLastBytePosition = lastBytePosition;
    }

    /**
     * Formats a first-last range string. First 100 and last -1 give "100-", an open end, while 0
     * and 499 give "0-499". Without setRange both positions are 0, which gives "0-0".
     */
    public String getRange() {
        String range = mFirstBytePosition + "-";
        if (mLastBytePosition > -1) {
            range += mLastBytePosition;
        }
        return range;
    }

    public void setUserAgent(String ua) {
        this.mUserAgent = ua;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setRedirectUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileHash() {
        return mFileHash;
    }

    public void setTotalSize(long totalSize) {
        this.mFileSize = totalSize;
    }

    public long getTotalSize() {
        return mFileSize;
    }

    public void incDownloadedSize(long downloadedSize) {
        this.mDownloadedSize += downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.mDownloadedSize = downloadedSize;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    /**
     * Whole-number percent, computed in long arithmetic before the cast; 512 of 2048 bytes gives
     * 25. An unknown or zero size returns 0, and the result is not capped if more bytes are
     * counted than the size.
     */
    public int getPercent() {
        if (mFileSize <= 0) {
            return 0;
        } else {
            return (int) (mDownloadedSize * 100 / mFileSize);
        }
    }

    public void setMaxRedirectCount(int maxRedirectCount) {
        this.mMaxRedirectCount = maxRedirectCount;
    }

    public int getMaxRedirectCount() {
        return mMaxRedirectCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.mMaxRetryCount = maxRetryCount;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public String getTmpFilePath() {
        return mFilePath + ".tmp";
    }

    /**
     * Resolved once through IOUtils.getFile and then cached. mFilePath is set only in the
     * constructor, so the cached file always matches the path.
     */
    public File getTmpFile() {
        if (mTmpFile == null) {
            mTmpFile = IOUtils.getFile(getTmpFilePath());
        }
        return mTmpFile;
    }

    /**
     * When both range ends are above 0, the temporary file must hold exactly the range; for
     * example, 100 to 199 means 100 bytes. Otherwise, including ranges that start at 0, its length
     * must equal the whole expected size. A missing file fails the check.
     */
    public boolean checkTmpFileSize() {
        File tmpFile = IOUtils.getRawFile(getTmpFilePath());
        if (tmpFile == null) {
            return false;
        }

        if ((mFirstBytePosition > 0 && mLastBytePosition > 0)) {
            return mLastBytePosition - mFirstBytePosition + 1 == tmpFile.length();
        } else {
            return mFileSize == tmpFile.length();
        }
    }

    public boolean checkTmpFileHash() {
        File tmpFile = IOUtils.getRawFile(getTmpFilePath());
        if (tmpFile == null) {
            return false;
        }
        return checkFileHash(tmpFile);
    }

    public String getFilePath() {
        return mFilePath;
    }

    public File getFile() {
        if (mFile == null) {
            mFile = IOUtils.getFile(getFilePath());
        }
        return mFile;
    }

    public boolean checkFileHash() {
        File file = IOUtils.getRawFile(getFilePath());
        if (file == null) {
            return false;
        }
        return checkFileHash(file);
    }

    /**
     * Chooses the algorithm by hash type; any type other than MD5 or CRC32 fails the check.
     */
    private boolean checkFileHash(File file) {
        if (HASH_TYPE_MD5 == mHashType) {
            return checkMD5(file);
        } else if (HASH_TYPE_CRC32 == mHashType) {
            return checkCRC32(file);
        } else {
            return false;
        }
    }

    public boolean checkFileSize() {
        File file = IOUtils.getRawFile(getFilePath());
        return null != file && mFileSize == file.length();
    }

    private boolean checkMD5(File file) {
        return TextUtils.isEmpty(mFileHash) ? false : mFileHash.equals(MD5Utils.getMD5(file));
    }

    /**
     * The CRC32 result is compared through its String.valueOf form, so the expected hash must be
     * supplied in that same form.
     */
    private boolean checkCRC32(File file) {
        return TextUtils.isEmpty(mFileHash) ? false : mFileHash.equals(String
                .valueOf(CRC32Utils.getCRC32(file)));
    }

    public static class DownloadInfoParams {
        /**
         * Sentinel meaning unset; the DownloadInfo constructor replaces it with a default.
         */
        public final int DEFAULT_NUMBER = -1;

        public int mMaxRedirectCount = DEFAULT_NUMBER;
        public int mMaxRetryCount = DEFAULT_NUMBER;
        public int mHashType = DEFAULT_NUMBER;
        public long mFileSize = DEFAULT_NUMBER;
        public String mUrl = null;
        public String mFilePath = null;
        public String mFileHash = null;
        public String mUA = null;
    }

    public static class Builder {
        private final DownloadInfoParams mParams;

        /**
         * URL and target path are required up front; every other option is optional and keeps its
         * sentinel until set.
         */
        public Builder(String url, String filePath) {
            mParams = new DownloadInfoParams();
            mParams.mUrl = url;
            mParams.mFilePath = filePath;
        }

        public Builder setFileHash(String hash) {
            mParams.mFileHash = hash;
            return this;
        }

        public Builder setFileHashType(int hashType) {
            mParams.mHashType = hashType;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            mParams.mFileSize = fileSize;
            return this;
        }

        public Builder setUserAgent(String ua) {
            mParams.mUA = ua;
            return this;
        }

        public Builder setMaxRedirectCount(int maxRedirectCount) {
            mParams.mMaxRedirectCount = maxRedirectCount;
            return this;
        }

        public Builder setMaxRetryCount(int maxRetryCount) {
            mParams.mMaxRetryCount = maxRetryCount;
            return this;
        }

        /**
         * The constructor copies each parameter into its own fields, so changing the builder after
         * create does not alter instances already built.
         */
        public DownloadInfo create() {
            return new DownloadInfo(mParams);
        }
    }
}
