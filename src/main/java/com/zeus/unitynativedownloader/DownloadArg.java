package com.zeus.unitynativedownloader;

/**
 * The helper's own copy of an IDownloadArg: the values are read once, and the helper changes
 * them while it plans (size, range) and through its setters.
 */
public class DownloadArg {
    public String[] sourceUrls;
    public String destPath;
    public long targetSize;
    public long fromIndex;
    public long toIndex;
    public boolean isMultiThread;
    public int threadLimit;
    public boolean enableSpeedLimit;
    public int checkAlgorithmType;
    public String md5;
    public int crc32;
    public boolean isGroupTask;
    public String sucNotificationStr;
    public String failNotificationStr;

    private final boolean splitFile;
    private final IDownloadArg arg;

    public DownloadArg(IDownloadArg arg) {
        this.arg = arg;
        sourceUrls = arg.GetSourceUrls();
        destPath = arg.GetDestPath();
        targetSize = arg.GetTargetSize();
        fromIndex = arg.GetFromIndex();
        toIndex = arg.GetToIndex();
        splitFile = arg.GetSplitFile();
        isMultiThread = arg.IsMultiThread();
        threadLimit = arg.GetThreadLimit();
        enableSpeedLimit = arg.EnableSpeedLimit();
        checkAlgorithmType = arg.GetCheckAlgorithmType();
        md5 = arg.GetMD5();
        crc32 = arg.GetCrc32();
        isGroupTask = arg.IsGroupTask();
        sucNotificationStr = arg.GetSucNotificationStr();
        failNotificationStr = arg.GetFailNotificationStr();
    }

    public boolean GetSplitFile() {
        return splitFile;
    }

    public long GetTargetSize() {
        return targetSize;
    }

    public void OnComplete(boolean success) {
        arg.OnComplete(success);
    }
}
