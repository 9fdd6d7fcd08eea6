/*
 * Base for each collector. start stamps the start time, clears the end time and the finished flag,
 * then runs the subclass's getData; end stamps the end time and sets isFinished. Subclasses report
 * through OnGetDataListener, and setDefault lets them report without real data.
 */
package jp.lorsabex.fraud.sdk.functions;

import java.util.Date;

public abstract class Function {
    public boolean isSkip = false;
    public boolean isFinished = false;

    /**
     * 個別取得のタイムアウトフラグ。呼び出し側から使用する。
     */
    public boolean isTimeout = false;

    private String functionId;
    private Date startDateTime;
    private Date endDateTime;

    public Function(String functionId) {
        this.functionId = functionId;
    }

    private void endLog() {
        endDateTime = new Date();
        isFinished = true;
    }

    private void startLog() {
        startDateTime = new Date();
        // Clearing the end time means a restarted function doesn't show the previous run's end.
        endDateTime = null;
        isFinished = false;
    }

    /**
     * Not called from start; the caller must call end itself, since getData may finish later
     * through a listener.
     */
    public void end() {
        endLog();
    }

    public Date getEndDateTime() {
        return this.endDateTime;
    }

    public String getId() {
        return this.functionId;
    }

    public Date getStartDateTime() {
        return this.startDateTime;
    }

    public abstract void getData();
    public abstract void setDefault();

    public void start() {
        startLog();
        getData();
    }

    public interface OnGetDataListener {
        /**
         * データ取得成功のcallbackを返すリスナ
         * @param functionId 取得元の機能ID
         */
        void onGetData(String functionId);

        /**
         * エラー発生時のデータ受け取りリスナ
         * @param functionId 取得元の機能ID
         * @param message エラー情報
         */
        void onError(String functionId, String message);
    }
}
