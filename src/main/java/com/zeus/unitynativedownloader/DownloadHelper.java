/*
 * Downloads one file over HTTP into a destination path, splitting its byte range into temp files
 * that can be resumed after a stop or restart. StartDownLoad sets the size, probing it with a HEAD
 * request on a pool thread if needed, then CalcTaskCount measures temp files already on disk and
 * builds a list of units plus a queue of those still to fetch. PrepareDownload hands queued units
 * to the shared cached pool, at most MaxThreadNum at a time, and each Download runs ranged GETs
 * with retries and mirror rotation before calling PrepareDownload again. When no unit is running,
 * TryFinish either fails the job or starts CombineFiles, which appends the pieces into a
 * ".finalTemp" file; checkFile then verifies it and renames it onto destPath, and Finish reports
 * through OnComplete. Worker threads coordinate through the atomic _state, the _error bit mask and
 * the counters; the speed-limit window and byte counters are static, so they are shared by every
 * instance.
 */
package com.zeus.unitynativedownloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs one download job described by its DownloadArg. Per-run fields are cleared by
 * ResetState, which runs from the constructor, Refresh and StartDownLoad; the static fields are
 * shared by all instances.
 */
public class DownloadHelper {
    /**
     * Bit flags that are OR'ed into _error as failures happen, so several kinds can be set at
     * once. TopPriorityError reports the highest set bit, so CheckFail outranks every other flag
     * and NetError ranks lowest.
     */
    private interface ErrorType {
        int None          = 0;
        int NetError      = 0x01;
        int IOException   = 0x02;
        int Exception	  = 0x04;
        int CombineFile   = 0x08;
        int MissingFile   = 0x10;//文件未找到错误
        int HardDiskFull  = 0x20;//磁盘空间不足
        int CheckFail     = 0x40;//验证失败
    }

    /**
     * Worker loops poll these values: None before a start and after Finish, Downloading while
     * running, Pause set by CheckCarrierDataNetworkAndBackground, and Abort set by Abort().
     */
    private interface State {
        int None 		  = 0;
        int Downloading  = 1;
        int Pause     = 2;
        int Abort        = 3;
    }

    /**
     * Byte counter for all instances together. Download takes a snapshot before each attempt so a
     * failed attempt can tell whether any thread received data in the meantime, and it then
     * restores that unit's retry allowance.
     */
    private static AtomicLong _allReceived = new AtomicLong(0);
    private static int _maxThreadNum = 12;//最大下载线程数量
    /**
     * A cached pool sets no thread cap of its own. Unit concurrency is limited only by the
     * downloadingCount check in PrepareDownload. The same pool also runs the size probe,
     * combining, checking and the pause watchers.
     */
    private static ExecutorService executorService =  Executors.newCachedThreadPool();

    /**
     * These strings form the unit temp file names: destPath "a.bin" gives "a.bin_temp_-1.temp" for
     * the whole-range unit and "a.bin_temp_Slice_0.temp" for slice 0. If they change, earlier temp
     * files are no longer found.
     */
    public static String TempMarkStr = "_temp_";
    public static String TempExtension = ".temp";

    /**
     * _arg must be assigned before the speed-limit block, because MaxThreadNum reads it. The field
     * initializer has already set _streamBufferSize to 20480 by then, so the Math.min works
     * against that value.
     */
    public DownloadHelper(IDownloadArg arg){
        _arg = new DownloadArg(arg);
        //开启限速时按限速调整读取缓冲区大小
        if(_arg.enableSpeedLimit){
            // Under a speed limit each read is smaller so the 100 ms windows fill evenly. For
            // example 1048576 / 12 threads / 10 gives 8738 bytes instead of 20480. Math.max keeps
            // the size at least 10 for very low limits, so each read (a tenth) is at least 1
            // byte. LimitSpeed and the thread count are read only here, so later changes do not
            // resize the buffer.
            _streamBufferSize = Math.max(10, Math.min(_streamBufferSize, (int) (LimitSpeed / MaxThreadNum() / 10)));
        }
        _state.set(State.None);
        // ResetState derives the byte range from _arg, so it has to follow the copy made above.
        ResetState();
    }

    public static DownloadHelper CreateDownloader(IDownloadArg arg){
        DownloadHelper helper = new DownloadHelper(arg);
        return helper;
    }

    /**
     * Gives the cap on units running at once. For example, with multi-thread on, threadLimit 4
     * gives 4, threadLimit 0 gives 12 and threadLimit 20 gives 12; with multi-thread off it gives
     * 1. CalcTaskCount also uses it to decide whether to slice.
     */
    private int MaxThreadNum(){
        if(_arg.isMultiThread)
            return _arg.threadLimit > 0 ? Math.min(_maxThreadNum, _arg.threadLimit) : _maxThreadNum;
        else
            return 1;
    }

      //==============限速=============//
    static long startTime = System.currentTimeMillis(); // 用于计算限速
    /**
     * Bytes read by all threads of all instances in the current 100 ms window. Download pauses
     * readers once it passes LimitSpeed / 10, so the combined rate stays near LimitSpeed bytes per
     * second.
     */
    static AtomicInteger limitReadBytes = new AtomicInteger(0);//用于限速本次已经读取的字节数
    /**
     * Only one reader at a time may sleep out the rest of a window and reset limitReadBytes and
     * startTime.
     */
    static Object limitSpeedLock = new Object();// 用于计算限速
    /**
     * A static limit in bytes per second, shared by every downloader. Download reads it on each
     * loop pass, so SetLimitSpeed changes the budget at once for reads already under way.
     */
    public static long LimitSpeed = 1024 * 1024;//限速大小
    /**
     * Download checks this flag on every read. Turning it on after construction keeps the
     * 20480-byte buffer but cuts each read to a tenth of it, 2048 bytes, since the buffer size is
     * worked out only in the constructor.
     */
    public void EnableSpeedLimit(boolean enable){
        _arg.enableSpeedLimit = enable;
    }
    public static void SetLimitSpeed(long limit){
        LimitSpeed = limit;
    }

    /**
     * Download runs a unit for this many attempts: retryCount goes 0 to 1 and 1 to 2 on the two
     * attempts, and reaching 3, which is greater than 2, marks the unit failed.
     */
    private final int DEFAULT_RETRY_COUNT_LIMIT = 2; //默认重试两次
    /**
     * ResetState copies this into _retryCountLimit, so a new value applies from the next
     * StartDownLoad or Refresh. A value of 0 or less falls back to the default.
     */
    private int OVERRIDE_RETRY_COUNT_LIMIT = 0; //重写重试次数
    private int _retryCountLimit = DEFAULT_RETRY_COUNT_LIMIT;

    /**
     * CalcTaskCount recomputes this from the size left to slice before it lays out the slices.
     */
    private long _maxClipSize = 2 * 1024 * 1024;//默认2m
    /**
     * Finish sets this; after that PrepareDownload no longer dispatches units or calls TryFinish.
     */
    private volatile boolean _isComplete = false;
    private int _streamBufferSize = 20 * 1024;//20kb读取源缓冲区大小

    public void SetOverrideRetryCountLimit(int limit){
        OVERRIDE_RETRY_COUNT_LIMIT = limit;
    }
    /**
     * Mirror index used only by the HEAD size probe; each DownloadUnit keeps its own position in
     * the URL list.
     */
    private int _urlIndex = 0;
    private DownloadArg _arg;

    /**
     * Bit mask of ErrorType flags, OR'ed from worker threads, cleared by ResetState and set to
     * None by checkFile on success.
     */
    private int _error;

    /**
     * Halving the value counts the position of the highest set bit. For example, 0x0A (CombineFile
     * | IOException) goes 10, 5, 2, 1, 0, leaving idx 3, so the method returns 8, which is
     * CombineFile.
     */
    public int TopPriorityError(){
        if(Error() == 0)
            return 0;

        int val = Error(),idx = 0;
        while((val = val / 2) != 0){
            idx++;
        }

        return (1 << idx);
    }

