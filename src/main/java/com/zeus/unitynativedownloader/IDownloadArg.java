package com.zeus.unitynativedownloader;

/**
 * What the game hands to a download (from C# through a Java proxy): the mirrors, the target path,
 * the byte range, the options and the check values. OnComplete receives the result on a pool
 * thread.
 */
public interface IDownloadArg {
    String[] GetSourceUrls();

    String GetDestPath();

    /**
     * 0 or less when unknown; the helper then asks the mirrors with HEAD.
     */
    long GetTargetSize();

    long GetFromIndex();

    long GetToIndex();

    /**
     * True when only the part from GetFromIndex() to GetToIndex() (inclusive) is fetched.
     */
    boolean GetSplitFile();

    boolean IsMultiThread();

    int GetThreadLimit();

    boolean EnableSpeedLimit();

    /**
     * 0: no check, 1: MD5 (lower-case hex), 2: CRC32.
     */
    int GetCheckAlgorithmType();

    String GetMD5();

    int GetCrc32();

    /**
     * A task of a group shows no notification of its own.
     */
    boolean IsGroupTask();

    String GetSucNotificationStr();

    String GetFailNotificationStr();

    void OnComplete(boolean success);
}
