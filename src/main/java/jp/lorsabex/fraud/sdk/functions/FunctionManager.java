/*
 * Registers data-collection functions by reflection, runs the enabled ones in parallel on a thread
 * pool, and reports one final outcome per run to a caller-supplied listener. setupFunctions must
 * run first to fill the shared mFunctions map. execFunctions then resets the per-run state, queues
 * one task per registered function and starts a timer thread. Each function reports back through
 * the shared mListener, whose callbacks forward to the caller and call checkAllFinished; that
 * method sends ALL_FINISHED once every function is finished, while the timer sends TIMEOUT.
 * finishType lets only the first of the two through for each run.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.lorsabex.fraud.sdk.LogUtil;
import jp.lorsabex.fraud.sdk.SettingManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so there is one shared set of functions per process, and each execFunctions
 * call replaces the listener and executor of any run still in progress.
 */
public class FunctionManager {

    /**
     * 各Function検知完了/エラー時の動作を受け取るリスナー
     */
    public interface FunctionManagerListener {
        /**
         * 各Function検知完了時の動作
         * @param finishType 完了状態
         */
        void onFunctionFinished(FinishType finishType);

        /**
         * 各Function検知エラー時の動作
         * @param id            Function ID
         * @param errorMessage  エラーメッセージ
         */
        void onFunctionError(@NonNull String id, String errorMessage);
    }

    /**
     * 検知の完了状態を表す
     */
    public enum FinishType {
        /**
         * 全ての検知完了
         */
        ALL_FINISHED,
        /**
         * 各検知完了
         */
        FINISHED,
        /**
         * 検知タイムアウト
         */
        TIMEOUT
    }

    /**
     * スレッドエラー回避用のクラス
     */
    static class ReinitialisePolicy implements RejectedExecutionHandler {

        /**
         * Guards only the check-and-replace of mExecutor, so two rejections arriving together from
         * the same executor build one new executor rather than two.
         */
        private final Lock lock = new ReentrantLock();

        /**
         * Called when the pool refuses a task, which happens once mExecutor has been shut down,
         * for example by the timeout thread, or when its threads and queue are full. Only in the
         * shut-down case is a fresh executor built, sized from the current function count; the
         * task is then submitted again.
         */
        @Override
        public void rejectedExecution(Runnable r,
                                      ThreadPoolExecutor executor) {
            lock.lock();
            try {
                if (mExecutor.isShutdown()) {
                    LogUtil.d(TAG, "Executor is shut down. Reinitialising...");
                    // The replacement uses DiscardPolicy, so a task it refuses is dropped silently
                    // instead of coming back to this handler.
                    mExecutor = new ThreadPoolExecutor(
                            mFunctions.size() / 2, mFunctions.size(),
                            3, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(
                                    mFunctions.size()), new ThreadPoolExecutor.DiscardPolicy());
                }
            } finally {
                lock.unlock();
            }
            // Runs outside the lock; submit wraps the task in a Future that nothing reads, so an
            // exception thrown by the task stays in that Future and is not thrown on the pool
            // thread.
            mExecutor.submit(r);
        }
    }

    private static final String TAG = "FunctionManager";
    /**
     * setupFunctions prefixes each config key with this package to find the class, so a key must
     * be a simple class name in this package, such as Volume.
     */
    private static final String  FUNCTIONS_PACKAGE_NAME = "jp.lorsabex.fraud.sdk.functions";
    /**
     * Pseudo function id that the timer thread passes to the shared listener; checkAllFinished
     * treats it as the timeout signal rather than as a map key.
     */
    private static final String  FUNCTIONS_TIME_OUT = "timeout";
    /**
     * Converts the timeout setting from seconds to milliseconds.
     */
    private static final int MILLI = 1000;
    /**
     * Replaced on each execFunctions call and possibly by ReinitialisePolicy; the timer thread
     * shuts down whichever executor is current when it wakes.
     */
    private static ExecutorService mExecutor;

    /**
     * Keyed by the config key used in setupFunctions, while checkAllFinished looks functions up by
     * the id they report, so each class's FUNCTION_ID must equal its key.
     */
    private static final Map<String, Function> mFunctions = new ConcurrentHashMap<>();
    /**
     * Set by execFunctions; every callback reads whichever listener is current at that moment.
     */
    private static FunctionManagerListener mManagerListener;
    /**
     * Null while a run is in progress; set to ALL_FINISHED or TIMEOUT by the first outcome
     * reported, which blocks the other.
     */
    private static FinishType finishType;
    /**
     * Counts execFunctions calls. Read and written only while holding FunctionManager.class, so a
     * timeout thread can tell whether its run is still the current one.
     */
    private static int mRunGeneration;

