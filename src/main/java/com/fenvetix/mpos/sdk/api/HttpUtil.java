/*
 * Sends form and multipart POST requests to the gateway and turns each JSON reply into either its
 * data object or an MposException. post appends the session and device fields that every request
 * shares, picks the temcurrent value by request code, logs the form, and runs it on the client
 * from HttpClientProvider; postMultipart sends text and file parts with two-minute timeouts. Both
 * pass a 200 reply to parseResponse, which records the status in AppState and, on an error status,
 * copies arpc, batch and bill numbers into AppState.cardState before throwing.
 */
package com.fenvetix.mpos.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.DeviceUuid;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    private static String TAG = "HttpUtil";
    static TrustManager[] trustManagers = new HttpsTrustManager[0];
    static HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();

    public HttpUtil() {

    }

    /**
     * Adds six fields to the caller's params, so reusing a list for a second call would send those
     * fields twice.
     */
    public static JSONObject post(String url, List<NameValuePair> params, String code, boolean isCmd)
            throws IOException, JSONException, MposException {

        HttpResponse response = null;

        HttpPost post = new HttpPost(url);

        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setHeader("Connection", "Keep-Alive");
        post.setHeader("Charset", "UTF-8");

        // 请求数据
        params.add(new BasicNameValuePair("version", AppState.appVersion));
        params.add(new BasicNameValuePair("source", AppState.inputMode));
        params.add(new BasicNameValuePair("sessionid", AppState.merchantSession.sessionId));
        // Codes containing T get an eight-digit serial: the counter is incremented first and then
        // left-padded with zeros, so 41 becomes 42 and is sent as 00000042, and a counter at
        // 99999999 or more is reset to 1 before the increment. Other codes, such as the Z and U
        // codes in ActivationApi and UserApi, send the device unique id.
        if(code.contains("T")){
        	 if (AppState.serialCounter >= 99999999) AppState.serialCounter = 1;
          	 AppState.serialCounter++;
          	 String str="00000000"+AppState.serialCounter;
        	 str=str.substring(str.length()-8,str.length());
        	params.add(new BasicNameValuePair("temcurrent",str ));
        }else{
        	params.add(new BasicNameValuePair("temcurrent", DeviceUuid.getDeviceUniqueId()));
        }
        params.add(new BasicNameValuePair("imei", AppState.imei));
        // apptype carries AppState.errorCode converted to text.
        params.add(new BasicNameValuePair("apptype", new StringBuilder().append(AppState.errorCode).toString()));
        StringBuffer sb = new StringBuffer();
        for (NameValuePair p : params) {
            // 日志中不输出密码与密钥
            String value = "password".equals(p.getName()) || "appkey".equals(p.getName()) ? "***" : p.getValue();
            sb.append(p.getName() + "=" + value + "&");
        }
        LogUtil.debug(TAG, url + sb.toString());
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpClient httpClient = HttpClientProvider.getHttpClient();
        // Timeouts are written into the client's params on every call: isCmd allows 121 s to
        // connect instead of 60 s, and reads may wait 121 s in both cases.
        if (isCmd)
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 121000);
        else
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 121000);

        response = httpClient.execute(post);
        // Any status other than 200 aborts the request and raises ClientProtocolException, a kind
        // of IOException, which NetworkErrorHandler reports as a failed server connection.
        if (response.getStatusLine().getStatusCode() == 200) {
            String strResult = EntityUtils.toString(response.getEntity());
            LogUtil.debug(TAG, "JSON" + strResult);
            return parseResponse(new JSONObject(strResult));
        } else {
            post.abort();
            throw new ClientProtocolException();
        }
    }

    /**
     * The reply must contain a status object or getJSONObject throws JSONException; a missing code
     * or msg is read as empty, and an empty code counts as an error.
     */
    public static JSONObject parseResponse(JSONObject jsonObject) throws JSONException, MposException {
        JSONObject status = jsonObject.getJSONObject("status");
        String code = "";
        String msg = "";
        if (status.has("code"))
            code = status.getString("code");
        if (status.has("msg"))
            msg = status.getString("msg");
        // Every parsed response overwrites AppState.lastStatusCode and AppState.lastStatusMessage
        // with the status code and message.
        AppState.lastStatusCode = code;
        AppState.lastStatusMessage = msg;
        if (!code.equals("C00000")) {
        	LogUtil.debug(TAG, "错误" + msg);
            // On an error, arpc from data replaces AppState.cardState.arpc or clears it when
            // absent, and batchno and billno overwrite the trade data only when present; with no
            // data object none of these change.
            if (jsonObject.has("data")) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("arpc"))
                    AppState.cardState.arpc = data.getString("arpc");
                else
                    AppState.cardState.arpc = "";
                if (data.has("batchno"))
                    AppState.cardState.tradeData.batchno = data.getString("batchno");
                if (data.has("billno"))
                    AppState.cardState.tradeData.billno = data.getString("billno");
            }
            // The status msg becomes the exception message and the status code becomes its error
            // code; NetworkErrorHandler handles code U00010 differently from the other codes.
            throw new MposException(msg, code);
        } else {
            // Only C00000 reaches this branch, which returns the data object or null when the
            // reply has none, so callers must check for null.
            JSONObject data = null;
            if (jsonObject.has("data"))
                data = jsonObject.getJSONObject("data");
            return data;
        }
    }

    /**
     * True only when an active network exists, reports itself connected and is in state CONNECTED;
     * a missing ConnectivityManager counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Each text value becomes a UTF-8 string part and each file becomes a part under its key;
     * unlike post, this method adds no session or device fields and sets both timeouts on the
     * request itself, at 120 s each.
     */
    public static JSONObject postMultipart(String url, Map<String, String> params, Map<String, FileBody> paramFile)
            throws IOException, JSONException, MposException {
        HttpResponse response = null;

        HttpPost post = new HttpPost(url);

        MultipartEntity multipartEntity = new MultipartEntity();
        Iterator iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = (Entry<String, String>) iterator.next();
            LogUtil.debug("httputil", entry.getKey() + ":" + entry.getValue());
            multipartEntity.addPart((String) entry.getKey(),
                    new StringBody(new StringBuilder().append((String) entry.getValue()).toString(), Charset.forName("utf-8")));
        }
        iterator = paramFile.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, FileBody> entry = (Entry<String, FileBody>) iterator.next();
            multipartEntity.addPart((String) entry.getKey(), (ContentBody) entry.getValue());
        }
        post.setEntity(multipartEntity);

        post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
        post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
        LogUtil.debug("", "post url:" + url);

        HttpClient httpClient = HttpClientProvider.getHttpClient();
        response = httpClient.execute(post);

        if (response.getStatusLine().getStatusCode() == 200) {
            String jsonString = EntityUtils.toString(response.getEntity());
            System.err.println("JSON返回:" + jsonString);
            LogUtil.info(TAG, "JSON" + jsonString);
            return parseResponse(new JSONObject(jsonString));
        } else {
            post.abort();
            // A non-200 status is thrown here as MposException whose error code is the HTTP
            // status, for example 500, instead of ClientProtocolException.
            throw new MposException("服务器请求失败", String.valueOf(response.getStatusLine().getStatusCode()));
        }
    }
}
