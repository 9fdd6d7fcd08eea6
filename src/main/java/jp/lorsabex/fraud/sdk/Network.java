/*
 * Sends device information to a configured server and makes two simpler HTTPS requests, reporting
 * outcomes through listener callbacks instead of return values. sendData starts the device upload:
 * it reads the endpoint and total timeout from SettingManager, fixes an absolute deadline in
 * limitTime, resets the static retry state and hands off to post. post sends the JSON and, on a
 * 408 or 504 status or a socket timeout, waits with a randomly growing interval and calls itself
 * again. This repeats until success, another failure, or the deadline check in isNetworkTimeouted
 * ends it. requestGET and requestPost are one-shot calls that use none of the retry fields.
 */
package jp.lorsabex.fraud.sdk;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class Network {

    private static final String TAG = "Network";
    /**
     * Connect timeout for each upload attempt in post; the deadline check also adds it, so a retry
     * starts only if one whole connect attempt still fits before limitTime.
     */
    private static final int REQUEST_TIMEOUT = 500;
    /**
     * Wait before the next upload retry, in milliseconds. It is 0 until the first retry after
     * sendData resets it, then 50, and each further retry multiplies it by 1.1 to 5.0.
     */
    private static long intervalTime;
    /**
     * Count of retries in the current upload; it is only logged.
     */
    private static int retryCount;
    /**
     * Absolute deadline in epoch milliseconds for the whole upload including retries, set by
     * sendData as the current time plus the configured network timeout.
     */
    private static long limitTime;
    private static int socketTimeout = 10000;
    /**
     * Created on first use by randomInterval and reused after that.
     */
    private static Random random;

    /**
     * タイムアウト判定
     *
     * @return トータルのタイムアウト時間が指定のnetworkTimeout値を超える場合にtrue
     */
    private static boolean isNetworkTimeouted() {

        long currentTime = System.currentTimeMillis();
        LogUtil.d(TAG, "isNetworkTimeouted currentTime : " + currentTime);
        LogUtil.d(TAG, "isNetworkTimeouted intervalTime : " + intervalTime);
        LogUtil.d(TAG, "isNetworkTimeouted REQUEST_TIMEOUT : " + REQUEST_TIMEOUT);
        LogUtil.d(TAG, "isNetworkTimeouted limitTime : " + limitTime);

        // Worked example: with limitTime at T+3000, a check at T+2600 with intervalTime 200 gives
        // 2600+200+500 = 3300, which is over 3000, so no retry; the sum counts the coming sleep
        // plus one full connect timeout.
        if (currentTime + intervalTime + REQUEST_TIMEOUT > limitTime) {
            LogUtil.d(TAG, "isNetworkTimeouted : true");
            return true;
        }
        LogUtil.d(TAG, "isNetworkTimeouted : false");
        return false;
    }

    /**
     * 取得したデータを送信
     *
     * @param userEnvEntity 端末情報
     * @param endPoint 送信先URL
     * @param listener Listener
     */
    private static void post(final UserEnvEntity userEnvEntity, final String endPoint, final SDKListener listener) {

        LogUtil.d(TAG, "https post() start");

        // The entity is converted once, and the same JSON text is used for both Content-Length and
        // the body, so the two agree.
        JSONObject json = JsonUtil.getJSONObject(userEnvEntity);
        LogUtil.d(TAG, "post json : " + json );

        HttpsURLConnection connection = null;

        try {
            // The connection is cast to HttpsURLConnection below, so the endpoint must use the
            // https scheme.
            String url = endPoint + "/mobile";
            LogUtil.d(TAG, "post url : " + url);
            connection = (HttpsURLConnection) new URL(url).openConnection();

            // HttpURLConnectionの設定
            connection.setRequestMethod("POST"); // if PutMethod, input "PUT"
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Length is counted in UTF-8 bytes, not characters: a value holding two kana adds 6
            // bytes, not 2.
            connection.setRequestProperty("Content-Length", String.valueOf(json.toString().getBytes(StandardCharsets.UTF_8).length));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Kept equal to REQUEST_TIMEOUT because isNetworkTimeouted budgets exactly this much
            // per attempt; the 3000 ms read timeout is not counted in that budget.
            connection.setConnectTimeout(REQUEST_TIMEOUT); // fixed, 500ms
            connection.setReadTimeout(3000); // read timeout, 3000ms

            // 接続
            connection.connect();

            // Request情報を送信
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(json.toString().getBytes("UTF-8"));
            output.flush();
            output.close();

            // Reading the status completes the exchange; a connect or read timeout surfaces as
            // SocketTimeoutException and goes to the first catch.
            final int status = connection.getResponseCode();
            LogUtil.d(TAG, "status : " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    LogUtil.d(TAG, "post : HTTP_OK");

                    // ネットワークの解放.
                    connection.disconnect();
                    // Success ends the chain; the response body is not read.
                    listener.onSuccess();
                    break;

                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    LogUtil.d(TAG, "post : HTTP_XXX_TIMEOUT");
                    // ネットワークの解放.
                    connection.disconnect();


                    // Backoff: the first retry waits 50 ms, and later ones scale the previous
                    // wait, e.g. 50 × 2.0 = 100, then 100 × 3.5 = 350.
                    if (intervalTime == 0) {
                        intervalTime = 50;
                    } else {
                        intervalTime = (long)(intervalTime * randomInterval());
                    }

                    // The deadline is checked after the new interval is computed, so one long
                    // interval can end retries even while time remains.
                    if(isNetworkTimeouted()) {
                        listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_NETWORK_TIMEOUT, connection.getResponseCode() + " : " + connection.getResponseMessage()));
                    } else {
                        retryCount++;

                        try {
                            // The sleep blocks the calling thread; an interrupt becomes an
                            // unchecked exception that leaves post without reaching the listener.
                            Thread.sleep(intervalTime);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        LogUtil.d(TAG, "リトライ実行 : " + retryCount);
                        // Retries by recursion with the same arguments; intervalTime and limitTime
                        // carry over, and whichever nested call finishes is the one that calls the
                        // listener.
                        post(userEnvEntity, endPoint, listener);
                    }
                    break;
                default:
                    // Any other status, such as 201, 404 or 500, fails at once with NETWORK_ERROR
                    // and is not retried.
                    LogUtil.e(TAG, "post() error : " + connection.getResponseMessage());
                    listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_NETWORK_ERROR, connection.getResponseCode() + " : " + connection.getResponseMessage()));
                    connection.disconnect();
                    break;
            }

        } catch (SocketTimeoutException e) {

            // A connect or read timeout is handled like a 408 or 504 status, with the same
            // backoff, deadline check and recursive retry. This catch must come before the
            // IOException one because SocketTimeoutException is a subclass of it.
            if (connection != null) {
                connection.disconnect();
            }
            if (intervalTime == 0) {
                intervalTime = 50;
            } else {
                intervalTime = (long)(intervalTime * randomInterval());
            }

            if (isNetworkTimeouted()) {
                listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_NETWORK_TIMEOUT, e.getMessage()));
            } else {
                retryCount++;

                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }

                LogUtil.d(TAG, "リトライ実行 : " + retryCount);
                post(userEnvEntity, endPoint, listener);
            }

        } catch (IOException e) {
            // Other I/O failures, such as an unknown host or a refused connection, end the upload
            // at once with no retry.
            LogUtil.e(TAG, "post() error : " + e.toString());
            if (connection != null) {
                connection.disconnect();
            }
            listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_NETWORK_ERROR, e.getMessage()));
        }
    }

    // ランダムな補間率。range from 1.1 to 5.0
    private static double randomInterval(){
        // nextInt(40) yields 0 to 39, so the factor runs from 1.1 to 5.0 in steps of 0.1; for
        // example 9 gives 0.9 + 1.1 = 2.0.
        if((null == random)){
            random = new Random();
        }
        return random.nextInt(40)*0.1 + 1.1;
    }

    // GETメソッドでhttpにアクセス
    // LoginAPI 実行
    static void requestGET( final String endPoint, final SDKListener listener) {
        // One-shot GET with no retry. The body is read and logged but not passed on, and success
        // is reported with no data.
        HttpURLConnection con = null;
        StringBuilder result = new StringBuilder();

        try {

            URL url = new URL(endPoint);
            // The cast means the endpoint must be an https URL.
            con = (HttpsURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(2000); // fixed, 2000ms
            con.setReadTimeout(3000); // read timeout, 3000ms

            // getResponseCode sends the request itself, so no explicit connect call is needed
            // here.
            int status = con.getResponseCode();
            LogUtil.d(TAG, "requestGET() status : " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    LogUtil.d(TAG, "requestGET() : HTTP_OK");

                    InputStream in = con.getInputStream();
                    String encoding = "UTF-8";

                    InputStreamReader inReader = new InputStreamReader(in, encoding);
                    BufferedReader bufReader = new BufferedReader(inReader);
                    String line;
                    // Lines are joined without their line breaks, which keeps a JSON body intact.
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line);
                    }
                    LogUtil.d(TAG, "requestGET() result : " + result.toString());
                    bufReader.close();
                    inReader.close();
                    in.close();

                    listener.onSuccess();
                    break;

                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    LogUtil.e(TAG, "requestGET() : HTTP_XXX_TIMEOUT");
                    // Timeouts and all other failures use the LOGINAPI error type; only the
                    // message differs.
                    listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, "timeout"));
                    break;

                default:
                    LogUtil.e(TAG, "requestGET() error : " + con.getResponseMessage());
                    listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, con.getResponseCode() + " : " + con.getResponseMessage()));
                    break;
            }

        } catch (Exception e) {
            // Any exception, including a malformed URL or a read failure, goes to onError, and the
            // finally block still disconnects.
            LogUtil.e(TAG, "requestGET() error : " + e.toString());
            listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, e.getMessage()));

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    // POST メソッドでアクセス
    // LoginAPI おいかけ
    static void requestPost( final String endPoint, JSONObject body, final SDKCheckListener listener) {

        // One-shot JSON POST with no retry; the response must carry an integer field
        // relativeSuspiciousValue, which is handed to the listener.
        HttpsURLConnection con = null;
        String encoding = "UTF-8";
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL(endPoint);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Length", String.valueOf(body.toString().getBytes(StandardCharsets.UTF_8).length));
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // The connect timeout here is 2000 ms, unlike the 500 ms used by post.
            con.setConnectTimeout(2000); // fixed, 2000ms
            con.setReadTimeout(3000); // read timeout, 3000ms

            // 接続
            con.connect();

            // bodyを送信
            LogUtil.d(TAG, "requestPost() body : " + body.toString());
            DataOutputStream output = new DataOutputStream(con.getOutputStream());
            output.write(body.toString().getBytes("UTF-8"));
            output.flush();
            output.close();

            int status = con.getResponseCode();
            LogUtil.d(TAG, "requestPost() status : " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    LogUtil.d(TAG, "requestPost() : HTTP_OK");

                    InputStream in = con.getInputStream();

                    InputStreamReader inReader = new InputStreamReader(in, encoding);
                    BufferedReader bufReader = new BufferedReader(inReader);
                    String line;
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line);
                    }
                    LogUtil.d(TAG, "requestPost() result : " + result.toString());
                    bufReader.close();
                    inReader.close();
                    in.close();

                    // A missing field, a non-numeric value or a non-JSON body throws
                    // JSONException, which the catch below reports as a LOGINAPI error. An
                    // exception thrown inside listener.onSuccess is caught the same way, so
                    // onError can follow onSuccess.
                    int relativeSuspiciousValue = new JSONObject(result.toString()).getInt("relativeSuspiciousValue");
                    listener.onSuccess(relativeSuspiciousValue);
                    break;

                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    LogUtil.e(TAG, "requestPost() : HTTP_XXX_TIMEOUT");
                    listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, "timeout"));
                    break;

                default:
                    LogUtil.e(TAG, "requestPost() error : " + con.getResponseMessage());
                    listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, con.getResponseCode() + " : " + con.getResponseMessage()));
                    break;
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "requestPost() error : " + e.toString());
            listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_LOGINAPI, e.getMessage()));

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * データ送信、送信先は設定ファイルから取得する
     *
     * @param userEnvEntity 端末情報
     * @param listener Listener
     */
    static void sendData(UserEnvEntity userEnvEntity, SDKListener listener) {
        // A null endpoint means the setting file gave none; the upload is skipped and only onError
        // is called.
        String endPoint = SettingManager.sharedInstance().getApiEndPoint();
        LogUtil.d("Network", "endPoint : " + endPoint);
        if (null == endPoint) {
            listener.onError(new FraudAlertSDKError(FraudAlertSDKErrorType.FRAUD_ALERT_SDK_ERROR_TYPE_INVALID_SETTING_FILE, "Setting file is invalid. check if it's written in correct format"));
            return;
        }

        long networkTimeout = SettingManager.sharedInstance().getNetworkTimeout();
        LogUtil.d("Network", "networkTimeout : " + networkTimeout);

        socketTimeout = SettingManager.sharedInstance().getNetworkTimeout();

        // The deadline is fixed once here, so every retry and sleep draws on the same budget; a
        // 5000 ms timeout set at time T stops retries near T+5000.
        limitTime = System.currentTimeMillis() + networkTimeout;
        LogUtil.d("Network", "limitTime : " + limitTime);

        // Retry state is static, so each call resets it, or the backoff of an earlier upload would
        // carry over; overlapping sendData calls share these fields.
        retryCount = 0;

        intervalTime = 0;

        post(userEnvEntity, endPoint, listener);
    }

}