    /**
     * Handed to every function by setupFunctions, so all functions report through this one object.
     * Each callback first notifies the caller, then calls checkAllFinished with the reporting id.
     */
    private static final Function.OnGetDataListener mListener = new Function.OnGetDataListener() {
        @Override
        public void onError(String id, String errorMessage) {
            LogUtil.e(TAG, "onError() : " + errorMessage);
            mManagerListener.onFunctionError(id, errorMessage);
            checkAllFinished(id);
        }

        @Override
        public void onGetData(String id) {
            LogUtil.d(TAG, "functionId : " + id);
            // The timer thread also comes through here with the timeout id, so the caller receives
            // FINISHED just before TIMEOUT.
            mManagerListener.onFunctionFinished(FinishType.FINISHED);
            checkAllFinished(id);
        }
    };
    /**
     * Used only in printOut, which the shown code calls only from the synchronized
     * checkAllFinished, so calls to this SimpleDateFormat never overlap.
     */
    private static final SimpleDateFormat mFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss.SSS", Locale.JAPAN);

    /*
     * すべてのスレッド処理が終了したかどうかをチェックする
     */
    private synchronized static void checkAllFinished(@NonNull String id) {

        // コールバックはどれか1回しか通らないようにする
        if (FUNCTIONS_TIME_OUT.equals(id)) {
            LogUtil.d(TAG, "timeout");
            // The timeout outcome is sent only if ALL_FINISHED has not already been sent for this
            // run; the detail log is printed either way.
            if (finishType == null) {
                LogUtil.d(TAG, "timeoutコールバック");
                mManagerListener.onFunctionFinished(FinishType.TIMEOUT);
                finishType = FinishType.TIMEOUT;
            }
            printOut();
            return;
        }

        // Ends the reporting function before the scan so that it counts in the check below; the id
        // must be a key in mFunctions, since get returns null otherwise.
        mFunctions.get(id).end();
        // Returns at the first function not yet finished, so ALL_FINISHED is sent only when every
        // registered function is finished, skipped ones included, since setDefault reports too.
        // Example: with three functions, the first two reports return here and the third passes
        // through.
        for (Map.Entry<String, Function> entry : mFunctions.entrySet()) {
            if (entry.getValue().isFinished) {
                LogUtil.d(TAG, "finished : "+ entry.getKey());
            } else {
                LogUtil.d(TAG, "not finished : "+ entry.getKey());
                return;
            }
        }
        LogUtil.d(TAG, "all finished");

        // コールバックはどれか1回しか通らないようにする
        if (finishType == null) {
            LogUtil.d(TAG, "allFinishedコールバック");
            mManagerListener.onFunctionFinished(FinishType.ALL_FINISHED);
            finishType = FinishType.ALL_FINISHED;
        }
        printOut();
    }

