/*
 * Logs a user in by posting request code U00002 with the app id, key, login name, password and
 * AppState.signMode through HttpUtil.post.
 */
package com.fenvetix.mpos.sdk.api;

import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.util.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {

  public static JSONObject login(String appId, String key, String name, String pwd)
      throws IOException, JSONException, MposException {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("requestcode", "U00002"));
    params.add(new BasicNameValuePair("appid", appId));
    params.add(new BasicNameValuePair("appkey", key));
    params.add(new BasicNameValuePair("loginname", name));
    params.add(new BasicNameValuePair("password", pwd));
    params.add(new BasicNameValuePair("appscreenflag", AppState.signMode));

    // U00002 has no T, so post sends the device unique id as temcurrent; a status other than
    // C00000 throws MposException, and otherwise the data object or null is returned.
    return HttpUtil.post("https://mpos.gateway.example:9901/mposfrontsys/user/login.json", params, "U00002", false);
  }

}
