/*
 * Holds the SDK's shared, changeable state as public static fields, so any class can read or
 * overwrite a value without an instance. The values live until the process ends or some code
 * resets them. Strings start empty, counters and codes start at fixed numbers, and the record
 * objects are created when the class loads.
 */
package com.fenvetix.mpos.sdk.util;

import android.app.Activity;
import android.os.Build;

import com.fenvetix.mpos.model.CardState;
import com.fenvetix.mpos.model.PrinterState;
import com.fenvetix.mpos.model.TradeRecord;
import com.fenvetix.mpos.model.TransactionData;
import com.fenvetix.mpos.model.TermInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppState {
	/**
	 * 用于存放界面
	 */
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	public static String appVersion = "V01.00";
	public static int timeoutSeconds = 30;
	/**
	 * IC卡应用标识 (AID, tag 9F06)
	 */
	public static String aid = "";
	/**
	 * 应用密文 (ARQC, tag 9F26)
	 */
	public static String arqc = "";
	/**
	 * 终端验证结果 (TVR, tag 95)
	 */
	public static String tvr = "";
	/**
	 * 交易状态信息 (TSI, tag 9B)
	 */
	public static String tsi = "";
	/**
	 *应用交易计数器 (ATC, tag 9F36) 
	 */
	public static String atc = "";
	
	/**
	 * Created when the class loads, so these objects start non-null; any code that assigns null
	 * here removes that guarantee for every reader.
	 */
	public static TransactionData merchantSession = new TransactionData();
	public static String hardwareVersion = "";
	public static TradeRecord tradeRecord = new TradeRecord();
	public static PrinterState printerState = new PrinterState();
	public static String signMode = "1";
	public static String inputMode = "1"; //输入模式
	/**
	 * Captured once at class load as the decimal text of the device's API level, for example "19"
	 * on API level 19.
	 */
	public static String sdkVersion = Build.VERSION.SDK_INT +"";
	public static CardState cardState = new CardState();
	/**
	 * 密钥
	 */
	public static String sessionKey = "";
	/**
	 * 流水号计数
	 */
	public static int serialCounter = 0;
	/**
	 * 错误代码
	 */
	public static int errorCode = 0;
	/**
	 * 状态代码
	 */
	public static int statusCode = 1;
	public static String bankName = "";
	public static String cityName = "";
	public static String addressText = "";
	public static String imei = "XXFDGBBBBB001";

	/**
	 * Unlike the string fields, this starts as null, so readers must check for null before using
	 * it.
	 */
	public static  JSONObject configJson=null;

	public static String lastStatusCode="";
	public static String lastStatusMessage="";
	public static String lastMessage="";
	public static List<TermInfo> termInfoList = new ArrayList<TermInfo>();

	public static String loginFlag = "1";

	public static int pollIntervalSeconds = 60;

	/**
	 * A separate list from activities; nothing in this class moves entries between the two lists.
	 */
	public static ArrayList<Activity> finishedActivities = new ArrayList<Activity>();
}