    /**
     * FunctionsIDと、必要なPermissionの対応表
     * @param enables   取得するFunctionsのPermission
     */
    public static String[] requestPermissions(@NonNull JSONObject enables) {
        // Builds the permission list from registered functions whose flag in enables is true.
        // Example: enables {Location:true, Phone:false} gives the two location permissions only.
        List<String> permissionList = new ArrayList<>();
        for(Map.Entry<String, Function> entry: mFunctions.entrySet()){
            Function function = entry.getValue();
            try {
                String functionId = function.getId();
                // getBoolean throws JSONException when the id is missing or not a boolean; that
                // function is then skipped and the loop continues.
                if (enables.getBoolean(functionId)){
                    if (functionId.equalsIgnoreCase("CAMERA")) {
                        permissionList.add(Manifest.permission.CAMERA);
                    }
                    else if (functionId.equalsIgnoreCase(Location.FUNCTION_ID)) {
                        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    else if (functionId.equalsIgnoreCase(Phone.FUNCTION_ID)) {
                        permissionList.add(Manifest.permission.READ_PHONE_STATE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns an empty array when no function needs a permission or none are registered.
        return permissionList.toArray(new String[0]);
    }

    /**
     * 登録済みのFunctionのうち，Enableのものだけスレッドを実行する
     * @param enables Functionフラグ
     * @param manager 検知後に実行するリスナー
     */
    public static void execFunctions(@NonNull JSONObject enables, FunctionManagerListener manager) {
        LogUtil.d(TAG, "execFunctions() start.");
        final int generation;
        // Reset under the class lock so the timer thread of an earlier run, which checks
        // mRunGeneration under the same lock, sees that it is no longer current.
        synchronized (FunctionManager.class) {
            finishType = null;
            mManagerListener = manager;
            generation = ++mRunGeneration;
        }
        // Executor作成 (常駐: mFunctions.size()/2本，最大でmFunctions.size()本のスレッドを並列して実行できる)
        mExecutor = new ThreadPoolExecutor(
                mFunctions.size()/2, mFunctions.size(),
                3, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(mFunctions.size()), new ReinitialisePolicy());

        LogUtil.d(TAG, "スレッド数 : " + mFunctions.size());
        // スレッド実行
        for ( Map.Entry<String, Function> entry: mFunctions.entrySet()) {
            Function func = entry.getValue();
            // Each task runs on a pool thread; both start() and setDefault() lead to a report
            // through mListener.
            mExecutor.execute(()-> {
                try {
                    // A missing or non-boolean flag throws JSONException, leaving the function
                    // neither started nor skipped. It then never reports, so that run can only end
                    // through the timeout.
                    boolean isEnable = enables.getBoolean(func.getId());
                    if (isEnable) {
                        LogUtil.d(TAG, "Function スタート : " + func.getId());
                        func.isTimeout = false;
                        func.start();
                    } else {
                        LogUtil.d(TAG, "Function スキップ : " + func.getId());
                        // Marked skipped so printOut and timeOutSetting leave it alone; setDefault
                        // clears its values and reports, counting it as finished.
                        func.isSkip = true;
                        func.isTimeout = false;
                        func.setDefault();
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG,"execFunctions() " + func.getId() + " error : " + e);
                }
            });
        }

        // スレッドタイムアウト処理
        new Thread(() -> {
            // Timer thread: waits the configured collection timeout, for example 2.5 s becomes
            // 2500 ms, then ends the run if it is still the current one.
            double timeoutSec = SettingManager.sharedInstance().getDataCollectionTimeout();
            LogUtil.d(TAG, "timeout(s) : " + timeoutSec);
            long tm = (long) (timeoutSec * MILLI);
            try {
                LogUtil.d(TAG, "tm(ms) : " + tm);
                Thread.sleep(tm);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the timeout handling below still runs.
                LogUtil.d(TAG, "sleep error : " + e);
            }
            synchronized (FunctionManager.class) {
                // A later execFunctions call owns the executor and listener now.
                if (generation != mRunGeneration) {
                    LogUtil.d(TAG, "timeout of an earlier run ignored");
                    return;
                }
                // shutdown stops new tasks but lets queued and running ones finish; a task
                // submitted afterwards goes to ReinitialisePolicy, which builds a new executor.
                if (mExecutor.isShutdown()) {
                    LogUtil.d(TAG, "isShutdown : true");
                } else {
                    LogUtil.d(TAG, "シャットダウン実行");
                    mExecutor.shutdown();
                }
                // タイムアウト時のfunctionの状態を設定
                timeOutSetting();
                // 終了コールバック
                mListener.onGetData(FUNCTIONS_TIME_OUT);
            }
        }).start();
        LogUtil.d(TAG, "execFunctions() end.");
    }

    /**
     * Functionの開始/終了時間 の詳細出力
     */
    private static void printOut() {
        // Logs one line per function: skipped ones as not processed, others as start - end -
        // duration, for example 12:00:00.000 - 12:00:00.250 - 250ms. Lines with no end time show
        // ... instead, and timedOut is appended when the function is flagged.
        for (Map.Entry<String, Function> entry : mFunctions.entrySet()) {
            Function func = entry.getValue();
            boolean timeout = func.isTimeout;
            Date start = func.getStartDateTime();
            Date end = func.getEndDateTime();
            if (func.isSkip) {
                LogUtil.d(TAG, "[printOut] " + func.getId() + " : 処理対象外");
                continue;
            }
            String resultStr = "[printOut] " + func.getId() + " : ";
            resultStr += mFormat.format(start) + " - ";
            if (end != null) {
                resultStr += mFormat.format(end) + " - " + (end.getTime() - start.getTime())+"ms";
            } else {
                resultStr += "...";
            }
            if (timeout) {
                resultStr += " - timedOut";
            }
            LogUtil.d(TAG, resultStr);
        }
    }

    /**
     * Functionの登録
     * @param context コンテキスト
     */
    public static void setupFunctions(Context context, JSONObject checkFunctions) {
        LogUtil.d(TAG, "setupFunctions() start");

        // Registration happens only once; later calls return here and their checkFunctions is
        // ignored.
        if (!mFunctions.isEmpty()) {
            return;
        }

        // Only the keys are read, so functions whose value is false are registered too and
        // filtered later in execFunctions.
        Iterator<String> iterator = checkFunctions.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Function func;
            try {
                // Each class must extend Function and declare a (Context, OnGetDataListener)
                // constructor; a failure in the listed lookup or construction exceptions is logged
                // and that key is skipped.
                Class clazz = Class.forName(FUNCTIONS_PACKAGE_NAME + "." + key);
                Class[] classes = {Context.class, Function.OnGetDataListener.class};
                Object[] objs = {context, mListener};
                Constructor cons = clazz.getDeclaredConstructor(classes);
                func = (Function) cons.newInstance(objs);
                mFunctions.put(key, func);
            } catch (ClassNotFoundException | IllegalAccessException |
                    InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                LogUtil.e(TAG, "setupFunctions() " + key + " error : " + e);
            }
        }
        LogUtil.d(TAG, "setupFunctions() end");
    }

    /**
     * タイムアウトの処理をする
     */
    private static void timeOutSetting() {
        // Runs on the timer thread under the class lock before the timeout report, so printOut
        // marks each function that was neither skipped nor finished as timed out.
        for ( Map.Entry<String, Function> entry: mFunctions.entrySet()) {
            Function func = entry.getValue();
            // スキップしたもしくはコンプリートしたものはスキップ
            if (!func.isSkip && !func.isFinished) {
                func.isTimeout = true;
            }
        }
    }
}
