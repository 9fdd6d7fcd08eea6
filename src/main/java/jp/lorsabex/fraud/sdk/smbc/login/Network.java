/*
 * Makes one blocking HTTPS GET and maps the outcome onto the listener. A 200 response reads and
 * logs the body and then calls onSuccess. Statuses 408 and 504 report "timeout", and any other
 * status reports its code and message. Exceptions report their message. The finally block
 * disconnects the connection on every path, and the call should run off the main thread.
 */
package jp.lorsabex.fraud.sdk.smbc.login;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.lorsabex.fraud.sdk.LogUtil;

class Network {
  private static final String TAG = "Network";
  static void requestGET(String url, FraudAlertSDKApiListener fraudAlertSDKApiListener) {
    HttpURLConnection connection = null;
    try {
      StringBuilder result = new StringBuilder();

      // Only HTTPS URLs are accepted here. Any other connection type fails the cast, and the catch
      // reports it through onError.
      connection = (HttpsURLConnection) new URL(url).openConnection();

      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      // Allows up to 10 s to connect and 60 s between reads, so one call can block for more than a
      // minute.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(60000);

      // Calling getResponseCode sends the request; HTTP error statuses come back as values here,
      // not as exceptions.
      int status = connection.getResponseCode();
      LogUtil.d(TAG, "requestGET() status : " + status);
      switch (status) {
        case HttpURLConnection.HTTP_OK:
          LogUtil.d(TAG, "requestGET() : HTTP_OK");
          InputStream in = connection.getInputStream();

          InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
          BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
          String line;
          // The body is read only to log it. readLine drops the line breaks, and nothing from the
          // body reaches the listener.
          while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
          }
          LogUtil.d(TAG, "requestGET() result : " + result.toString());
          bufferedReader.close();
          inputStreamReader.close();
          in.close();
          fraudAlertSDKApiListener.onSuccess();
          break;
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
          LogUtil.e(TAG, "requestGET() : HTTP_XXX_TIMEOUT");
          fraudAlertSDKApiListener.onError("timeout");
          break;
        default:
          LogUtil.e(TAG, "requestGET() error : " + connection.getResponseMessage());
          fraudAlertSDKApiListener.onError(connection.getResponseCode() + " : " + connection.getResponseMessage());
          break;
      }
    } catch (Exception e) {
      LogUtil.e(TAG, "requestGET() error : " + e.toString());
      // getMessage() may be null, and in that case onError receives null.
      fraudAlertSDKApiListener.onError(e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }




}
