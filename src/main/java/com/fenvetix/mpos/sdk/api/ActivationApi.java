/*
 * Client calls for terminal activation and status: each method builds a form of request code, user
 * id, the card reader's serial number, location and factory, model and software fields from
 * AppState, then posts it through HttpUtil.post with the normal connection timeout. A server
 * status other than C00000 comes back as MposException, and transport failures come back as
 * IOException. queryPosStatus also writes the merchant role and the serial counter back into
 * AppState, and HttpUtil.post uses that counter to number later requests whose code contains T.
 */
package com.fenvetix.mpos.sdk.api;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.sdk.util.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationApi {

	/**
	 * 激活预处理
	 */
	public static JSONObject preActivate(String phone, String merchantName, String merchantId)
			throws IOException, JSONException, MposException {
		// HttpUtil.post appends the shared fields (version, source, sessionid, temcurrent, imei,
		// apptype) to this list, so each call needs a fresh list.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestcode", "Z00001"));
		params.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));

		params.add(new BasicNameValuePair("ksnid", AppState.cardState.serialNumber));
		params.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		params.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		params.add(new BasicNameValuePair("outletsphone", phone));
		params.add(new BasicNameValuePair("merchantname", merchantName));
		// The third argument is sent as outletsname, not in a merchant id field.
		params.add(new BasicNameValuePair("outletsname", merchantId));
		params.add(new BasicNameValuePair("operatorno", "010000"));
		 
		params.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		params.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		params.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		// Returns the response data object, or null when the server reports success without data.
		return HttpUtil.post("https://mpos.gateway.example:9901/mposfrontsys/pos/preActivate.json", params, "Z00001", false);
	}

	/**
	 * 激活
	 */
	public static JSONObject activate(String merchantId, String authCode, String posHardVer)
			throws IOException, JSONException, MposException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestcode", "Z00002"));
		params.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		// termsn comes from AppState.cardState.tradeData, unlike preActivate, which sends none.
		params.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		params.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		params.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		params.add(new BasicNameValuePair("ksnid", AppState.cardState.serialNumber));
		params.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		params.add(new BasicNameValuePair("merchantname", AppState.merchantSession.merchantName));
		// merchantid and merchantname come from the logged-in session; the merchantId argument is
		// sent only as outletsname.
		params.add(new BasicNameValuePair("outletsname", merchantId));
		params.add(new BasicNameValuePair("operatorno", "010000"));
		params.add(new BasicNameValuePair("poshardver", posHardVer));
		
		params.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		params.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		params.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		return HttpUtil.post("https://mpos.gateway.example:9901/mposfrontsys/pos/activate.json", params, "Z00002", false);
	}
	/**
	 * 获取POS机状态信息
	 * 
	 */
	public static JSONObject queryPosStatus() throws IOException, JSONException, MposException {
		// Sends only user, reader, location and device fields, with no termsn or merchant fields.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestcode", "Z00005"));
		params.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		params.add(new BasicNameValuePair("ksnid", AppState.cardState.serialNumber));
		params.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		params.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		params.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		params.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		params.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		// post returns null when the response has no data, which is reported as a JSONException.
		JSONObject jsonObject = HttpUtil.post("https://mpos.gateway.example:9901/mposfrontsys/pos/posStatusQuery.json", params, "Z00005", false);
		if (jsonObject == null)
			throw new JSONException("posStatusQuery answered no data");
		// merchantrole is stored before temcurrent is read, so a response without temcurrent
		// throws JSONException after the role has already been updated.
		AppState.merchantSession.merchantRole = jsonObject.getString("merchantrole");
		// The server's counter replaces AppState.serialCounter; HttpUtil.post increments it before
		// each T request, so after temcurrent 41 the next such request sends 00000042.
		AppState.serialCounter=jsonObject.getInt("temcurrent");
		LogUtil.debug("DeviceInternet", "流水号"+AppState.serialCounter);
		return jsonObject;
	}
	
	
	/**
	 * 反向激活
	 */
	public static boolean reverseActivate(String phone, String merchantName, String merchantId)
			throws IOException, JSONException, MposException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("requestcode", "Z00003"));
		params.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		params.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		params.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		params.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		params.add(new BasicNameValuePair("ksnid", AppState.cardState.serialNumber));
		params.add(new BasicNameValuePair("outletsphone", phone));
		params.add(new BasicNameValuePair("merchantname", merchantName));
		params.add(new BasicNameValuePair("outletsname", merchantId));
		params.add(new BasicNameValuePair("operatorno", "010000"));

		params.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		params.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		params.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		
		JSONObject jsonObject = HttpUtil.post("https://mpos.gateway.example:9901/mposfrontsys/pos/reverseActivate.json", params, "Z00003", false);
		// A success without data yields false; a server error never reaches this line, because
		// post throws MposException for it.
		if (jsonObject != null)
			return true;
		return false;
	}

}
