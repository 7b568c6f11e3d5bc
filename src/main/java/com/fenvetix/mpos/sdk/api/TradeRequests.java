/*
 * Builds and sends the terminal's gateway requests: balance query, sale, pre-authorization and its
 * completion, the three cancellations, reversal, key and parameter downloads, IC data upload and
 * signature upload. Each static method reads merchant session fields and card and trade fields
 * from the shared AppState objects, packs them into form pairs (or a string map plus a file part
 * for the signature), and hands them with a fixed URL to HttpUtil. Callers must fill
 * AppState.merchantSession, AppState.cardState and its tradeData before calling; if any of these
 * is null the first field read throws NullPointerException. Most methods return the parsed JSON
 * reply, while the signature upload and the reversal only report whether a reply came back.
 */
package com.fenvetix.mpos.sdk.api;

import android.text.TextUtils;

import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.PasswordUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TradeRequests {

	/**
	 * 余额查询
	 */
	@SneakyThrows
	public static JSONObject queryBalance() {
		// The pairs go into an ArrayList, so the form fields keep the order of these add calls.
		// This request carries track, pin and IC data but no amount field, unlike the sale and
		// pre-authorization requests.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00001"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		// The fixed operator number appears in every request here except the public key and
		// parameter downloads.
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		// The entry mode comes from cardState.posEntryMode, the same source in every request that
		// sends stdposentc.
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		// Balance query and sale post under the /mpos/trade/ path; every other request here uses
		// /frontsys/trade/.
		String urlAddress = "https://pay-gateway.example:9901/mpos/trade/balanceQuery.json";
		// The request code string is both the requestcode pair and HttpUtil.post's third argument;
		// every post() call in this class passes the same code in both places.
		return HttpUtil.post(urlAddress, list, "T00001", true);
	}

	/**
	 * 消费
	 */
	@SneakyThrows
	public static JSONObject consume() {
		// Sends the same device and card fields as the balance query, in a different order, plus
		// the amount and an optional order id.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("requestcode", "T00002"));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		// The amount string is sent exactly as cardState.amount holds it; no formatting or
		// conversion happens here.
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		// TextUtils.isEmpty is true for null and for "", so in either case the orderid field is
		// left out of the form entirely rather than sent blank.
		if (!TextUtils.isEmpty(AppState.cardState.orderNo)) {
			list.add(new BasicNameValuePair("orderid", AppState.cardState.orderNo));
		}
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/mpos/trade/consume.json";
		return HttpUtil.post(urlAddress, list, "T00002", true);
	}

	/**
	 * 预授权
	 */
	@SneakyThrows
	public static JSONObject preAuthorization() {
		// Builds the same field set as consume(), including the optional orderid; only the request
		// code and URL differ.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("requestcode", "T00009"));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		if (!TextUtils.isEmpty(AppState.cardState.orderNo)) {
			list.add(new BasicNameValuePair("orderid", AppState.cardState.orderNo));
		}
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/preAuthorization.json";
		return HttpUtil.post(urlAddress, list, "T00009", true);
	}

	/**
	 * 预授权完成
	 */
	@SneakyThrows
	public static JSONObject completePreAuthorization() {
		// Matches preAuthorization() field for field except for the added stdauthid pair.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("requestcode", "T00011"));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		// Whatever tradeData.stdauthid holds at call time is sent, so it has to be set in AppState
		// before this method runs.
		list.add(new BasicNameValuePair("stdauthid", AppState.cardState.tradeData.stdauthid));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		if (!TextUtils.isEmpty(AppState.cardState.orderNo)) {
			list.add(new BasicNameValuePair("orderid", AppState.cardState.orderNo));
		}
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/completePreAuthorization.json";
		return HttpUtil.post(urlAddress, list, "T00011", true);
	}

	/**
	 * 上传签名
	 */
	@SneakyThrows
	public static boolean uploadSignature(File file, String holderMobile, String pictureName) {
		// Uses a HashMap rather than a List, so field order is not kept and a repeated key would
		// overwrite the earlier value.
		Map<String, String> map = new HashMap<String, String>();
		map.put("requestcode", "T00003");
		map.put("userid", AppState.merchantSession.userId);
		map.put("termsn", AppState.cardState.tradeData.termSn);
		map.put("merchantid", AppState.merchantSession.merchantId);
		map.put("operatorno", "010000");
		map.put("batchno", AppState.cardState.tradeData.batchno);
		map.put("billno", AppState.cardState.tradeData.billno);
		map.put("trade_eigenvalue", AppState.cardState.tradeEigenvalue);
		map.put("picturename", pictureName);
		// String concatenation turns holderMobile into text; a null argument becomes the
		// four-character string "null".
		map.put("holdermobile", "" + holderMobile);
		map.put("latitude", AppState.cardState.latitude);
		map.put("longitude", AppState.cardState.longitude);

		// A null settle date is sent as "" so the stdstldate key is always present; a non-null
		// value, even an empty one, goes through unchanged.
		if (AppState.cardState.settleDate == null) {
			map.put("stdstldate", "");
		} else {
			map.put("stdstldate", AppState.cardState.settleDate);
		}

		// Same null-to-empty rule as the settle date, applied to tradeData.serchno.
		if (AppState.cardState.tradeData.serchno == null) {
			map.put("serchno", "");
		} else {
			map.put("serchno", AppState.cardState.tradeData.serchno);
		}
		map.put("factory_code", AppState.cardState.factoryCode);
		map.put("model_name", AppState.cardState.modelName);
		map.put("software_version", AppState.cardState.softwareVersion);

		// The source, sessionid and version fields are sent only by this request.
		map.put("source", AppState.inputMode);
		map.put("sessionid", AppState.merchantSession.sessionId);
		map.put("version", AppState.appVersion);
		// 计数器自增两次，取补零后的末8位作为流水号
		AppState.serialCounter++;
		// The counter is bumped once on the line above and once more after its value is read here,
		// so each call advances AppState.serialCounter by two and sends the middle value. For
		// example, a counter of 5 becomes 6, the text "000000006" is built from 6, and the counter
		// is left at 7.
		String temCurrent = "00000000" + AppState.serialCounter++;
		// Keeps the last eight characters. The text is always at least nine long, so the substring
		// never goes out of range. For example, counter 6 gives "000000006" and then "00000006",
		// while counter 123456789 gives "00000000123456789" and then "23456789", dropping the
		// leading digit.
		temCurrent = temCurrent.substring(temCurrent.length() - 8, temCurrent.length());

		map.put("temcurrent", temCurrent);
		map.put("imei", AppState.imei);
		// The apptype value is AppState.errorCode turned into text by concatenation.
		map.put("apptype", "" + AppState.errorCode);

		// The file part is keyed by pictureName, the same value sent in the picturename field.
		Map<String, FileBody> fileMap = new HashMap<String, FileBody>();
		fileMap.put(pictureName, new FileBody(file));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/uploadsign.json";
		// Goes through postMultipart instead of post(), so no request code argument is passed
		// here.
		JSONObject returnObj = HttpUtil.postMultipart(urlAddress, map, fileMap);
		// Any non-null reply counts as success; the reply's contents are not inspected and are
		// discarded.
		if (returnObj != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 公钥下载
	 */
	@SneakyThrows
	public static JSONObject updatePublicKey() {
		// Sends only session and device fields, with no card data, and the key version is always
		// "00".
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00013"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("keyversion", "00"));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/updatePublicKey.json";
		return HttpUtil.post(urlAddress, list, "T00013", true);
	}

	/**
	 * 参数下载
	 */
	@SneakyThrows
	public static JSONObject updateParams() {
		// Same shape as updatePublicKey(), with paramversion fixed at "00" instead of keyversion.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00014"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("paramversion", "00"));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/updateParams.json";
		return HttpUtil.post(urlAddress, list, "T00014", true);
	}

	/**
	 * 上传IC卡基本数据
	 */
	@SneakyThrows
	public static JSONObject uploadNotifyService() {
		// Unlike updateParams(), paramversion here comes from cardState.paramVersion. The request
		// also adds bill and batch numbers and IC data, but no track or pin.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00015"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("paramversion", AppState.cardState.paramVersion));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("billno", AppState.cardState.tradeData.billno));
		list.add(new BasicNameValuePair("batchno", AppState.cardState.tradeData.batchno));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/uploadNotifyService.json";
		return HttpUtil.post(urlAddress, list, "T00015", true);
	}

	/**
	 * 撤销交易
	 */
	@SneakyThrows
	public static JSONObject cancelConsume() {
		// Adds bill number, batch number, auth id and manager password to the card fields sent by
		// a sale, and drops orderid.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00005"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		list.add(new BasicNameValuePair("billno", AppState.cardState.tradeData.billno));
		list.add(new BasicNameValuePair("batchno", AppState.cardState.tradeData.batchno));
		// cardState.managerPassword is passed through PasswordUtil.encode at call time, so
		// AppState holds the input to encode, not its output.
		list.add(new BasicNameValuePair("managerpwd", PasswordUtil.encode(AppState.cardState.managerPassword)));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("stdauthid", AppState.cardState.tradeData.stdauthid));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/cancelConsume.json";
		return HttpUtil.post(urlAddress, list, "T00005", true);
	}

	/**
	 * 撤销预授权交易
	 */
	@SneakyThrows
	public static JSONObject cancelPreAuthorization() {
		// Sends the same set of fields as cancelConsume(), with managerpwd placed after pin; only
		// the request code and URL differ.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00010"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		list.add(new BasicNameValuePair("billno", AppState.cardState.tradeData.billno));
		list.add(new BasicNameValuePair("batchno", AppState.cardState.tradeData.batchno));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("managerpwd", PasswordUtil.encode(AppState.cardState.managerPassword)));
		list.add(new BasicNameValuePair("stdauthid", AppState.cardState.tradeData.stdauthid));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/cancelPreAuthorization.json";
		return HttpUtil.post(urlAddress, list, "T00010", true);
	}

	/**
	 * 撤销预授权完成交易
	 */
	@SneakyThrows
	public static JSONObject cancelCompPreAuthorization() {
		// Builds exactly the same pairs, in the same order, as cancelPreAuthorization(); only the
		// request code and URL differ.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00012"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("stdtrnsamt", AppState.cardState.amount));
		list.add(new BasicNameValuePair("billno", AppState.cardState.tradeData.billno));
		list.add(new BasicNameValuePair("batchno", AppState.cardState.tradeData.batchno));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("managerpwd", PasswordUtil.encode(AppState.cardState.managerPassword)));
		list.add(new BasicNameValuePair("stdauthid", AppState.cardState.tradeData.stdauthid));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icData));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/cancelCompPreAuthorization.json";
		return HttpUtil.post(urlAddress, list, "T00012", true);
	}

	/**
	 * 冲正
	 */
	@SneakyThrows
	public static boolean reverseTrade() {
		// Sends no amount and no manager password, and is the only request that adds carddateout.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("requestcode", "T00004"));
		list.add(new BasicNameValuePair("userid", AppState.merchantSession.userId));
		list.add(new BasicNameValuePair("termsn", AppState.cardState.tradeData.termSn));
		list.add(new BasicNameValuePair("merchantid", AppState.merchantSession.merchantId));
		list.add(new BasicNameValuePair("operatorno", "010000"));
		list.add(new BasicNameValuePair("stdtrnscur", AppState.cardState.tradeData.stdtrnscur));
		list.add(new BasicNameValuePair("stdposentc", AppState.cardState.posEntryMode));
		list.add(new BasicNameValuePair("billno", AppState.cardState.tradeData.billno));
		list.add(new BasicNameValuePair("batchno", AppState.cardState.tradeData.batchno));
		list.add(new BasicNameValuePair("latitude", AppState.cardState.latitude));
		list.add(new BasicNameValuePair("longitude", AppState.cardState.longitude));
		list.add(new BasicNameValuePair("track", AppState.cardState.track));
		list.add(new BasicNameValuePair("pin", AppState.cardState.pin));
		list.add(new BasicNameValuePair("stdauthid", AppState.cardState.tradeData.stdauthid));
		list.add(new BasicNameValuePair("carddateout", AppState.cardState.cardDateOut));
		list.add(new BasicNameValuePair("factory_code", AppState.cardState.factoryCode));
		// The IC data here comes from cardState.icDataExtra, whereas every other request here that
		// sends req_icdata reads cardState.icData.
		list.add(new BasicNameValuePair("req_icdata", AppState.cardState.icDataExtra));
		list.add(new BasicNameValuePair("model_name", AppState.cardState.modelName));
		list.add(new BasicNameValuePair("software_version", AppState.cardState.softwareVersion));
		list.add(new BasicNameValuePair("stdcardseq", AppState.cardState.cardSeq));
		String urlAddress = "https://pay-gateway.example:9901/frontsys/trade/tradeReverse.json";
		// As in uploadSignature(), only the presence of a reply decides the result; a reply
		// carrying an error still returns true.
		JSONObject returnObj = HttpUtil.post(urlAddress, list, "T00004", true);
		if (returnObj != null) {
			return true;
		} else {
			return false;
		}
	}

}