    /**
     * Gives bytes per second over the elapsed time: 5242880 bytes after 2500 ms gives 5242880 *
     * 1000 / 2500 = 2097152. It returns 0 when nothing needed downloading (RealNeedDownloadSize ≤
     * 0) or when timing has not started.
     */
    public  long AvgDownloadSpeed(){
        long downloadTime = DownloadTime();
        if(RealNeedDownloadSize <= 0 || _startTime == 0 || downloadTime == 0)
            return 0;
        else
            return (_totalReceived.get() * 1000 / downloadTime);
    }

    /**
     * CalcTaskCount sets _startTime after its resume checks, TryFinish sets _endTime, and
     * checkFile clears both before its one re-download.
     */
    private long _startTime = 0;        // 开始时间
    private long _endTime = 0;			// 结束时间

    /**
     * While running, the time is measured up to now; once TryFinish has stamped _endTime, the
     * value stays fixed.
     */
    public long DownloadTime(){
        if(_startTime == 0)
            return 0;
        else if(_endTime == 0)
            return System.currentTimeMillis() - _startTime;
        else
            return _endTime - _startTime;
    }
    /**
     * Download adds bytes as it writes them. tryContinueCombineFile sets the full size when only
     * combining is left, and checkFile clears it before a re-download.
     */
    private AtomicLong _totalReceived = new AtomicLong(0);//总共收到的字节数
    /**
     * The result is clamped to RealNeedDownloadSize, so progress never passes the bytes this run
     * had to fetch. Until CalcTaskCount sets that field it is -1, so a count of 0 returns -1.
     */
    public long TotalReceived(){
        long nTotalReceived = _totalReceived.get();
        return nTotalReceived > RealNeedDownloadSize ? RealNeedDownloadSize : nTotalReceived;
    }

    /**
     * Replaces the arguments and clears the run state without starting. _streamBufferSize keeps
     * the value set in the constructor.
     */
    public void Refresh(IDownloadArg arg){
        _arg = new DownloadArg(arg);
        _state.set(State.None);
        ResetState();
    }

    /**
     * Clears every per-run counter and flag, then derives the byte range. With split files the
     * caller gives fromIndex and toIndex and the size follows: 100..199 gives 100. Otherwise a
     * known targetSize gives the range 0..targetSize-1. A size of 0 or less is left for
     * StartDownLoad to probe.
     */
    private void ResetState(){
        _error = 0;
        _urlIndex = 0;

        unitFailedCount.set(0);
        downloadingCount.set(0);
        _totalReceived.set(0);

        _isComplete = false;
        _asyncOperationCount.set(0);

        _retryCountLimit = OVERRIDE_RETRY_COUNT_LIMIT > 0 ? OVERRIDE_RETRY_COUNT_LIMIT : DEFAULT_RETRY_COUNT_LIMIT;

        _hasMD5Retry = false;
        _refreshStr = "";

        if(_arg.GetSplitFile()){
            if(_arg.toIndex != _arg.fromIndex)
                _arg.targetSize = _arg.toIndex - _arg.fromIndex + 1;
            else
                Log.e("Unity", "[DownloadHelper] SplitFile but fromindex == toindex: "+_arg.fromIndex +" \r\nPath: " + _arg.destPath);
        }
        else if(_arg.targetSize > 0){
            _arg.fromIndex = 0;
            _arg.toIndex = _arg.targetSize  - 1;
        }
    }

    /**
     * Counts units that ended without success since the last success. While it is above 0,
     * PrepareDownload dispatches nothing new, and TryFinish stops waiting for unfinished units, so
     * the run fails once the running units end. A later success resets it and requeues the failed
     * units.
     */
    private AtomicInteger unitFailedCount = new AtomicInteger(0);

    /**
     * Units dispatched but not yet ended. PrepareDownload increments it before submitting and
     * Download decrements it when its attempt loop exits; TryFinish is attempted only when it
     * reads 0.
     */
    private AtomicInteger downloadingCount = new AtomicInteger(0);

    /**
     * The new mode takes effect at the next dispatch through MaxThreadNum, and in CalcTaskCount's
     * choice of slicing on the next start.
     */
    public void SetIsMultiThread(boolean bIsMultiThread) {
        if (_arg.isMultiThread == bIsMultiThread)
            return;

        _arg.isMultiThread = bIsMultiThread;
    }

    /**
     * A limit set while single-thread mode is on is ignored, so set multi-thread first.
     */
    public void SetThreadLimit(int limit){
        if (!_arg.isMultiThread || _arg.threadLimit == limit)
            return;

        _arg.threadLimit = limit;
    }

    /**
     * Allows one re-download per run after a checksum failure. _refreshStr is then appended to
     * every request URL as a query parameter.
     */
    private boolean _hasMD5Retry = false;
    private String _refreshStr = "";//url链接刷新

    //用于记录有多少异步操作。abort如果此值不为0，说明还没完成异步任务
    private AtomicInteger _asyncOperationCount = new AtomicInteger(0);

