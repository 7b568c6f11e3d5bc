/*
 * JSON helpers: org.json reads the backend's reply envelope, Gson writes objects out.
 */
package cn.brisatix.upay.util;

import cn.brisatix.upay.bean.HttpResult;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {

	/**
	 * Reads {"code":..,"msg":..,"data":..}; data is kept as its JSON text.
	 */
	public static HttpResult parseHttpResult(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		HttpResult result = new HttpResult();
		// getInt throws JSONException when code is missing or not a number, while optString turns
		// a missing msg or data into an empty string; a nested data object comes back as its JSON
		// text.
		result.setCode(json.getInt("code"));
		result.setMsg(json.optString("msg"));
		result.setData(json.optString("data"));
		return result;
	}

	public static String toJson(Object object) {
		// A new Gson per call.
		return new Gson().toJson(object);
	}
}