    /**
     * Set by StartDownLoad, CheckCarrierDataNetworkAndBackground, Abort and Finish, and read by
     * every worker loop.
     */
    private AtomicInteger _state = new AtomicInteger(State.None);//下载目标在外部用的状态
    // 开始下载
    public void StartDownLoad()
    {
        // A call while Downloading is ignored. Any other state, including Pause and Abort, starts
        // a fresh run through ResetState.
        if(_state.get() == State.Downloading)
            return;
        _state.set(State.Downloading);
        ResetState();

        //要是下载大小为0.首先去要文件大小
        if(_arg.GetTargetSize() <= 0)
        {
            // Counts the probe as pending work, so IsAborting stays true until the probe task
            // returns.
            _asyncOperationCount.incrementAndGet();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (_state.get() != State.Abort) {
                        // Mirrors are tried in order and the first length above 0 wins. For
                        // example, with three URLs where the first two give -1 and 0 and the third
                        // gives 500, targetSize becomes 500 and _urlIndex 2. If all fail, the run
                        // ends through Finish(false) with NetError.
                        _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        while (_arg.targetSize <= 0) {
                            _urlIndex++;
                            if (_urlIndex >= _arg.sourceUrls.length) {
                                _error |= ErrorType.NetError;
                                Finish(false);
                                break;
                            }
                            _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        }

                        if (_arg.targetSize > 0) {
                            // With split files the caller's range stays as given; otherwise the
                            // range now covers the whole probed file.
                            if (!_arg.GetSplitFile()) {//如果不是分割下 自己确定分段
                                _arg.fromIndex = 0;
                                _arg.toIndex = _arg.targetSize - 1;
                            }
                            CalcTaskCount();
                        }
                    }

                    // Decremented whether or not the probe ran, so IsAborting can drop to false
                    // after an Abort.
                    _asyncOperationCount.decrementAndGet();
                }
            });
        }
        else
            CalcTaskCount();
    }

    //用HEAD请求获取文件大小，不下载实体内容
    private long getFileLength(String url) {
        // An empty or null URL returns 0 without setting an error flag, so the caller simply moves
        // to the next mirror.
        if(url == null || "".equals(url)) return 0;

        HttpURLConnection httpconn = null;
        long length = 0;
        int responseCode = -1;

        try {
            httpconn = (HttpURLConnection) new URL(url).openConnection();
            httpconn.setRequestMethod("HEAD");
            httpconn.setConnectTimeout(5 * 1000);
            httpconn.setReadTimeout(5 * 1000);
            httpconn.connect();

            responseCode = httpconn.getResponseCode();

            // getContentLength gives -1 when the header is absent; StartDownLoad treats any result
            // of 0 or less as a failed mirror.
            length = httpconn.getContentLength();

        } catch (Exception e) {
            Log.e("Unity", "[DownloadHelper]getFileLength: ", e.fillInStackTrace());
            // MissingFile is flagged only when the exception comes after getResponseCode has
            // returned 404; any other failure flags NetError.
            if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                _error |= ErrorType.MissingFile;
            }else{
                _error |= ErrorType.NetError;
            }
            return 0;
        } finally {
            if (httpconn != null)
                httpconn.disconnect();
        }

        return length;
    }

    /**
     * Bytes this run still has to fetch: targetSize minus the temp-file bytes CalcTaskCount finds
     * on disk. It stays -1 until then.
     */
    public long RealNeedDownloadSize = -1;
    /**
     * Two ways to skip downloading. If the final temp file already holds the full size, checkFile
     * runs on a pool thread. If a units record file exists, an earlier CombineFiles stopped
     * midway, because it writes the record first and deletes it when done or on a CombineFile
     * error. The saved units are then reloaded and TryFinish resumes combining.
     */
    private boolean tryContinueCombineFile(){
        if(getFinalTempFileSize() == _arg.targetSize){
            // Shows progress as complete. A fresh instance still has RealNeedDownloadSize at -1,
            // so targetSize is used.
            _totalReceived.set(RealNeedDownloadSize <= 0 ? _arg.targetSize : RealNeedDownloadSize);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    checkFile();
                }
            });
            return true;
        }

        //存在单元记录文件说明上次合并没有完成，继续合并
        File unitsRecordFile = new File(getUnitsRecordFilePath());
        if(unitsRecordFile.exists()){
            // loadUnitsArrayFromFile returns null and deletes the record if it cannot be parsed,
            // and then the normal download path follows.
            _allDownloadUnitList = loadUnitsArrayFromFile();
            if(_allDownloadUnitList != null && _allDownloadUnitList.size() > 0){
                _totalReceived.set(RealNeedDownloadSize <= 0 ? _arg.targetSize : RealNeedDownloadSize);

                //进入文件合并流程
                TryFinish();
                return true;
            }

        }

        return  false;
    }

    private LinkedBlockingQueue<DownloadUnit> _toDownloadUnitQueue;    //待下载的下载单元
    private List<DownloadUnit> _allDownloadUnitList;        //下载的所有单元列表
    /**
     * Builds _allDownloadUnitList from the target range and the temp files already on disk, queues
     * the units still needing bytes, then starts dispatching. Example: with 50 MB, multi-thread
     * and nothing on disk, there is no whole-range unit; the clip size is 5 MB and ten slices
     * cover 0..5 MB-1, 5 MB..10 MB-1 and so on.
     */
    private void CalcTaskCount(){
        if(tryContinueCombineFile()) return;

        //清理合并文件
        File file = new File(GetFinalTempPath(_arg.destPath));
        // A partial final temp without a units record cannot be resumed, so it is removed before
        // new pieces are laid out.
        if(file.exists())
            file.delete();

        _allDownloadUnitList = new ArrayList<DownloadUnit>();
        _toDownloadUnitQueue = new LinkedBlockingQueue<DownloadUnit>();

        //减去已经下载的分卷大小
        RealNeedDownloadSize = _arg.targetSize;

        _startTime = System.currentTimeMillis();// 开始时间

        // Multi-thread runs always slice. A single-thread run slices only if slice files from an
        // earlier multi-thread run exist, so those bytes are reused.
        boolean isSliceFile = MaxThreadNum() > 1;//默认分块
        //计算有几个分块文件，检查一下是否存在过，若存在过，表示之前需要切块下载，不能先直接开一个整块下载。
        if(!isSliceFile){
            // The count is based on the full target size, the same way CalcRealDownloadSize counts
            // slices.
            int taskCount = calcTaskCountWithSliceSize(_arg.targetSize);//总目标大小下需要的分块文件数量
            for (int count = 0; count < taskCount; count++)
            {
                String tempSavePath = getSliceUnitFilePath(_arg.destPath, count);
                file = new File(tempSavePath);
                if(file.exists()) {
                    isSliceFile = true;
                    break;
                }
            }
        }

        // Bytes of the range, from its start, that the whole-range unit accounts for. Slices are
        // laid out only for the rest.
        long totalSize = 0;//整块文件已覆盖的大小，剩余部分需要切块下载
        //先检测分卷全块下载文件
        String tempSavePath = getUnSliceUnitFilePath(_arg.destPath);
        DownloadUnit downloadUnit;
        file = new File(tempSavePath);
        // The whole-range unit (index -1) is used when not slicing, or when its file survives from
        // an earlier run.
        if(!isSliceFile||file.exists()) {
            downloadUnit = new DownloadUnit(_arg.sourceUrls, tempSavePath, _arg.fromIndex, _arg.toIndex,-1);
            //查看文件是否存在，存在一样需要加入
            long length = file.length();

            //文件大小相等
            if (length == downloadUnit.targetSize()) {
                RealNeedDownloadSize -= length;

                downloadUnit.finish = true;
                downloadUnit.success = true;
                _allDownloadUnitList.add(downloadUnit);

                totalSize += downloadUnit.targetSize();
            } else if (length <= downloadUnit.targetSize()) {//文件不完整
                RealNeedDownloadSize -= length;

                _allDownloadUnitList.add(downloadUnit);
                if(isSliceFile){
                    if (length > 0) {
                        downloadUnit.finish = true;
                        downloadUnit.success = true;
                        totalSize += length;
                    } else
                        file.delete();

                } else{
                    _toDownloadUnitQueue.add(downloadUnit);
                    totalSize += downloadUnit.targetSize();
                }
            } else {//如果发现存在文件大小超过当前分片大小的  则将文件删除，重新下载
                file.delete();
                if(!isSliceFile) {
                    _allDownloadUnitList.add(downloadUnit);
                    _toDownloadUnitQueue.add(downloadUnit);

                    totalSize += downloadUnit.targetSize();
                }
            }
        }

        //如果此时没有完成分片下载，则初始化分片下载
        if(isSliceFile && totalSize < _arg.targetSize){
            long targetSize = _arg.targetSize - totalSize;
            if(targetSize > 0){
                long fromIndex = _arg.fromIndex + totalSize;
                long toIndex = _arg.toIndex;

                _maxClipSize = calcMaxClipSizeWithSliceSize(targetSize);

                int taskCount = calcTaskCountWithSliceSize(targetSize);

                for (int count = 0; count < taskCount; count++) {
                    // Slice indexes restart at 0 for the part left to fetch, and the last slice is
                    // cut at toIndex when the size does not divide evenly.
                    long from = fromIndex + count * _maxClipSize;
                    long to = Math.min(toIndex, fromIndex + (1 + count) * _maxClipSize - 1);
                    //如果targetSize / maxClipSize 不整除 调整最后一片的长度
                    tempSavePath = getSliceUnitFilePath(_arg.destPath, count);

                    downloadUnit = new DownloadUnit(_arg.sourceUrls, tempSavePath, from, to,count);
                    _allDownloadUnitList.add(downloadUnit);
                    long length = downloadUnit.getFileSize();
                    //文件大小相等
                    if (length == downloadUnit.targetSize()) {
                        RealNeedDownloadSize -= length;

                        downloadUnit.finish = true;
                        downloadUnit.success = true;
                    } else if (length > downloadUnit.targetSize()) {//如果发现存在文件大小超过当前分片大小的  则将文件删除，重新下载
                        file = new File(tempSavePath);
                        file.delete();

                        _toDownloadUnitQueue.add(downloadUnit);
                    } else {//文件不完整
                        // A partial slice is queued, and Download continues it from its current
                        // length.
                        _toDownloadUnitQueue.add(downloadUnit);
                        RealNeedDownloadSize -= length;
                    }
                }
            }
        }


        // If nothing was queued, downloadingCount is 0, so PrepareDownload goes straight to
        // TryFinish and combining.
        PrepareDownload(null);
    }

    //==============================文件切块计算==================================//

    public static long calcMaxClipSizeWithSliceSize(long nSliceSize){
        return Math.max(Math.min(nSliceSize/10, 8 * 1024 * 1024),1 * 1024 * 1024);
    }

    /**
     * The count of clip-sized pieces, rounded up. For example, 5 MB gives 5, 200 MB gives 25, and
     * any size up to the clip size gives 1.
     */
    public static int calcTaskCountWithSliceSize(long nSliceSize){
        long maxClipSize = calcMaxClipSizeWithSliceSize(nSliceSize);
        int taskCount = nSliceSize > maxClipSize ? (int) Math.ceil(nSliceSize * 1.0 / maxClipSize) : 1;//总目标大小下需要的分块文件数量
        return taskCount;
    }

    public static String getUnSliceUnitFilePath(String sMainPath){
        return String.format(Locale.getDefault(),"%s%s%d%s",sMainPath,TempMarkStr,-1,TempExtension);
    }

    public static String getSliceUnitFilePath(String sMainPath,int nIndex){
        return String.format(Locale.getDefault(),"%s%sSlice_%d%s",sMainPath,TempMarkStr,nIndex,TempExtension);
    }

    /**
     * Called at the start and by every finishing worker. Holding the monitor keeps the requeue,
     * dispatch and finish decisions of several threads from interleaving. When a unit succeeds,
     * each unit that ended unsuccessfully is requeued with a fresh retry allowance; when one
     * fails, its error bits are merged into _error.
     */
    private void PrepareDownload(DownloadUnit unit){
        _asyncOperationCount.incrementAndGet();
        synchronized (this){
            if(_state.get() != State.Abort && !_isComplete) {
                if(unit != null){
                    if(unit.success){
                        //有单元下载成功时，把之前失败的单元重新加入下载队列
                        for(int count = 0; count < _allDownloadUnitList.size(); count++){
                            DownloadUnit singleUnit = _allDownloadUnitList.get(count);
                            if(singleUnit.finish && !singleUnit.success){
                                singleUnit.finish = false;
                                singleUnit.retryCount = 0;
                                _toDownloadUnitQueue.add(singleUnit);
                            }
                        }
                    }else{
                        //更新错误状态
                        _error |=unit.error;
                    }
                }

                // Dispatch stops on Abort, on an empty queue, after any failure since the last
                // success, or when the thread cap is reached.
                while(_state.get() != State.Abort && _toDownloadUnitQueue.size() > 0 && unitFailedCount.get() == 0 && downloadingCount.get() < MaxThreadNum()) {
                    final DownloadUnit finalUnit = _toDownloadUnitQueue.poll();

                    // Counted before submit, so a concurrent PrepareDownload cannot see 0 and call
                    // TryFinish before this unit's thread starts.
                    downloadingCount.incrementAndGet();
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            Download(finalUnit);
                        }
                    });
                }

                //没有正在下载的单元时尝试结束
                if(downloadingCount.get() == 0)
                    TryFinish();
            }
        }
        _asyncOperationCount.decrementAndGet();
    }

    //==============================对外接口==================================//

    public int Error(){
        // A bit mask of ErrorType flags; TopPriorityError reduces it to one flag.
        return _error;
    }
    //====================================================================//

    private void Download(DownloadUnit unit)
    {
        // Pending work for IsAborting; it is decremented at the end, after PrepareDownload
        // returns.
        _asyncOperationCount.incrementAndGet();

        // Each worker has its own buffer, sized once in the constructor.
        byte[] buffer = new byte[_streamBufferSize];

        // 没有完成不断尝试 网络太差链接不上需要重试
        while (_state.get() != State.Abort && !unit.finish && unit.retryCount <= _retryCountLimit)
        {
            // The lock serializes the network and background checks across workers. On Pause the
            // loop exits and the unit is requeued further down.
            synchronized (_downloadingCheckLock){
                if(_state.get() == State.Pause) {
                    break;
                }
                else if(_state.get() == State.Downloading)
                    CheckCarrierDataNetworkAndBackground();
            }
            // Snapshot used by the catch blocks to tell whether any bytes arrived anywhere during
            // this attempt.
            long oldReceived = _allReceived.get();

            unit.retryCount++;
            // The attempt that pushes retryCount past the limit is not made; the unit ends as
            // failed and the loop condition then exits.
            if(unit.retryCount > _retryCountLimit){
                unit.finish = true;
                unit.success = false;
                continue;
            }

            InputStream input = null;
            File file = null;
            int len = 0;                //最近一次读取的字节数
            long sumSize = 0;			// 记录读取的字节数
            long currentSize = 0;       //在此unit已经下载的大小
            int code = -1;
            HttpURLConnection httpconn = null;
            FileOutputStream fos = null;

            try
            {
                file = new File(unit.tempSavePath);
                // Bytes already on disk, so the request resumes after them.
                currentSize = file.length();
                // The stream is opened in append mode, so new bytes follow the ones already saved.
                fos = CreateFileStream(unit.tempSavePath);

                // 先判断文件大小是否匹配
                if (currentSize >= unit.targetSize()){//文件下载好了
                    if(currentSize == unit.targetSize()) {
                        //直接合并
                        unit.finish = true;
                        unit.success = true;
                    }else{
                        file.delete();
                    }
                }else{
                    // After a checksum retry, a URL without '?' gets "?" plus _refreshStr and one
                    // with '?' gets "&" plus _refreshStr.
                    String requestUrl = unit.curUrl() + (_hasMD5Retry ? (unit.curUrl().contains("?") ? "&" : "?") + _refreshStr : "");
                    httpconn = (HttpURLConnection) new URL(requestUrl).openConnection();
                    httpconn.setRequestMethod("GET");
                    httpconn.setRequestProperty("Connection", "close");
                    httpconn.setConnectTimeout(5 * 1000);
                    httpconn.setReadTimeout(5 * 1000);

                    // Example: a unit of 4194304..8388607 with 1000 bytes saved sends
                    // "bytes=4195304-8388607".
                    httpconn.setRequestProperty("Range", "bytes=" + (unit.from+currentSize) +  "-" + unit.to);
                    httpconn.connect();
                    code = httpconn.getResponseCode();

                    // A 200 ignores the Range and carries the whole file, which fits only a unit
                    // covering the whole file with nothing saved yet. Otherwise the saved part is
                    // deleted, so the next attempt asks from the unit's start.
                    boolean wholeFile = code == HttpURLConnection.HTTP_OK && unit.from + currentSize == 0 && httpconn.getContentLength() == unit.targetSize();
                    if (code != HttpURLConnection.HTTP_PARTIAL && !wholeFile)
                    {
                        if(HttpURLConnection.HTTP_NOT_FOUND == code) {
                            _error |= ErrorType.MissingFile;
                        }else{
                            _error |= ErrorType.NetError;
                        }
                        if(code == HttpURLConnection.HTTP_OK)
                            file.delete();
                        // No exception is thrown here, so this attempt is used up and the next one
                        // goes to the next mirror.
                        unit.switchNextUrl();
                        Log.e("Unity", "[DownloadHelper]responseCode:" + code);
                    }
                    else
                    {
										    /*  处理 InputStream */
                        input = httpconn.getInputStream();

                        // Reads until end of stream, Abort or Pause; a Pause leaves the unit
                        // unfinished for requeueing.
                        while (_state.get() != State.Abort)
                        {
                            synchronized (_downloadingCheckLock) {
                                if(_state.get() == State.Pause)
                                    break;
                                else if(_state.get() == State.Downloading)
                                    CheckCarrierDataNetworkAndBackground();
                            }
                            // Once the window's budget is used (104857 bytes at 1 MB/s), the
                            // thread sleeps out the rest of the 100 ms and opens a new window. The
                            // continue makes the check run again before the next read.
                            if (_arg.enableSpeedLimit && limitReadBytes.get() > LimitSpeed / 10) {
                                synchronized (limitSpeedLock) {
                                    long currentTime = System.currentTimeMillis();
                                    long diffTime = currentTime - startTime;
                                    if (diffTime < 100) {
                                        Thread.sleep(100 - diffTime);
                                    }
                                    limitReadBytes.set(0);
                                    startTime = System.currentTimeMillis();
                                }
                                continue;
                            }

                            // The cap is a tenth of the buffer under a speed limit, so each read
                            // adds only a small step to the window's count.
                            len = input.read(buffer, 0, _arg.enableSpeedLimit ? _streamBufferSize / 10 : _streamBufferSize);
                            // read gives -1 at end of stream, which ends the loop the same way an
                            // Abort does.
                            if (len <= 0 || _state.get() == State.Abort)
                                break;

                            sumSize += len;
                            if(_arg.enableSpeedLimit){
                                limitReadBytes.addAndGet(len);
                            }

                            /*
                             ** 把从服务器段读取到的数据写入文件
                             */
                            fos.write(buffer, 0, len);
                            // Flushing after every write keeps the file length equal to the bytes
                            // received, which the resume logic relies on.
                            fos.flush();

                            _totalReceived.addAndGet(len);
                            _allReceived.addAndGet(len);
                        }
                        fos.flush();

                        // End of stream while still Downloading marks the unit successful; after a
                        // Pause or Abort it stays unfinished.
                        if (_state.get() == State.Downloading) {
                            unit.finish = true;
                            unit.success = true;
                        }
                    }
                }
            } catch (ConnectException e) {
                // A refused connection while the device still reports a reachable network is
                // counted as for SocketException: the attempt is used up unless bytes moved, and the
                // next attempt uses the next mirror. When offline, the thread waits 1.5 s and the
                // attempt is used up. This catch must stay above SocketException, of which
                // ConnectException is a subclass.
                if(InternetUtil.IsNetWorkReachable()) {
                    if(sumSize > 0 || _allReceived.get() > oldReceived)
                        unit.retryCount = 0;
                    unit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            }catch (SocketException e){
                //有数据收到说明网络可用，重置重试次数
                if(sumSize > 0 || _allReceived.get() > oldReceived)
                    unit.retryCount = 0;
                // code is still -1 if the failure came before getResponseCode returned, so then
                // NetError is flagged.
                if(code == HttpURLConnection.HTTP_NOT_FOUND) {
                    _error |= ErrorType.MissingFile;
                }else{
                    _error |= ErrorType.NetError;
                }
                // The next attempt for this unit goes to the next mirror, wrapping to the first.
                unit.switchNextUrl();
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } catch (SocketTimeoutException e) {
                // Handled like SocketException but not logged; bytes received during the attempt
                // restore the retry allowance.
                if(sumSize > 0 || _allReceived.get() > oldReceived)
                    unit.retryCount = 0;
                if(code == HttpURLConnection.HTTP_NOT_FOUND) {
                    _error |= ErrorType.MissingFile;
                }else{
                    _error |= ErrorType.NetError;
                }
                unit.switchNextUrl();
            } catch (UnknownHostException e) {
                // As for ConnectException: when reachable, the attempt is used up unless bytes
                // moved and the next mirror is used; when not, the thread waits 1.5 s.
                if(InternetUtil.IsNetWorkReachable()) {
                    if(sumSize > 0 || _allReceived.get() > oldReceived)
                        unit.retryCount = 0;
                    unit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } catch(SSLException e){
                // Same handling as UnknownHostException. This catch must stay above the
                // IOException catch, because SSLException is a subclass of it.
                if(InternetUtil.IsNetWorkReachable()) {
                    if(sumSize > 0 || _allReceived.get() > oldReceived)
                        unit.retryCount = 0;
                    unit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } catch(IOException e){
                //硬盘满了
                if(file != null && len > file.getUsableSpace()){
                    unit.finish = true;
                    unit.success = false;
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Unity", "[DownloadHelper]HardDiskFullException");
                } else {
                    _error |= ErrorType.IOException;
                    Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                }
            } catch (Exception e) {
                // Also catches an InterruptedException from the speed-limit sleep; the attempt is
                // used up.
                _error |= ErrorType.Exception;
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } finally {
                // Connection and streams are closed after every attempt, and the next attempt
                // opens new ones.
                if (httpconn != null){
                    httpconn.disconnect();
                }

                if(fos != null)
                    try {
                        fos.close();
                    } catch (Exception e) {

                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }

                if (input != null){
                    try {
                        input.close();
                    } catch (Exception e) {

                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }
                }
            }
        }

        // Decremented before PrepareDownload, so its dispatch and finish checks do not count this
        // unit.
        downloadingCount.decrementAndGet();

        // A paused unit goes back on the queue with a fresh retry allowance. Dispatch resumes when
        // a later check leaves Pause and calls PrepareDownload(null).
        if(_state.get() == State.Pause){
            unit.finish = false;
            unit.success = false;
            unit.retryCount = 0;
            _toDownloadUnitQueue.add(unit);
        }else if(_state.get() != State.Abort) {
            if(unit.success)
                unitFailedCount.set(0);
            else
                unitFailedCount.incrementAndGet();
            PrepareDownload(unit);
        }

        _asyncOperationCount.decrementAndGet();
    }
    /**
     * Held by workers around each call to CheckCarrierDataNetworkAndBackground.
     */
    private Object _downloadingCheckLock = new Object();
    /**
     * Both flags are read only in CheckCarrierDataNetworkAndBackground, so changes apply at the
     * next check.
     */
    private boolean _allowDownloadInBackground = true;//允许后台下载
    private boolean _allowCarrierDataNetworkDownload = true;//允许运营商网络下载
    /**
     * Time of the last real check, so that checks run at most every 333 ms.
     */
    private long _carrierDataNetworkCheckTimer = System.currentTimeMillis();
    /**
     * Calls within 333 ms of the last real check return at once. Each flag combination decides
     * whether BackgroundUtil.IsBackGround() or InternetUtil.IsCarrierDataNetwork() forces a Pause.
     * On pausing, a pool task calls this method every 333 ms while paused; once the condition
     * clears it sets Downloading and calls PrepareDownload(null) to requeue dispatch.
     */
    private void CheckCarrierDataNetworkAndBackground(){
        if(System.currentTimeMillis() - _carrierDataNetworkCheckTimer <= 333)
            return;

        _carrierDataNetworkCheckTimer = System.currentTimeMillis();
        // With both allowed nothing pauses, but an existing Pause, for example one left after a
        // flag change, is lifted.
        if(_allowDownloadInBackground && _allowCarrierDataNetworkDownload){//支持后台下载，支持4g下载
            if(_state.get() == State.Pause) {
                _state.set(State.Downloading);
                PrepareDownload(null);
            }
        }else if(!_allowDownloadInBackground && _allowCarrierDataNetworkDownload){//不支持后台下载，支持4g下载。要判断运行状态
            // Only the background state matters here.
            boolean isBackground = BackgroundUtil.IsBackGround();
            if(_state.get() == State.Downloading && isBackground) {
               _state.set(State.Pause);
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();//循环检测
                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else if(_state.get() == State.Pause && !isBackground){//后台恢复运行状态
                _state.set(State.Downloading);
                PrepareDownload(null);
            }
        }else if(_allowDownloadInBackground && !_allowCarrierDataNetworkDownload){//支持后台下载，不支持4g下载。
            // Only the carrier-data network state matters here.
            boolean isCarrierData = InternetUtil.IsCarrierDataNetwork();
            if(_state.get() == State.Downloading && isCarrierData) {
                _state.set(State.Pause);
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();//循环检测
                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else if(_state.get() == State.Pause && !isCarrierData){//网络恢复运行状态
                _state.set(State.Downloading);
                PrepareDownload(null);
            }
        }else if(!_allowDownloadInBackground && !_allowCarrierDataNetworkDownload){//不支持后台下载，不支持4g下载。要判断运行状态与网络状态
            // Either condition pauses, and only both clearing resumes.
            boolean isBackground = BackgroundUtil.IsBackGround(), isCarrierData = InternetUtil.IsCarrierDataNetwork();
            if(_state.get() == State.Downloading && (isBackground || isCarrierData)) {
                _state.set(State.Pause);
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (_state.get() == State.Pause) {
                            CheckCarrierDataNetworkAndBackground();//循环检测
                            try {
                                Thread.sleep(333);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else if(_state.get() == State.Pause && (!isBackground && !isCarrierData)){//后台或者网络符合条件恢复运行状态
                _state.set(State.Downloading);
                PrepareDownload(null);
            }
        }
    }

    //尝试结束
    private void TryFinish(){
        // With no failures pending, combining waits until every unit is finished. After a failure,
        // this wait is skipped so the job can end.
        if(unitFailedCount.get()==0){
            for(int count = 0; count < _allDownloadUnitList.size(); count++) {
                DownloadUnit singleUnit = _allDownloadUnitList.get(count);
                if(!singleUnit.finish)
                    return;
            }
        }

        // The end time is stamped before either outcome, freezing DownloadTime.
        _endTime = System.currentTimeMillis();
        // Any unsuccessful unit fails the whole job, including one that was never dispatched.
        for(int count = 0; count < _allDownloadUnitList.size(); count++) {
            DownloadUnit singleUnit = _allDownloadUnitList.get(count);
            if(!singleUnit.success)
            {
                Finish(false);
                return;
            }
        }

        // Aborted jobs stop here without a callback, and files on disk stay for a later resume.
        if(_state.get() == State.Abort)
            return;

        // Combining runs on a pool thread, off the worker that called TryFinish.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                boolean bCombineSuccess = CombineFiles();
                if(_state.get() == State.Abort)
                    return;

                //校验合成文件
                if(bCombineSuccess){
                    checkFile();
                } else{
                    Finish(false);
                }
            }
        });

    }

    //==============================文件合并==============================//
    private void checkFile(){
        // Verifies the combined file and, on success, renames it onto destPath and clears _error.
        // A check type other than 0, 1 or 2 always fails the check.
        _asyncOperationCount.incrementAndGet();
        //未填写算法（0：不校验，1：MD5，2：CRC32）
        if(_arg.checkAlgorithmType == 0){
            SaveFile();
            _error = ErrorType.None;
            Finish(true);
        }
        else {//检测文件的正确性
            boolean passed = false;
            if(_arg.checkAlgorithmType == 1){
                passed = checkMD5();//如果文件存在读取md5与目标匹配
            }
            else if(_arg.checkAlgorithmType == 2)
                passed = checkCrc32();
            else{
                passed = false;
            }

            // If aborted while hashing, no callback is made and the combined file is kept.
            if(!IsAbort()) {
                //检测通过 结束
                if (passed == true) {
                    SaveFile();
                    _error = ErrorType.None;
                    Finish(true);
                }
                else {
                    _error |= ErrorType.CheckFail;

                    //删除合成文件（包含历史合成文件和上一次未校验过的文件）
                    File combineFile = new File(GetFinalTempPath(_arg.destPath));
                    // Combining already deleted the piece files, so CalcTaskCount finds nothing on
                    // disk and downloads the whole range again.
                    combineFile.delete();

                    //如果有md5检测，尝试重新下载一次
                    if(_hasMD5Retry == false){
                        // Only one re-download per run: this path calls CalcTaskCount directly,
                        // not ResetState, so the flag stays set and a second failure ends with
                        // Finish(false).
                        _hasMD5Retry = true;

                        java.util.Calendar cd = java.util.Calendar.getInstance();
                        // A query value built from the current date and time, which makes the
                        // re-download's URLs differ from the earlier requests.
                        _refreshStr = "Time=" + cd.get(Calendar.YEAR) + (cd.get(Calendar.MONTH) + 1) + cd.get(Calendar.DATE)
                                + cd.get(Calendar.HOUR_OF_DAY) + cd.get(Calendar.MINUTE);
                        // Progress and timing restart for the re-download; CalcTaskCount sets
                        // _startTime again.
                        _totalReceived.set(0);
                        _endTime = 0;
                        _startTime = 0;
                        CalcTaskCount();
                    } else {
                        Finish(false);
                    }
                }
            }
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * An empty expected value passes. The comparison uses String.equals, so it is case-sensitive
     * and must match the form CheckAlgorithmUtil returns.
     */
    private boolean checkMD5(){
        if (_arg.md5 == null || "".equals( _arg.md5)){
            //没有md5就默认正确
            return true;
        } else {
            String md5 = CheckAlgorithmUtil.getMD5FromFile(GetFinalTempPath(_arg.destPath));
            if(md5 != null && !"".equals(md5) && md5.equals(_arg.md5)){
                return true;
            }else
                return false;
        }
    }
    private boolean checkCrc32(){
        // An expected value of 0 skips the check, and a computed value of 0 always fails.
        if (_arg.crc32  == 0){
            //没有crc32就默认正确
            return true;
        } else {
            int crc = CheckAlgorithmUtil.getCrc32FromFile(GetFinalTempPath(_arg.destPath));
            if(crc != 0 && crc == _arg.crc32){
                return true;
            }else
                return false;
        }
    }

    private long getFinalTempFileSize(){
        File combineFile = new File(GetFinalTempPath(_arg.destPath));
        if(combineFile.exists()){
            return combineFile.length();
        }
        return 0;
    }

    //合成文件的临时存放路径
    private static String GetFinalTempPath(String destPath){
        // Combined file before verification, e.g. "a.bin.finalTemp"; SaveFile renames it onto
        // destPath.
        return destPath + ".finalTemp";
    }

    private String getUnitsRecordFilePath(){
        // Written by CombineFiles at the start of combining; its presence tells
        // tryContinueCombineFile to resume.
        return _arg.destPath +".unitsRecordFile";
    }

    /**
     * Shows the notification only when the job is not part of a group and the app is in the
     * background. State is set to None before OnComplete, so the callback can start the download
     * again.
     */
    private void Finish(boolean isSuccess)
    {
        //通知栏回调 无论是失败还是成功
        if(!_arg.isGroupTask && BackgroundUtil.IsBackGround()){
            if(isSuccess){
                if(_arg.sucNotificationStr != null && !_arg.sucNotificationStr.equals("") ){
                    NotificationUtil.ShowNotification(_arg.sucNotificationStr);
                }
            }else{
                if(_arg.failNotificationStr != null && !_arg.failNotificationStr.equals("") ) {
                    NotificationUtil.ShowNotification(_arg.failNotificationStr);
                }
            }
        }

        _state.set(State.None);
        _isComplete = true;
        _arg.OnComplete(isSuccess);

    }

    //合并
    private Boolean CombineFiles(){
        // Returns true only when the final temp file holds all pieces in order.
        _asyncOperationCount.incrementAndGet();

        boolean isSuccess = true;
        FileInputStream in = null;
        FileOutputStream out = null;

        //做一次安全判断
        if(_allDownloadUnitList.size() == 0){
            // With no units there is nothing to combine, so the CombineFile cleanup further down
            // runs.
            isSuccess = false;

            Log.e("Unity", "[DownloadHelper] combine file error _allDownloadUnitList.size() == 0;"+_arg.destPath);
            _error |= ErrorType.CombineFile;
        }

        long combinedSize = 0;//合并到当前合成文件的总文件大小
        if(isSuccess){
            // Sorting by index puts the whole-range unit (-1) first and the slices in order after
            // it.
            Collections.sort(_allDownloadUnitList);

            //将下载文件清单列表持久化
            saveUnitsArrayToFile();

            // The record is written before any rename, so an interrupted combine can be resumed.
            combinedSize = getFinalTempFileSize();
            // On a fresh combine, the first piece becomes the final temp by renaming instead of
            // copying.
            if (combinedSize == 0)
            {
                File finalTempFile = new File(GetFinalTempPath(_arg.destPath));
                if(finalTempFile.exists()){
                    finalTempFile.delete();
                }
                //将第一个分块文件直接作为合成文件
                File firstFile = new File(_allDownloadUnitList.get(0).tempSavePath);
                firstFile.renameTo(finalTempFile);
            }
        }

        //用流将零碎分片文件合并
        if(isSuccess && _allDownloadUnitList.size()>1){
            byte[] buffer = new byte[_streamBufferSize];
            File combineFile = null;
            int readSize =0;

            if(combinedSize > 0){
                // A non-empty final temp file is left over from an interrupted combine.
                // Subtracting the bytes before unit 1, which unit 0 holds (a partial whole-range
                // unit holds fewer than its range), leaves the bytes of later units that were
                // already appended. For example, a 4 MB unit 0 and a 7 MB temp file give 3 MB to
                // skip.
                combinedSize -= _allDownloadUnitList.get(1).from - _allDownloadUnitList.get(0).from;//容错
            }

            try {
                combineFile = new File(GetFinalTempPath(_arg.destPath));
                DownloadUnit combineUnit;
                out = CreateFileStream(GetFinalTempPath(_arg.destPath));

                // Starts at 1 because the first piece already is the final temp file.
                for(int count = 1; count < _allDownloadUnitList.size(); count++) {
                    if(IsAbort()){
                        isSuccess = false;
                        break;
                    }
                    else if(isSuccess){
                        combineUnit = _allDownloadUnitList.get(count);

                        long targetSize = combineUnit.targetSize();
                        // combinedSize is what is left of the bytes already appended. For example,
                        // with 3 MB left and units of 2 MB each: unit 1 is fully appended, so it
                        // is skipped and 1 MB remains; unit 2 then skips its first 1 MB and
                        // appends the rest.
                        if (combinedSize < targetSize){
                            //检查一下文件大小
                            long unitFileSize = combineUnit.getFileSize();
                            // A piece must be exactly its range length; any other size fails the
                            // combine and the piece is deleted.
                            if(unitFileSize == combineUnit.targetSize()){
                                //将当前读取文件添加至总文件
                                in = combineUnit.getReadStream();
                                if(in != null){
                                    //已合并过的部分就跳过
                                    if (combinedSize > 0){
                                        in.skip(combinedSize);
                                        combinedSize = 0;
                                    }

                                    while (true){
                                        if(IsAbort()){
                                            isSuccess = false;
                                            break;
                                        }
                                        readSize = in.read(buffer, 0, _streamBufferSize);
                                        if(readSize <= 0 || IsAbort())
                                            break;
                                        out.write(buffer, 0, readSize);
                                    }

                                    // Deleting after each append means a resume never needs a
                                    // piece that was fully appended.
                                    in.close();
                                    //要是此时没有被中断，可以证明当前文件已经合并的
                                    if(isSuccess)
                                        combineUnit.deleteTempFile();
                                    in = null;
                                }else{
                                    isSuccess = false;
                                    _error |= ErrorType.CombineFile;
                                }
                            }else{
                                isSuccess = false;
                                _error |= ErrorType.CombineFile;
                                Log.e("Unity", "[DownloadHelper] combine file but length("+unitFileSize+") not match:"+combineUnit.tempSavePath);

                                //当当前文件已经被处理,但不是预期大小，删除
                                combineUnit.deleteTempFile();
                            }
                        }
                        else{
                            combinedSize -= combineUnit.targetSize();
                            combineUnit.deleteTempFile();
                        }
                    }

                }

                out.flush();
                out.close(); // 释放资源
                // Set to null so the finally block does not close it again.
                out =null;
            } catch (IOException e) {
                isSuccess = false;
                //硬盘满了
                if(combineFile != null && readSize > combineFile.getUsableSpace()){
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Unity", "[DownloadHelper]HardDiskFullException");
                }
                _error |= ErrorType.CombineFile;

                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } catch (Exception e) {
                isSuccess = false;
                _error |= ErrorType.CombineFile;
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            }finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }
                    in = null;
                }
                if(out != null){
                    try {
                        out.close();
                    } catch (IOException e) {

                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }
                    out = null;
                }
            }
        }

        // On success the record and leftover pieces go; the first piece was renamed away earlier.
        if(isSuccess){
            //删除合并记录
            deleteUnitsArrayRecordFile();

            //删除未合并文件
            for(int count = 1; count < _allDownloadUnitList.size(); count++) {
                _allDownloadUnitList.get(count).deleteTempFile();
            }
        }else if((_error & ErrorType.CombineFile) != 0){//文件合并异常 下次从最初文件重新开始下载
            //删除合并记录
            deleteUnitsArrayRecordFile();

            //删除合并及未合并文件
            for(int count = 1; count < _allDownloadUnitList.size(); count++) {
                _allDownloadUnitList.get(count).deleteTempFile();
            }

            File finalTempFile = new File(GetFinalTempPath(_arg.destPath));
            if(finalTempFile.exists()){
                finalTempFile.delete();
            }

        }

        _asyncOperationCount.decrementAndGet();
        return isSuccess;
    }

    /**
     * Replaces the record with the current unit list. Write failures are only logged, and then an
     * interrupted combine cannot be resumed.
     */
    private void saveUnitsArrayToFile(){
        deleteUnitsArrayRecordFile();

        OutputStreamWriter write = null;
        FileOutputStream stream = null;
        try {
            String unitsRecordFilePath = getUnitsRecordFilePath();
            stream = CreateFileStream(unitsRecordFilePath);
            write = new OutputStreamWriter(stream);
            String unitsArrayJsonStr = units2Json();
            write.write(unitsArrayJsonStr);
            write.flush();
            write.close();

            stream.flush();
            stream.close();
        } catch (IOException e) {
            Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
        } catch (JSONException e) {
            Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
        } finally{
            if(write != null){
                try {
                    write.close();
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                }
                write = null;
            }
            if(stream != null){
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                }
                stream = null;
            }
        }
    }

    private void deleteUnitsArrayRecordFile(){
        File file = new File(getUnitsRecordFilePath());
        if(file!=null && file.exists())
            file.delete();
    }

    /**
     * Reads the record one char at a time and parses it. On a read or parse error it returns null
     * and deletes the record, so a broken record is not tried again.
     */
    List<DownloadUnit> loadUnitsArrayFromFile(){
        List<DownloadUnit> units = null;
        File file = new File(getUnitsRecordFilePath());
        if(file.exists()){
            Reader reader = null;
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);

                reader = new InputStreamReader(is);
                StringBuffer sb = new StringBuffer();
                int c;
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
                reader.close();
                units = json2Units(sb.toString());


            } catch (IOException e) {
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } catch (JSONException e) {
                Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
            } finally {
                if(reader != null){
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }
                    reader = null;
                }

                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("Unity", "[DownloadHelper]"+e.toString(),e.fillInStackTrace());
                    }
                    is = null;
                }
            }
        }

        if(units == null){
            deleteUnitsArrayRecordFile();
        }

        return units;
    }

    /**
     * An existing file at destPath is deleted first, then the verified final temp is renamed onto
     * it.
     */
    private void SaveFile()
    {
        final String tempPath = GetFinalTempPath(_arg.destPath);
        File destFile = new File(_arg.destPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        File tempFile = new File(tempPath);
        tempFile.renameTo(destFile);

    }

    /**
     * One inclusive byte range written to its own temp file. Index -1 marks the whole-range unit
     * and 0 or more a slice. finish and success are volatile because workers write them and other
     * threads read them in PrepareDownload and TryFinish.
     */
    private class DownloadUnit implements Comparable<DownloadUnit>
    {
        public String[] sourceUrl;
        public String tempSavePath;

        public long from;

        public long to;

        public int index;

        public volatile boolean finish = false;

        public volatile boolean success = false;

        /**
         * Attempts made in the current round; PrepareDownload resets it when it requeues the unit.
         */
        public int retryCount = 0;

        public int error = ErrorType.None;

        public DownloadUnit(String[] sourceUrl, String tempSavePath, long from, long to, int index)
        {
            this.sourceUrl = sourceUrl;
            this.tempSavePath = tempSavePath;
            this.from = from;
            this.to = to;

            this.index = index;
        }

        /**
         * The range is inclusive: 0..1048575 gives 1048576.
         */
        public long targetSize(){return to - from + 1;}

        public long getFileSize()
        {
            long length = 0;

            File file = new File(tempSavePath);
            if (file.exists())
            {
                length = file.length();
            }

            return length;
        }

        /**
         * Each unit starts at the first URL, whatever mirror the size probe settled on.
         */
        private int _urlIndex = 0;
        public String curUrl(){
            return sourceUrl[_urlIndex];
        }

        /**
         * Wraps around: with three URLs, index 2 goes to 0.
         */
        public void switchNextUrl(){
            _urlIndex = (++_urlIndex)%sourceUrl.length;
        }

        /**
         * Returns null instead of throwing when the file is absent; CombineFiles counts that as a
         * CombineFile error.
         */
        public FileInputStream getReadStream() throws FileNotFoundException {
            if(new File(tempSavePath).exists())
                return new FileInputStream(tempSavePath);
            else{
                Log.e("Unity", "Can't get read stream:"+tempSavePath);
            }

            return null;
        }

        public void deleteTempFile(){
            File file = new File(tempSavePath);
            if(file != null && file.exists()){
               file.delete();
            }
        }

        /**
         * Subtraction is enough here, since indexes run from -1 to the slice count.
         */
        @Override
        public int compareTo(DownloadUnit o) {
            return index - o.index;
        }
    }

    /**
     * Produces {"units":[...]}, where each entry has TempSavePath, From, To, Index, Finish,
     * Success and a "urls" array of {"url": ...}. Retry counts and mirror positions are not saved.
     */
    private String units2Json() throws JSONException {

        JSONArray jsonArray = new JSONArray();

        for(int count = 0; count < _allDownloadUnitList.size(); count++) {
            DownloadUnit singleUnit = _allDownloadUnitList.get(count);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("TempSavePath",singleUnit.tempSavePath);
            jsonObj.put("From",singleUnit.from);
            jsonObj.put("To",singleUnit.to);
            jsonObj.put("Index",singleUnit.index);
            jsonObj.put("Finish",singleUnit.finish);
            jsonObj.put("Success",singleUnit.success);


            JSONArray urls = new JSONArray();
            for(int i = 0;i< singleUnit.sourceUrl.length;i++){
                JSONObject urlObj = new JSONObject();
                urlObj.put("url",singleUnit.sourceUrl[i]);
                urls.put(urlObj);
            }
            jsonObj.put("urls",urls);
            jsonArray.put(jsonObj);
        }

        JSONObject mainObj = new JSONObject();
        mainObj.put("units",jsonArray);

        return mainObj.toString();
    }

    /**
     * A missing key throws JSONException, which loadUnitsArrayFromFile catches, discarding the
     * whole record.
     */
    private List<DownloadUnit> json2Units(String sJson) throws JSONException {
        List<DownloadUnit> units = new ArrayList<DownloadUnit>();

        JSONObject mainObj = new JSONObject(sJson);
        JSONArray jsonArray = mainObj.getJSONArray("units");
        for(int count = 0; count < jsonArray.length(); count++) {
            JSONObject jsonObj = jsonArray.getJSONObject(count);
            String tempSavePath = jsonObj.getString("TempSavePath");
            long from = jsonObj.getLong("From");
            long to = jsonObj.getLong("To");
            int index = jsonObj.getInt("Index");
            boolean finish = jsonObj.getBoolean("Finish");
            boolean success = jsonObj.getBoolean("Success");

            JSONArray urls = jsonObj.getJSONArray("urls");
            String[] urlArray = new String[urls.length()];
            for(int i = 0;i<urls.length();i++){
                urlArray[i] = urls.getJSONObject(i).getString("url");
            }

            DownloadUnit downloadUnit = new DownloadUnit(urlArray, tempSavePath, from, to,index);
            downloadUnit.finish = finish;
            downloadUnit.success = success;
            units.add(downloadUnit);
        }

        return  units;
    }
    //================//

    private FileOutputStream CreateFileStream(String savePath)throws IOException
    {
        // Creates the parent folders and an empty file when needed, then opens the file in append
        // mode.
        File file = new File(savePath);
        if(file!=null)
        {
            if(file.exists() == false)
            {
                createParentPath(file);

                file.createNewFile();
            }
        }

        return new FileOutputStream(savePath,true);
    }

    /**
     * mkdirs creates the whole chain at once, so the recursive call finds the parent present and
     * stops.
     */
    private static void createParentPath(File path)
    {
        File parentFile = path.getParentFile();
        if(parentFile!=null)
        {
            if(parentFile.exists() == false)
            {
                parentFile.mkdirs();

                createParentPath(parentFile);
            }
        }
    }

    /**
     * Only sets the flag. Workers stop at their next check, and IsAborting stays true until
     * pending async operations return.
     */
    public void Abort()
    {
        _state.set(State.Abort);
    }

    /**
     * True while aborted work is still unwinding; once it returns false, no counted work of this
     * job is still running.
     */
    public boolean IsAborting(){
        return _state.get() == State.Abort && _asyncOperationCount.get() > 0;
    }

    public boolean IsAbort(){
        return _state.get() == State.Abort ;
    }

    /**
     * Takes effect at the next throttled check, within about 333 ms while a unit is running.
     */
    public void SetAllowDownloadInBackground(boolean allow){
        _allowDownloadInBackground = allow;
    }

    public void SetAllowCarrierDataNetworkDownload(boolean allow){
        _allowCarrierDataNetworkDownload = allow;
    }

    public void SetSucNotificationStr(String sSucNotification){
        _arg.sucNotificationStr = sSucNotification;
    }

    public void SetFailNotificationStr(String sFailNotification){
        _arg.failNotificationStr = sFailNotification;
    }


    /**
     * Estimates the bytes left without an instance by subtracting the sizes of the final temp, the
     * whole-range file and each slice file, counting only files no larger than needSize. For
     * example, needSize 50 MB with a 10 MB whole-range file and 4 MB in slice 0 gives 36 MB.
     */
    public static long CalcRealDownloadSize(String _destPath,long needSize){
        //检测一下它的上一级文件夹是否存在
        File destDicFile = new File(_destPath);
        File parentDic = new File(destDicFile.getParent());

        // A missing parent folder means no temp files can exist, so the full size is left.
        if(!parentDic.exists())
            return needSize;

        long realSize = needSize;//还需下载的大小
        String filePath = GetFinalTempPath(_destPath);
        File file = new File(filePath);
        long size = 0;
        if(file.exists() && (size = file.length()) <= needSize) {
            realSize -= size;
        }

        if(realSize < 0)
            return 0;

        String unSliceFilePath = getUnSliceUnitFilePath(_destPath);
        file = new File(unSliceFilePath);
        if(file.exists()){
            size = file.length();
            if(size <= needSize)
                realSize -= size;
        }

        if(realSize < 0)
            return 0;

        int taskCount = calcTaskCountWithSliceSize(needSize);
        for (int count = 0; count < taskCount; count++)
        {
            String tempSavePath = getSliceUnitFilePath(_destPath, count);
            file = new File(tempSavePath);
            if (file.exists() && (size = file.length()) <= needSize)
            {
                realSize -= size;
            }
        }

        return realSize >=0 ? realSize : 0;
    }
}
