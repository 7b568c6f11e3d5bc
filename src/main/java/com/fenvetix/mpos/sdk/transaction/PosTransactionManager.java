/*
 * Runs card-reader trades for one app session over Bluetooth. The public entry points check their
 * input and store the trade data in the shared AppState.cardState. Each one then either starts a
 * worker thread at once or connects the reader and lets onStateChange start the thread that
 * matches the waiting state. The reader and Bluetooth listener callbacks only store result codes
 * and card data in fields; performCardTransaction, enterPin and processEmvCard read those fields
 * after the matching blocking device call returns. A trade reads the card, sends the online
 * request in processTrade, formats the reply and runs the second chip step. Failures go through
 * handleError, which reports them and stops Bluetooth.
 */
package com.fenvetix.mpos.sdk.transaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import com.dralero.device.DeviceVersionInfo;
import com.dralero.device.PosController;
import com.dralero.device.PosListener;
import com.dralero.error.PosException;
import com.dralero.mpos.bluetooth.BluetoothConnection;
import com.dralero.mpos.bluetooth.BluetoothManager;
import com.dralero.mpos.bluetooth.CardReaderListener;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.LogUtil;
import com.dralero.mpos.util.TlvUtil;
import com.fenvetix.mpos.error.MposException;
import com.fenvetix.mpos.model.TradeRecord;
import com.fenvetix.mpos.sdk.api.ActivationApi;
import com.fenvetix.mpos.sdk.api.HttpUtil;
import com.fenvetix.mpos.sdk.api.TradeRequests;
import com.fenvetix.mpos.sdk.util.AppState;
import com.fenvetix.mpos.sdk.util.DeviceIdHelper;
import com.fenvetix.mpos.sdk.util.DeviceUuid;
import com.fenvetix.mpos.sdk.util.MacBuilder;

/**
 * A single shared instance implements both listener interfaces, so the reader driver and the
 * Bluetooth manager report into the same fields that the trade methods read back.
 */
public class PosTransactionManager implements PosListener,CardReaderListener{
	/**
	 * Set by each entry point. getTransCode and performCardTransaction branch on its exact text,
	 * and the reader receives it as GBK bytes, so renaming a trade changes both.
	 */
	private  String transName;
	/**
	 * STATE_ constants are passed to callback.stateChange and stored in state; the gaps in the
	 * numbering are filled by bare values 8, 15 and 17 used directly in the code.
	 */
	public static final int STATE_IDLE=0;
	
	public static final int STATE_SWIPER=1;
	public static final int STATE_PIN_INPUTE=2;
	public static final int STATE_DEVICE_CONNECTING=3;
	public static final int STATE_PBOC=4;
	public static final int STATE_SECOND_PBOC=5;
	public static final int STATE_NET_CONNECTING=6;
	public static final int STATE_WAITFOR_ACTIVE=7;
	public static final int STATE_SUCCESS=9;
	public static final int STATE_UPDATE_SUCCESS=10;
	public static final int STATE_WAITFOR_UPDATE=11;
	public static final int STATE_AUTH_SUCCESS=12;
	public static final int STATE_DEACTIVE_SUCCESS=13;
	public static final int STATE_ACTIVE_SUCCESS=14;
	public static final int STATE_PRINT_SUCCESS=16;
	public static final int STATE_DEVICE_CHECK=18;
	
	
	 
	/**
	 * These codes are handed to callback.onError as strings. An MposException passes its own code
	 * through unchanged, so callers can also receive codes outside this set.
	 */
	public static final String ERROR_BT_UNAVAILABLE="15";
	public static final String ERROR_PARAM="01"; 
	public static final String ERROR_SWIPER_CANCLE="02";
	public static final String ERROR_READICCARD_FAIL="03";
	public static final String ERROR_PIN_CANCLE="04";
	public static final String ERROR_ICCARD_REFUSE="05";
	public static final String ERROR_NETWORK="06";
	public static final String ERROR_TERMINAL_FAIL="07";
	public static final String ERROR_AUTH_FAIL="08";
	public static final String ERROR_ACTIVEREQUEST_FAIL="09";
	public static final String ERROR_UPDATE_FAIL="10";
	public static final String ERROR_DEACTIVE_FAIL="11";
	public static final String ERROR_INTETNET_UNAVAILABLE="12";
	public static final String ERROR_ACTIVE_CANCLE="13";
	
	
	/**
	 * Trade kinds held in transType; processTrade and performCardTransaction switch on them, and 0
	 * means no trade chosen, which terminalActivateRequest uses to decide whether an empty address
	 * is allowed.
	 */
	public final int CONSUME=1;
	public final int CONSUMEREVOCATION=2;
	public final int BALANCEINQUIRY=3;
	public final int PREAUTH=4;//预授权
	public final int PREAUTHDONE=5;//预授权完成
	public final int PREAUTHCANCEL=6;//预授权撤销
	public final int PREAUTHDONECANCEL=7;//预授权完成撤销
	
	
	int transType=0;
	
	/**
	 * Created once when the class loads; every public call works on this one object, and
	 * connectDevice registers it as the Bluetooth listener.
	 */
	private static PosTransactionManager INSTANCE=new TransactionManager();
	PosTransactionManager() {
	};
	
	public static PosTransactionManager getInstance(){
		return INSTANCE;
	}
	
	
	/**
	 * Set by auth. The network checks, btDiscover and elecSignature read it, so they need auth to
	 * have run first.
	 */
	Context context;
	TransactionCallback callback;
	/**
	 * Static and replaced on each auth call; every reader command below goes through it.
	 */
	static PosController device;
	
	/**
	 * Shared progress marker. Most entry points refuse to start unless it is STATE_IDLE, and
	 * onStateChange uses it to pick the thread to start once Bluetooth connects. Besides the
	 * constants it takes 8 (activation requested), 15 (print after connect) and 17 (deactivate
	 * after connect).
	 */
	int state=0;
	/**
	 * Six-byte amount sent to the reader, filled by the entry points and overwritten with 0xff
	 * bytes for balance inquiry and pre-authorization-completion void.
	 */
	private byte[] amountBytes=null;
	/**
	 * Result codes written by listener callbacks during a blocking device call and read right
	 * after it returns; resetState zeroes them so a code from an earlier trade is never read as
	 * the current one.
	 */
	private int cardSwipeResult=0;
	private int pinResult=0;
	private int pbocResult=0;
	private int secondPbocResult=0;
	/**
	 * Card data captured by onStartPbocReslut and onSecondPbocReslut, decoded later by
	 * parseIcCardData and processEmvCard.
	 */
	private byte[] startPbocData=null;
	private byte[] startPbocExtra=null;
	private byte[] secondPbocData=null;
	DeviceVersionInfo versionInfo=null;
	/**
	 * Reused as a holder for the server's version check: status keeps software_version, txnType
	 * keeps url and txnTime keeps updateflag.
	 */
	TradeRecord updateInfo = new TradeRecord();
	MposAuthConfig authParams;
	
	
	Thread workerThread;
	
	
	/**
	 * authorized gates every trade entry point; authValid and firmwareUpdateOk are polled by
	 * authenticate's wait loops and reset to true by resetState.
	 */
	boolean authorized=false;
	boolean authValid=true;
	boolean firmwareUpdateOk=true;
	
	String firmwareFileType="tuf";
	
	/**
	 * Must be called before auth or any trade, which throw when callback is null; release clears
	 * it again.
	 */
	public void setCallback(TransactionCallback callback) {
		this.callback = callback;
	}

	
	/**
	 * Binds the context and a fresh PosController, opens Bluetooth, then either reports
	 * STATE_AUTH_SUCCESS at once or authenticates over the network. A null config counts as
	 * already authorized only when AppState.errorCode is 1; otherwise it is rejected with
	 * ERROR_PARAM. Once authorized is true, later calls skip the network step until release resets
	 * it.
	 */
	public void auth(Context context,final MposAuthConfig config) throws Exception {
		LogUtil.debug(getClass(),	"授权"+context+config+AppState.errorCode);
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (context==null||(config==null&&AppState.errorCode!=1)) {
			authorized=false;
			callback.onError(ERROR_PARAM, "传入参数不能为空");
			return;
		}
		this.context=context;
		authParams=config;
		
		// Recreated on every auth so the reader controller reports to this instance with the
		// newest context.
		device = new PosController(this.context, this);
		DeviceUuid.appContext=context;
		
		LogUtil.setLevel(3);
		BluetoothManager.getInstance().openBluetooth();
		if (authParams==null&&AppState.errorCode==1) {
			authorized=true;
		}
		if (!authorized) {
			startAuth();
		}else {
			callback.stateChange(STATE_AUTH_SUCCESS);
		}
	}

	/**
	 * Needs a network connection. The device id and app version are stored in AppState before
	 * AuthenticateThread starts, so they are in place when it runs.
	 */
	private void startAuth() {
		if (!HttpUtil.isNetworkConnected(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		
		AppState.imei=DeviceIdHelper.getDeviceId(context);
		AppState.appVersion="V01.00";
		
		AuthenticateThread thread=new AuthenticateThread(this);
		thread.start();
	}
	
	/**
	 * 
	 * @param stdtrnscur 交易货币
	 * @param amount 交易金额 单位为分
	 * @param orderno 商户订单号 String类型
	 */
	@SneakyThrows
	public void consume(final String stdtrnscur,String amount,String orderno,String bluetoothAddress){
		// @SneakyThrows lets this checked Exception for a missing callback leave the method
		// without a throws clause.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		// A second call while a trade or connection is in progress is ignored without any
		// callback.
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		// Reset happens before the input checks, so a rejected call still clears the previous
		// trade's data and leaves transType set.
		resetState();
		transType=CONSUME;
	
		
		if (TextUtils.isEmpty(amount)||TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(amount)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		// The amount is a decimal string in cents, converted with HexUtil.hexToBytes and
		// right-aligned into six bytes. For example, "1234" gives 12 34, stored as 00 00 00 00 12
		// 34. More than 12 digits yields more than six bytes and is rejected below.
		amountBytes=new byte[6];
		byte[] amountArray=HexUtil.hexToBytes(amount+"");
		if (amountArray.length>6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		
		// Proceeds only when no worker thread object is held; otherwise the call ends silently
		// with state still idle.
		if (workerThread==null) {
			AppState.cardState.amount=amount;
			AppState.cardState.orderNo=orderno;
			if (!TextUtils.isEmpty(stdtrnscur)) {
				AppState.cardState.tradeData.stdtrnscur=stdtrnscur;
			}
			// Copies into index 6-len+i of the zero-filled buffer, so a two-byte result lands in
			// positions 4 and 5 and the leading bytes stay zero.
			for(int i=0;i<amountArray.length;i++)
				amountBytes[6-amountArray.length+i]=amountArray[i];
			
			transName="消费";
			
			// STATE_DEVICE_CONNECTING is what onStateChange waits for to start the trade once the
			// reader connects.
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			//蓝牙状态3为已连接
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				// Already connected: the trade worker starts immediately and no connect timer
				// runs.
				startDeviceThread();
			}else{
				// Kept so terminalActivateRequest and terminalActivateConfirm can reconnect to the
				// same reader later.
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
			
		}
		
	}
	
	
			

	/**
	 * 预授权
	 */
	@SneakyThrows
	public void preAuth(final String stdtrnscur,String amount,String orderno,String bluetoothAddress){
		// Same checks and amount encoding as consume; only transType, transName and the codes
		// derived from them differ.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType=PREAUTH;
	
		
		if (TextUtils.isEmpty(amount)||TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(amount)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes=new byte[6];
		byte[] amountArray=HexUtil.hexToBytes(amount+"");
		if (amountArray.length>6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		
		if (workerThread==null) {
			AppState.cardState.amount=amount;
			AppState.cardState.orderNo=orderno;
			if (!TextUtils.isEmpty(stdtrnscur)) {
				AppState.cardState.tradeData.stdtrnscur=stdtrnscur;
			}
			for(int i=0;i<amountArray.length;i++)
				amountBytes[6-amountArray.length+i]=amountArray[i];
			
			transName="预授权";
			
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
			
		}
		
	}
	
	
	
	/**
	 * 预授权完成
	 */
	@SneakyThrows
	public void preAuthDone(final String stdtrnscur,String amount,String orderno,String stdauthid,String bluetoothAddress){
		// Checks the amount before the order number and stores stdauthid in the shared tradeData
		// before connecting.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType=PREAUTHDONE;
	
		
		if (TextUtils.isEmpty(amount)||TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (!isNumeric(amount)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes=new byte[6];
		byte[] amountArray=HexUtil.hexToBytes(amount+"");
		if (amountArray.length>6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (workerThread==null) {
			AppState.cardState.amount=amount;
			AppState.cardState.tradeData.stdauthid=stdauthid;
			AppState.cardState.orderNo=orderno;
			if (!TextUtils.isEmpty(stdtrnscur)) {
				AppState.cardState.tradeData.stdtrnscur=stdtrnscur;
			}
			for(int i=0;i<amountArray.length;i++)
				amountBytes[6-amountArray.length+i]=amountArray[i];
			
			transName="预授权完成";
			
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
			
		}
		
	}
	
	
	/**
	 * 预授权撤销
	 */
	@SneakyThrows
	public void preAuthCancle(final String stdtrnscur,String amount,String orderno,String bluetoothAddress,String stdauthid){
		// Parameter order differs from preAuthDone: bluetoothAddress comes before stdauthid.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType=PREAUTHCANCEL;
	
		
		if (TextUtils.isEmpty(amount)||TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (!isNumeric(amount)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes=new byte[6];
		byte[] amountArray=HexUtil.hexToBytes(amount+"");
		if (amountArray.length>6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		
		if (workerThread==null) {
			AppState.cardState.amount=amount;
			AppState.cardState.orderNo=orderno;
			AppState.cardState.tradeData.stdauthid=stdauthid;
			if (!TextUtils.isEmpty(stdtrnscur)) {
				AppState.cardState.tradeData.stdtrnscur=stdtrnscur;
			}
			for(int i=0;i<amountArray.length;i++)
				amountBytes[6-amountArray.length+i]=amountArray[i];
			
			transName="预授权撤销";
			
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
			
		}
		
	}
	
	
	/**
	 * 预授权完成撤销
	 */
	@SneakyThrows
	public void preAuthDoneCancel(final String stdtrnscur,String orderno,String bluetoothAddress,String billno){
		// Takes no amount: amountBytes stays null after resetState, and performCardTransaction
		// later allocates six bytes and fills them with 0xff.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType=PREAUTHDONECANCEL;
	
		
		if (TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		
		
	
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (workerThread==null) {
	
			AppState.cardState.orderNo=orderno;
			// The voucher number of the trade being voided travels in tradeData.billno.
			AppState.cardState.tradeData.billno=billno;
			if (!TextUtils.isEmpty(stdtrnscur)) {
				AppState.cardState.tradeData.stdtrnscur=stdtrnscur;
			}
			
			transName="预授权完成撤销";
			
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
			
		}
		
	}
	
	
	
	
	
	/**
	 * 消费撤销
	 * @param billno
	 * @param batchno
	 * @param amount
	 */
	@SneakyThrows
	public void consumeRevocation(String billno,String batchno,String  amount,String orderno,String extraInfo,String bluetoothAddress){
		// Needs the voucher and batch numbers of the trade being voided; extraInfo is kept as
		// cardState.managerPassword.
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		resetState();
		transType=CONSUMEREVOCATION;
		
		if (TextUtils.isEmpty(billno)||TextUtils.isEmpty(amount)||TextUtils.isEmpty(bluetoothAddress)||TextUtils.isEmpty(batchno)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		
		
		// isNumeric accepts an empty string, but the emptiness check above has already rejected
		// it. The length test then demands exactly six digits, so "12345" fails and "012345"
		// passes.
		if(!isNumeric(billno)||!(6==billno.length())){//交易凭证号
			callback.onError(ERROR_PARAM, "传入的凭证号格式错误！");
			return;
		}
		if (!isNumeric(batchno)||!(6==batchno.length())) {//终端批次号
			callback.onError(ERROR_PARAM, "传入的批次号格式错误！");
			return;
		}
		if (!isNumeric(amount)) {
			callback.onError(ERROR_PARAM, "传入的金额格式错误！");
			return;
		}
		amountBytes=new byte[6];
		byte[] amountArray=HexUtil.hexToBytes(amount+"");
		if (amountArray.length>6) {
			callback.onError(ERROR_PARAM, "金额位数不能超过12位");
			return;
		}
		if(null!=orderno){
			if (!isNumeric(orderno)) {
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		if (workerThread==null) {
			for(int i=0;i<amountArray.length;i++)
				amountBytes[6-amountArray.length+i]=amountArray[i];
			
			AppState.cardState.tradeData.batchno=batchno;
			AppState.cardState.tradeData.billno=billno;
			AppState.cardState.orderNo = orderno;
			AppState.cardState.amount=amount;
			AppState.cardState.managerPassword=extraInfo;
			
			
			transName="消费撤销";
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
		}
	}
	
	
	
	@SneakyThrows
	public void balanceInquiry(String bluetoothAddress,String orderno){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		
		// Here the order number is checked before resetState, so a bad order number leaves the
		// previous trade data untouched.
		if (null!=orderno){
			if(!isNumeric(orderno)){//商户订单号为字符串
				callback.onError(ERROR_PARAM, "传入的订单号格式错误！");
				return;
			}
		}
		
		
		resetState();
		transType=BALANCEINQUIRY;
		// No amount is taken: performCardTransaction fills amountBytes with 0xff for this trade.
		if (TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		if (workerThread==null) {
			
			AppState.cardState.orderNo=orderno;
			
			transName="余额查询";
			state=STATE_DEVICE_CONNECTING;
			callback.stateChange(STATE_DEVICE_CONNECTING);
			
			
			if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED){
				startDeviceThread();
			}else{
				bluetoothAddr=bluetoothAddress;
				connectDevice(bluetoothAddress);
			}
		}
		
		
	}
	
	/**
	 * Copied by deviceDeactive for the deactivation thread, which may start later from
	 * onStateChange after the reader connects.
	 */
	String deactiveMerchantName;
	String  deactiveOutletName;
	String deactiveContactPhone;
	@SneakyThrows
	public void deviceDeactive(String merchantName,String outletName,String contactPhone,String bluetoothAddress){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (state!=STATE_IDLE) {
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		
		if (TextUtils.isEmpty(merchantName)&&TextUtils.isEmpty(outletName)&&TextUtils.isEmpty(contactPhone)) {
			callback.onError(ERROR_PARAM, "商户名、网点名及负责人手机号不能全为空！");
			return;
		}
		
		deactiveOutletName=outletName;
		deactiveMerchantName=merchantName;
		deactiveContactPhone=contactPhone;
		
		// Only a connected reader (state 3) starts deactivation at once. Otherwise state 17 makes
		// onStateChange start it after connecting.
		if (BluetoothConnection.getInstance().getState()!=BluetoothManager.STATE_CONNECTED) {
			//17：连接成功后执行注销
			state=17;
			bluetoothAddr=bluetoothAddress;
			connectDevice(bluetoothAddress);
		}else {
			startDeactivateThread();
		}
	}
	
	/**
	 * Last address passed by an entry point. terminalActivateRequest may reuse it when called
	 * without one, and terminalActivateConfirm reconnects with it.
	 */
	String bluetoothAddr;
	/**
	 * Starts the timeout thread before asking the Bluetooth manager to connect. onStateChange
	 * interrupts that timer when the connection comes up, or when it fails during a trade or print
	 * wait.
	 */
	private void connectDevice(String mac) {
		
		startTimer();
		BluetoothManager.getInstance().connect(mac, INSTANCE);
	}
	

	
	/**
	 * Rejects zero or negative timeouts. It uses the context saved by auth, and results go to a
	 * BluetoothSearchListener bound to this instance.
	 */
	public void btDiscover(int timeout)throws Exception {
		if (timeout<=0) {
			throw new Exception("搜索时间必须大于0秒!");
		}
		BluetoothManager.getInstance().discovery(context, timeout, new BluetoothSearchListener(this));
	}
	
	public void stopDiscover() {
		BluetoothManager.getInstance().stopDiscovery();
	}
	
	
	
	/**
	 * Latest connect timeout thread; onStateChange interrupts and clears it once the connection
	 * outcome arrives.
	 */
	Thread timerThread;
	private void startTimer() {
		LogUtil.info(getClass(),"计时器线程");
		timerThread=new ConnectTimeoutThread(this);
		timerThread.start();
	}
	

	
	/**
	 * workerThread holds the last started trade worker thread, and release interrupts it.
	 */
	private void startDeviceThread(){
		workerThread=new TradeWorkerThread(this);
		workerThread.start();
	}
	
	/**
	 * Clears the per-trade fields and the shared card state, so no result code, card data or flag
	 * from a previous run reaches the next one. It also returns state to STATE_IDLE and transType
	 * to 0, which the entry points and processTrade check.
	 */
	private  void resetState() {
		state=STATE_IDLE;
		transType=0;
		amountBytes=null;
		cardSwipeResult=0;
		pinResult=0;
		pbocResult=0;
		secondPbocResult=0;
		startPbocData=null;
		startPbocExtra=null;
		secondPbocData=null;
		versionInfo=null;
		authValid=true;
		firmwareUpdateOk=true;
		cancelActivate=false;
		AppState.cardState.tradeData.reset();
		AppState.cardState.icData="";
	}
	
	/**
	 * Reads the reader version into AppState and queries ActivationApi.queryPosStatus. It may then
	 * block waiting for activation, load keys and AIDs, or block waiting for a firmware update.
	 * Because it sleeps in polling loops, it must run off the UI thread.
	 */
	@SneakyThrows
	final void authenticate(){
		versionInfo=device.getVersionInfo();
		AppState.cardState.cardMode="CT";
		// Only models whose name contains C821 get cardType 01; other models keep whatever
		// cardType already held.
		if (versionInfo.getDeviceModel().contains("C821")) {
			AppState.cardState.cardType="01";
		}
		AppState.cardState.softwareVersion=versionInfo.getSoftwareVersion();
		AppState.cardState.serialNumber=versionInfo.getSerialNumber();
		AppState.hardwareVersion=versionInfo.getHardwareVersion();
		
		JSONObject resultJson=ActivationApi.queryPosStatus();
		// getString throws JSONException when bindstatus is absent, which handleError reports as a
		// network error.
		String bindState= resultJson.getString("bindstatus");
		
		if (resultJson.has("termsn")) {
			AppState.cardState.tradeData.termSn=resultJson.getString("termsn");
		}
		
		if (resultJson.has("software_version")) {
			updateInfo.status=resultJson.getString("software_version");
		}
		
		if (resultJson.has("url")) {
			updateInfo.txnType=resultJson.getString("url");
		}
		
		if (resultJson.has("updateflag")) {
			updateInfo.txnTime=resultJson.getString("updateflag");
		}
		
		if(resultJson.has("merchantid")){
			AppState.merchantSession.merchantId=resultJson.getString("merchantid");
		}
		if(resultJson.has("merchantname")){
			AppState.merchantSession.merchantName=resultJson.getString("merchantname");
		}
		
		String updateCode="";
		if (resultJson.has("updatecode")) { //公钥更新和AID更新标志 
			updateCode=resultJson.getString("updatecode");//01：公钥更新 02：AID更新 04：都更新 
		}
		
		// bindstatus 1 sets needActive, which skips the activation wait and goes to the parameter
		// update branch. Any value other than 0 and 1 leads to the activation wait.
		boolean needActive=false;
		if (bindState.equals("1")) {
			needActive=true;
		}
		
		if (bindState.equals("0")) {
			throw new MposException("设备未绑定！",ERROR_ACTIVEREQUEST_FAIL);
		}
		
		// Publishes STATE_WAITFOR_ACTIVE and polls every 200 ms until another thread moves state
		// to STATE_ACTIVE_SUCCESS. cancleActive ends the wait with ERROR_ACTIVE_CANCLE after 500
		// ms. The wait also ends with ERROR_AUTH_FAIL once both authValid and authorized are
		// false.
		if (!needActive) {
			state=STATE_WAITFOR_ACTIVE;
			callback.stateChange(STATE_WAITFOR_ACTIVE);

			// The loop holds this object's monitor for its whole run, so any other synchronized
			// block on this instance waits until it exits.
			synchronized (this) {
				while (state!=STATE_ACTIVE_SUCCESS) {
					
					if (cancelActivate) {
						Thread.sleep(500);
						throw new MposException("设备激活被取消！", ERROR_ACTIVE_CANCLE);
						
					}
					if (authValid||authorized) {
					}else {
						throw new MposException("认证超时，请重新认证!",ERROR_AUTH_FAIL);
					}
					Thread.sleep(200);
				}
				if (state==STATE_ACTIVE_SUCCESS) {
					Thread.sleep(500);
				}
			}
		}else if (updateStatus) {
			if (updateCode.equals("01")) {
				updateKeys();
			}else if (updateCode.equals("02")) {
				updateAids();
			}else if (updateCode.equals("04")) {
				updateKeys();
				updateAids();
			}
		}
		// Cleared first and set again only when this run finds a pending firmware update.
		updateUrl=null;
		// An update is required only when the server sent a software_version different from the
		// reader's and updateflag is "2". In that case the method publishes STATE_WAITFOR_UPDATE
		// and polls every 500 ms until onUpdateResult reports 100 percent.
		if (!TextUtils.isEmpty(updateInfo.status)) {

			if (!versionInfo.getSoftwareVersion().equals(updateInfo.status)) {
				if ("2".equals(updateInfo.txnTime)) {
					updateUrl=updateInfo.txnType;
					state=STATE_WAITFOR_UPDATE;
					callback.stateChange(STATE_WAITFOR_UPDATE);
					
					synchronized (this) {
						while (state!=STATE_UPDATE_SUCCESS) {
							// Fails with ERROR_UPDATE_FAIL only when an update has reported
							// failure while still authorized; if authorized is false the loop
							// keeps polling.
							if (firmwareUpdateOk||!authorized) {
								
							}else {
								throw new MposException("终端固件升级失败！",ERROR_UPDATE_FAIL);
							}
							Thread.sleep(500);
						}
					}
				}
			}
		}
	}



	String updateUrl="";
	/**
	 * Fetches key data as hex records joined by '|', so "AB12|CD34" becomes two records. Command 1
	 * opens the load on the reader, and each record follows with command 2. The first record the
	 * reader refuses stops the load with ERROR_UPDATE_FAIL; without keydata nothing is sent.
	 */
	@SneakyThrows
	final void updateKeys(){
		JSONObject resultJson= TradeRequests.updatePublicKey();
		if (resultJson.has("keydata")) {
			String keyInfo=resultJson.getString("keydata");
			String[] keys=keyInfo.split("\\|");
			device.sendRawCommand(1, null); //公钥开始更新
			
			for(int i=0;i<keys.length;i++){
				byte[] keyData=HexUtil.hexToBytes(keys[i]);
				boolean result=device.sendRawCommand(2, keyData);
				if (!result) {
					throw new MposException("公钥更新失败！",ERROR_UPDATE_FAIL);
				}
			}
		}
	}
	
	
	/**
	 * Follows the same sequence as updateKeys, but uses paramdata from TradeRequests.updateParams
	 * and sends it with device.transmitCommand.
	 */
	@SneakyThrows
	final void updateAids(){
		JSONObject resultJson= TradeRequests.updateParams();
		if (resultJson.has("paramdata")) {
			String paramInfo=resultJson.getString("paramdata");
			String[] params=paramInfo.split("\\|");
			
			device.transmitCommand(1, null); //参数开始更新
			
			for(int i=0;i<params.length;i++){
				byte[] paramData=HexUtil.hexToBytes(params[i]);
				boolean result=device.transmitCommand(2, paramData);
				if (!result) {
					throw new MposException("AID更新失败！",ERROR_UPDATE_FAIL);
				}
			}
		}
	}
	
	/**
	 * Defaults to true; authenticate reads it only when bindstatus is 1.
	 */
	boolean updateStatus=true;
	/**
	 * 是否更新终端参数(公钥和AID)
	 */
	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus=updateStatus;
	}

	/**
	 * 用本地固件文件更新终端，版本与终端当前版本相同时不更新
	 */
	public void checkUpdateTerminal(String version,File file) throws Exception {
		// Compares against the software version that authenticate stored; a null version throws
		// NullPointerException before the reader is touched.
		if (!version.equals(AppState.cardState.softwareVersion)) {
			device.updateFirmware(file);
		}
	}

	/**
	 * Does nothing unless authenticate is waiting in STATE_WAITFOR_UPDATE; onUpdateResult ends
	 * that wait on success.
	 */
	public void terminalUpdate(){
		
		if (state!=STATE_WAITFOR_UPDATE) {
			return;
		}
		
		FirmwareUpdateThread thread=new FirmwareUpdateThread(this);
		thread.start();
		
	}
	


	

	
	/**
	 * Blocks in the reader's PIN entry, then reads pinResult, which onPinEnterDetected or
	 * onTimeout(2) set during the call. A value of 2 means the cardholder cancelled and 3 a
	 * timeout; both raise ERROR_PIN_CANCLE. Any other value, including 0 when no callback came,
	 * lets the trade continue.
	 */
	final void enterPin() throws PosException,MposException{
		state=STATE_PIN_INPUTE;
		callback.stateChange(STATE_PIN_INPUTE);
		device.handlePinEntry(null, 60, 6, 6);
		
		if (pinResult==2) //取消输密
			throw new MposException("取消输密，交易取消!",ERROR_PIN_CANCLE);
		if (pinResult==3)  //输密超时
		    throw new MposException("输密超时!",ERROR_PIN_CANCLE);
		
	}
	
	  
	/**
	 * Sends the online request that matches transType and turns the reply into callbacks; a
	 * transType of 0 does nothing after announcing STATE_NET_CONNECTING. On failure, an
	 * MposException whose code contains P or T first runs the second chip step, and the exception
	 * is then rethrown for the caller to report.
	 */
	@SneakyThrows
	final void processTrade(){
		callback.stateChange(STATE_NET_CONNECTING);
		
		try {
			switch (transType) {
			case CONSUME://消费
				JSONObject resultJson= TradeRequests.consume();
				handleConsumeResult(resultJson);
				break;
			case CONSUMEREVOCATION://消费撤销
				JSONObject consumeRevResultJson= TradeRequests.cancelConsume();
				handleConsumeResult(consumeRevResultJson);
				break;
			case BALANCEINQUIRY://余额查询
				JSONObject balanceJson= TradeRequests.queryBalance();
				// Balance inquiry clears tradeCode and formats its result itself instead of going
				// through handleConsumeResult.
				tradeCode="";
				
				//卡号 余额 卡片有效期
				String transTime="";//交易时间
				if (balanceJson.has("tradetime")) {
					transTime=balanceJson.getString("tradetime");
				}
				// stdpriacc and balance are required; getString throws JSONException if either is
				// absent.
				String stdpriacc=balanceJson.getString("stdpriacc");
				String balance=balanceJson.getString("balance");
				if (balanceJson.has("batchno")) {
					AppState.cardState.tradeData.batchno=balanceJson.getString("batchno");
				}
				if (balanceJson.has("billno")) {
					AppState.cardState.tradeData.billno=balanceJson.getString("billno");
				}
				String date="";//卡片有效期
				if (balanceJson.has("carddateout")) {
					date=balanceJson.getString("carddateout");
				}
				
				// A D anywhere in the balance makes it negative, and substring(1) drops the first
				// character before Long.valueOf strips leading zeros. So "D000000012345" becomes
				// 12345, then "123.45", then "-123.45".
				String BALANCE_PREFIX="";
				if (balance.contains("D")) {
					BALANCE_PREFIX=BALANCE_PREFIX+"-";
				}
				
				balance=(Long.valueOf(balance.substring(1,balance.length()))).toString();
				// Fewer than three digits are padded into cents: "5" becomes "0.05" and "45"
				// becomes "0.45". The first branch makes the string four characters long, so the
				// second test does not fire after it.
				if(balance.length()<3){
					//加小数点
					if(balance.length() == 1){
						balance = "0.0"+ balance;
					}
					if(balance.length() == 2){
						balance = "0."+ balance;
					}
				}else{
					String yuan=balance.substring(0, balance.length()-2);
					String fen=balance.substring(balance.length()-2, balance.length());
					balance=yuan+"."+fen;
				}
				
				balance=BALANCE_PREFIX+balance;
				// A zero balance carrying the D marker would read -0.00, so it is normalised to
				// 0.00.
				if (balance.equals("-0.00")) {
					balance="0.00";
				}
				// The chip step runs before success is reported, so a card refusal there throws
				// and no balance is delivered.
				processEmvCard(false);
				callback.stateChange(STATE_SUCCESS);
				
				callback.onBalanceInquirySuccess(stdpriacc, balance, transTime, date);
				break;
			
			
			case PREAUTH://预授权
				 JSONObject prereslultJson= TradeRequests.preAuthorization();
				handleConsumeResult(prereslultJson);
				break;
			case PREAUTHDONE://预授权完成
				JSONObject preDoneJson= TradeRequests.completePreAuthorization();
				handleConsumeResult(preDoneJson);
				break;
			case PREAUTHCANCEL://预授权撤销
				JSONObject preCancelJson= TradeRequests.cancelPreAuthorization();
				handleConsumeResult(preCancelJson);
				break;
			case PREAUTHDONECANCEL://预授权完成撤销
				JSONObject preDoneCanceJson= TradeRequests.cancelCompPreAuthorization();
				handleConsumeResult(preDoneCanceJson);
				break;
		
			default:
				break;
			}
			
		} catch (Exception e) {
			if (e instanceof MposException) {
				String code=((MposException) e).getErrorCode();
				if (code.contains("P")||code.contains("T")) {
					processEmvCard(true);
				}
			}
			
			throw e;
		}
	}
	
	
	
	
	/**
	 * Builds a fresh Trade from the reply and replaces AppState.cardState.tradeData with it, so
	 * values an entry point stored there earlier, such as stdauthid, billno or stdtrnscur, are
	 * gone afterwards. stdtrnsamt and trade_eigenvalue are required; every other field is copied
	 * only when present.
	 */
	@SneakyThrows
	private void  handleConsumeResult(JSONObject resultJson){
		tradeCode="";
		
		Trade data=new Trade();
		
		if (resultJson.has("tradetime")) {
			data.transTime=resultJson.getString("tradetime");
		}
		String sum=resultJson.getString("stdtrnsamt"); //交易金额
		//加小数点
		String amount=(Long.valueOf(sum)).toString();
		if(amount.length()<3){
			//加小数点
			if(amount.length()==1){
				amount = "0.0"+ amount;
			}
			if(amount.length()==2){
				amount = "0."+ amount;
			}
			data.stdtrnsamt = amount;
		}else{
			String yuan=amount.substring(0,amount.length()-2);
			String fen=amount.substring(amount.length() -2, amount.length());
			data.stdtrnsamt = yuan+"."+fen;
		}
		
		if (resultJson.has("orderid")) {
			data.orderid=resultJson.getString("orderid");//订单号
		}
		if (resultJson.has("stdpriacc")) {
			data.stdpriacc=resultJson.getString("stdpriacc");//卡号
		}
		if (resultJson.has("cardbank")) {
			data.cardbank=resultJson.getString("cardbank");
		}
		if (resultJson.has("institution")) {
			data.institution=resultJson.getString("institution");
		}
		if (resultJson.has("stdauthid")) {
			data.stdauthid=resultJson.getString("stdauthid");
		}
		if (resultJson.has("syspreferno")) {
			data. syspreferno=resultJson.getString("syspreferno");//流水号
		}
		if (resultJson.has("serchno")) {
			data.serchno=resultJson.getString("serchno"); //检索参考号
		}
		if (resultJson.has("batchno")) {
			data.batchno=resultJson.getString("batchno");//批次号
		}
		if (resultJson.has("billno")) {
			data.billno=resultJson.getString("billno");//票据号 
		}
		if (resultJson.has("trantype")) {
			data.trantype=resultJson.getString("trantype");//交易类型 
		}
		if (resultJson.has("carddateout")) { //卡片有效期
			data.carddateout=resultJson.getString("carddateout");
		}
		if (resultJson.has("termsn")) {
			data.termSn=resultJson.getString("termsn");
		}
		
		
		AppState.cardState.tradeEigenvalue=resultJson.getString("trade_eigenvalue");
		
		if (resultJson.has("addata")) {
			AppState.cardState.addData=resultJson.getString("addata");
		}
		// Cleared when absent, so processEmvCard skips the second chip step for this reply instead
		// of reusing an older value.
		if (resultJson.has("arpc")) {
			AppState.cardState.arpc=resultJson.getString("arpc"); //ic卡数据
		}else {
			AppState.cardState.arpc="";
		}
		AppState.cardState.tradeData=data;
		// Only trades read from a chip (posEntryMode 051, set in performCardTransaction) run the
		// second step; an MposException from it prevents the success callbacks below.
		if(AppState.cardState.posEntryMode.equals("051")){
			//做芯片二次授权操作
			processEmvCard(false);
		}
		
		// STATE_SUCCESS is published before onConsumeSuccess, which is used for every trade kind
		// routed here, not only consume.
		callback.stateChange(STATE_SUCCESS);
		
		callback.onConsumeSuccess(data);
				
	}
	
	
	
	/**
	 * Accepted from STATE_IDLE, or while authenticate waits in STATE_WAITFOR_ACTIVE. When the
	 * reader is not connected, state becomes STATE_WAITFOR_ACTIVE so onStateChange starts the
	 * activation thread after connecting. An empty address is allowed only once a trade has set
	 * transType; the last bluetoothAddr is then reused.
	 */
	@SneakyThrows
	public void terminalActivateRequest(String merchantName,String outletName,String contactPhone,String bluetoothAddress ){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if(state!=STATE_IDLE&&state!=STATE_WAITFOR_ACTIVE){
			return;
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		if (TextUtils.isEmpty(merchantName)&&TextUtils.isEmpty(outletName)&&TextUtils.isEmpty(contactPhone)) {
			callback.onError(ERROR_PARAM, "请求参数不能全为空！");
			return;
		}
		
		reqOutletName=outletName;
		reqMerchantName=merchantName;
		reqContactPhone=contactPhone;
		if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED) {
			startActivateThread();
		}else {
			if(TextUtils.isEmpty(bluetoothAddress)&&transType==0){
				callback.onError(ERROR_PARAM, "蓝牙地址不能为空！");
				return;
			}
			
			if(!TextUtils.isEmpty(bluetoothAddress)){
				bluetoothAddr=bluetoothAddress;
			}
			state=STATE_WAITFOR_ACTIVE;
			connectDevice(bluetoothAddr);
		}
		
	}
	

	/**
	 * Activation request details kept for DeviceInfoThread, which may start later from
	 * onStateChange.
	 */
	String reqMerchantName;
	String reqOutletName;
	String reqContactPhone;
	
	/**
	 * With no network it reports ERROR_INTETNET_UNAVAILABLE without starting the thread, and state
	 * stays as it was.
	 */
	private void startActivateThread() {
		if (!HttpUtil.isNetworkConnected(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		
		DeviceInfoThread thread=new DeviceInfoThread(this);
		thread.start();
	} 
	
	
	/**
	 * Needs no address argument: when not connected it reconnects with bluetoothAddr and leaves
	 * state at 8, so onStateChange starts the confirmation thread once the link is up.
	 */
	@SneakyThrows
	public void terminalActivateConfirm(){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}	
		
		if (!HttpUtil.isNetworkConnected(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		
		//8：已发起激活请求，等待确认
		if (state!=8) {
			callback.onError(ERROR_ACTIVEREQUEST_FAIL, "未进行激活请求！");
			return;
		}
		
		if (BluetoothConnection.getInstance().getState()==BluetoothManager.STATE_CONNECTED) {
			startConfirmThread();
		}else {
			if (TextUtils.isEmpty(bluetoothAddr)) {
				callback.onError(ERROR_PARAM, "蓝牙地址不能为空！");
				return;
			}else{
				connectDevice(bluetoothAddr);
			}
		}
	}
	
	/**
	 * Does not check the network itself; terminalActivateConfirm checks it before reaching this
	 * method, either directly or later through onStateChange.
	 */
	private void startConfirmThread() {
		
		KeyDownloadThread thread=new KeyDownloadThread(this);
		thread.start();
		
	}

	/**
	 * Started by onStateChange once the reader connects while state is 15.
	 */
	private void startPrintThread() {
		
		ReceiptPrintThread printThread=new ReceiptPrintThread(this);
		printThread.start();
		
	}

	/**
	 * Image for the print thread, set by print.
	 */
	Bitmap receiptBitmap;
	/**
	 * Ignores the current state and overwrites it with 15, then opens a new connection even when
	 * the reader is already connected. The bitmap is stored after the connect request is issued.
	 */
	@SneakyThrows
	public void print(final String bluetoothAddress,Bitmap bitmap){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (!authorized) {
			callback.onError(ERROR_AUTH_FAIL, "未认证,认证失败或认证超时");
			return;
		}
		if (TextUtils.isEmpty(bluetoothAddress)) {
			callback.onError(ERROR_PARAM, "传入的参数不能为空");
			return;
		}
		
		//15：连接成功后打印
		state=15;
		bluetoothAddr=bluetoothAddress;
		startTimer();
		BluetoothManager.getInstance().connect(bluetoothAddress, this);
		
		receiptBitmap=bitmap;
	}
	

	@SneakyThrows
	public void elecSignature(Activity activity,int orientation){
		if (callback==null) {
			throw new Exception("回调函数不能为空!");
		}
		if (!HttpUtil.isNetworkConnected(context)) { 
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		
		Class cl=Class.forName("com.fenvetix.signature.SignatureActivityLan");
		Intent intent=new Intent(activity,cl);
		
		intent.putExtra("type",orientation);
		intent.putExtra("trade",AppState.cardState.tradeData);
		activity.startActivityForResult(intent,0);
	}
	
	/**
	 * Ends the session. It drops authorization and the merchant session, clears trade state and
	 * interrupts the worker. It nulls the callback, so every entry point throws until setCallback
	 * is called again. It also deletes any firmware file at firmwareFilePath and stops Bluetooth.
	 */
	public void release(){
		AppState.merchantSession.clear();
		authorized=false;
		authParams=null;
		
		resetState();
		if(workerThread!=null)
			workerThread.interrupt();
		callback=null;
		
		File file=new File(firmwareFilePath);
		if (file.exists()) {
			file.delete();
		}
		
		BluetoothManager.getInstance().stop();
	}
	
	/**
	 * Only sets the flag polled by authenticate's activation wait; resetState clears it again.
	 */
	public void cancleActive(){
		cancelActivate=true;
	}
	
	private boolean cancelActivate;
	
	/**
	 * Second step for chip cards. It runs only when posEntryMode is 051, the server returned a
	 * non-empty arpc, and that TLV holds tag 91. The result is sent with continuePboc and checked
	 * through secondPbocResult. Tag 9B goes to AppState.tsi and the result to icData, then
	 * TradeRequests.uploadNotifyService is called.
	 */
	@SneakyThrows
	private void processEmvCard(boolean fromQpboc) {
		if (AppState.cardState.posEntryMode.equals("051")) {//如果是IC卡进行二次授权
			if (!TextUtils.isEmpty(AppState.cardState.arpc)) {
				state=STATE_SECOND_PBOC;
				Map<String, String> map=TlvUtil.parseHex(AppState.cardState.arpc);
				if (!map.containsKey("91")) {
					return;
				}
				// LinkedHashMap keeps insertion order, so the tags are built in the order 8A, 89,
				// 71, 72, 91.
				Map<String, String> secondMap=new LinkedHashMap<String, String>();
				if (map.containsKey("8A")) {
					secondMap.put("8A", map.get("8A"));
				}else if(map.containsKey("91")){
					String issuerAuthData=map.get("91");
					String authResponseCode=issuerAuthData.substring(issuerAuthData.length()-4, issuerAuthData.length());//只保留最后四位
					secondMap.put("8A", authResponseCode);
				}
				if (map.containsKey("89")) {
					secondMap.put("89", map.get("89"));
				}
				if (map.containsKey("71")) {
					secondMap.put("71", map.get("71"));
				}
				if (map.containsKey("72")) {
					secondMap.put("72", map.get("72"));
				}
				if (map.containsKey("91")) {
					secondMap.put("91", map.get("91"));
				}
				byte[] secondData=TlvUtil.build(secondMap);
				LogUtil.debug(getClass(),"tlv:"+HexUtil.bytesToHex(secondData));
				device.continuePboc(secondData);
				// secondPbocResult is set by onSecondPbocDetected during continuePboc. 7 ends the
				// trade as a card refusal; 0 (no callback) or any other value lets the step
				// continue.
				if (secondPbocResult==7) {
					//交易被IC卡拒绝
					throw new MposException("交易被IC卡拒绝", ERROR_ICCARD_REFUSE);
				}
				
				Map<String, String> secondTags=TlvUtil.parseBytes(secondPbocData);
				if (secondTags.containsKey("9B")) {
					AppState.tsi=secondTags.get("9B");
				}
				
				AppState.cardState.icData=HexUtil.bytesToHex(secondPbocData);
				
				
				
				TradeRequests.uploadNotifyService();
				
				
				
			} 
		}
	}
	
	
	
	
	private void startDeactivateThread() {
		if (!HttpUtil.isNetworkConnected(context)) {
			callback.onError(ERROR_INTETNET_UNAVAILABLE, "当前网络不可用！");
			return;
		}
		DeviceDeactivationThread deactivationThread=new DeviceDeactivationThread(this);
		deactivationThread.start();
		
	}
	
	
	
	/**
	 * Runs card reading for the current transType. It picks the server trade code, builds MAC
	 * input from the shared session and card state, and waits for a card on the reader. A
	 * successful read starts the chip flow and decodes its data. Swipe results 2, 3 and 4 raise
	 * ERROR_SWIPER_CANCLE; 0 or any other value returns without error and without card data.
	 */
	final void performCardTransaction() throws PosException, MposException,UnsupportedEncodingException{
		state=STATE_SWIPER;
		callback.stateChange(STATE_SWIPER);
		switch (transType) {
		case CONSUME://消费
			tradeCode="T00002";
			break;
		case CONSUMEREVOCATION://消费撤销
			tradeCode="T00005";
			break;
		case BALANCEINQUIRY://余额查询
			tradeCode="T00001";
			break;
		case PREAUTH://预授权
			tradeCode="T00009";
			break;
		case PREAUTHDONE://预授权完成
			tradeCode="T00011";
			break;
		case PREAUTHCANCEL://预授权撤销
			tradeCode="T00010";
			break;
		case PREAUTHDONECANCEL://预授权完成撤销
			tradeCode="T00012";
			break;
	
		default:
			break;
		}
		
		// The counter is not advanced here; the reset keeps counter+1 within eight digits. Padding
		// then keeps the last eight characters, so counter 41 gives "0000000042" and then
		// "00000042".
		if (AppState.serialCounter>=99999999) {
			AppState.serialCounter=1;
		}
		
		String serialString="00000000"+(AppState.serialCounter+1);
		serialString=serialString.substring(serialString.length()-8,serialString.length());
		
		
		byte[] macData=MacBuilder.buildMacBytes(tradeCode, serialString, AppState.merchantSession.terminalId,
				AppState.cardState.tradeData.termSn, AppState.merchantSession.merchantId, "010000", AppState.cardState.tradeData.stdtrnscur);
		
		// preAuthDoneCancel and balanceInquiry never set amountBytes, so a zero buffer is made
		// before it is overwritten below.
		if (amountBytes==null) {
			amountBytes=new byte[6];
		}
		
		if(transName.equals("余额查询")||transName.equals("预授权完成撤销")){//余额查询金额是0xff。 预授权完成撤销金额0xff 
			for(int i=0;i<amountBytes.length;i++)
				amountBytes[i]=(byte)0xff;
		}
		
		
		// Only the pre-authorization-completion void passes its name in the later name argument
		// with flag 1; every other trade passes it in the earlier slot with flag 0. Encoding to
		// GBK is why this method declares UnsupportedEncodingException.
		if (transName.equals("预授权完成撤销")) {
			byte[] nameBytes=transName.getBytes("GBK");
			device.handleCardSwipe((byte)3, null, 0, 60,null , amountBytes, macData, 1,nameBytes, 1);
		}else {
			device.handleCardSwipe((byte)3, null, 0, 60,transName.getBytes("GBK") , amountBytes, macData, 0,null, 1);
		}
		
		 
		
		
		if(cardSwipeResult==1){//刷卡成功
			// posEntryMode 051 marks the trade as chip-read, which handleConsumeResult and
			// processEmvCard check later.
			AppState.cardState.posEntryMode="051";
			callback.stateChange(STATE_PBOC);
			
			byte transPbocCode;
			// Balance inquiry rebuilds the amount as six 0xff bytes before starting the chip flow,
			// and it is the only trade that sets state to STATE_PBOC here.
			if (transType==BALANCEINQUIRY) {
				amountBytes=new byte[6];
				for (int i = 0; i < amountBytes.length; i++) {
					amountBytes[i]=(byte) (0xff);
				}
				state=STATE_PBOC;
				
				transPbocCode=getTransCode();
				device.startPboc(null, amountBytes,transPbocCode);
			}else{
				transPbocCode=getTransCode();
				device.startPboc(null, amountBytes,transPbocCode);
			}
			
			// pbocResult is set by onPbocDetected during startPboc; 7 ends the trade as a failed
			// chip read.
			if (pbocResult==7) {
				throw new MposException("读取IC卡失败！",ERROR_READICCARD_FAIL);
			}
			
			// Any decoding failure, including a NullPointerException from an absent tag, becomes
			// ERROR_READICCARD_FAIL; the stack trace is printed only while logging is on.
			try {
				parseIcCardData();
			}catch (Exception e) {
				if (LogUtil.currentLevel!=LogUtil.LEVEL_OFF) {
					e.printStackTrace();
				}
				throw new MposException("读取IC卡失败！",ERROR_READICCARD_FAIL);
				} 
			
		}else if (cardSwipeResult==2) {
			throw new MposException("刷卡失败！",ERROR_SWIPER_CANCLE);
		}else if (cardSwipeResult==3) {
			throw new MposException("刷卡超时！",ERROR_SWIPER_CANCLE);
		}else if (cardSwipeResult==4) {
			throw new MposException("取消刷卡！",ERROR_SWIPER_CANCLE);
		}
		
	}
	
	
	/**
	 * Maps transName to the code passed to startPboc; names that match no entry fall back to 0x00,
	 * and the three void-type trades share 0x20.
	 */
	private byte getTransCode() {
		byte transPbocCode;
		if(this.transName.equals("消费")){
			transPbocCode=(byte)0x00;
		}else if(this.transName.equals("消费撤销")){
			transPbocCode=(byte)0x20;
		}else if(this.transName.equals("余额查询")){
			transPbocCode=(byte)0x31;
		}else if(this.transName.equals("预授权")){
			transPbocCode=(byte)0x03;
		}else if(this.transName.equals("预授权撤销")){
			transPbocCode=(byte)0x20;
		}else if(this.transName.equals("预授权完成")){
			transPbocCode=(byte)0x00;
		}else if(this.transName.equals("预授权完成撤销")){
			transPbocCode=(byte)0x20;
		}else{
			transPbocCode=(byte)0x00;
		}
		return transPbocCode;
	}
	
	/**
	 * Set by performCardTransaction for the MAC input and cleared once a server reply is handled.
	 */
	private String tradeCode;
	

	/**
	 * Stores the chip data as hex, with startPbocExtra ahead of startPbocData. The card number
	 * comes from tag 5A with every F removed, so "1234567890123456F" becomes "1234567890123456".
	 * Tags 9F06, 95, 9F26 and 9F36 go to AppState when present, and DF75 must equal 03. An absent
	 * 5A or DF75 throws NullPointerException, which the caller turns into ERROR_READICCARD_FAIL.
	 */
	private void parseIcCardData() throws MposException {
		AppState.cardState.posEntryMode="051";
		String sub_tlv=HexUtil.bytesToHex(startPbocData);
		LogUtil.debug(getClass(),"tlv数据"+sub_tlv);
		String sub_other_tlv=HexUtil.bytesToHex(startPbocExtra);
		sub_tlv =sub_other_tlv + sub_tlv ;

		AppState.cardState.icData=sub_tlv;

			Map<String, String> map=TlvUtil.parseBytes(startPbocData);
		//提取出卡号
	    String tradeCardNo=map.get("5A");
	    String updateFlag=map.get("DF75");
			
			//过滤卡号中的F;
	    AppState.cardState.tradeData.stdpriacc=tradeCardNo.replace("F", "");
			
	    LogUtil.verbose("","IC卡 卡号 tradeCardNo"+tradeCardNo);
		if (map.containsKey("9F06")) {
			AppState. aid=map.get("9F06");
		}
		if (map.containsKey("95")) {
			AppState. tvr=map.get("95");
		}
		if (map.containsKey("9F26")) {
			AppState. arqc=map.get("9F26");
		}
		if (map.containsKey("9F36")) {
			AppState. atc=map.get("9F36");
		}
		
			
			if(!updateFlag.equals("03")){
				throw new MposException("读取IC卡失败！",ERROR_READICCARD_FAIL);

			}
		
	}
	
	
	/**
	 * Package-visible entry that forwards to handleError.
	 */
	void handleException(Exception e) {
		
		handleError(e);
	}
	
	
	/**
	 * Maps an exception to callbacks by type. The checks are independent, so an exception that
	 * matches none of them reaches no callback and only stops Bluetooth. Network failures report
	 * ERROR_NETWORK, with a separate message for socket timeouts. MposException passes its own
	 * code and message, and PosException reports ERROR_TERMINAL_FAIL, naming a lost link when
	 * BluetoothConnection.isBlueLost is set.
	 */
	private void handleError(Exception e){
		if (e instanceof JSONException ||e instanceof ClientProtocolException ||e instanceof IOException){
			if (e instanceof SocketTimeoutException) {
				callback.onError(ERROR_NETWORK, "连接服务器超时！");	
			}else {
				callback.onError(ERROR_NETWORK, "网络异常！");	
			}
		}
		if (e instanceof MposException){
			
			if (AppState.errorCode==2) {
				// With errorCode 2, the server code U00010 drops authorization and clears the merchant
				// session, so the next call must authenticate again.
				if ("U00010".equals(((MposException) e).getErrorCode())) {
					authorized=false;
					AppState.merchantSession.clear();
					callback.onError(ERROR_AUTH_FAIL, "认证超时，请重新认证!");
					
				}else {
					callback.onError(((MposException) e).getErrorCode(), ((MposException) e).getErrorMessage());
				}
			}else {
				callback.onError(((MposException) e).getErrorCode(), ((MposException) e).getErrorMessage());
			}
			
		}
		if (e instanceof PosException){
			if (!BluetoothConnection.isBlueLost) {
				callback.onError(ERROR_TERMINAL_FAIL,"终端执行异常,"+((PosException) e).getMessage());
			}else {
				callback.onError(ERROR_TERMINAL_FAIL,"蓝牙连接断开！");
			}
		}
		// Bluetooth is stopped after every handled error, whatever its type.
		BluetoothManager.getInstance().stop();
	}
	
	
	public void onDisconnectMPOS() {
	}

	public void onWaitingForCardSwipe() {
	}

	public void onWaitingForPinEnter() {
	}
	
	@Override
	public void onCardSwipeDetected(int result) {
		cardSwipeResult=result;
	}

	@Override
	public void onPinEnterDetected(int result) {
		pinResult=result;
	}
	
	/**
	 * Maps reader timeouts onto the result fields: 1 marks the card wait as timed out (3), and 2
	 * does the same for PIN entry; other values are ignored.
	 */
	@Override
	public void onTimeout(int timeout) {
		if(timeout==1)cardSwipeResult=3;
		if(timeout==2)this.pinResult=3;
	}


	/**
	 * Keeps only the card number and the encrypted second track as hex; the other track data is
	 * not stored.
	 */
	@Override
	public void onSwipeCompletedWithAll(String cardTrack1, String cardTrack2,
			String stdpriacc, String ksn, byte[] encryptedTrack1,
			byte[] encryptedTrack2, byte[] encryptedTrack3) {
		AppState.cardState.tradeData.stdpriacc=stdpriacc;
		AppState.cardState.track=HexUtil.bytesToHex(encryptedTrack2);
	}


	public void onPinInputCompleted(byte[] data, String info, int code) {
	}
	
	@Override
	public void onInputPinCompleted(byte[] enPinBlock1) {
		AppState.cardState.pin=HexUtil.bytesToHex(enPinBlock1);
	}

	public void onTradeStart(byte[] tradeStartData) {
	}

	public void onPackReslut(byte[] packData) {
	}

	public void onUnPackReslut(byte[] unPackData) {
	}

	public void onAllRecordData(byte[] allRecordData) {
	}

	/**
	 * maskedExpirationDate is not stored; indexArray becomes startPbocExtra, which parseIcCardData
	 * places ahead of resultData.
	 */
	@Override
	public void onStartPbocReslut(byte[] resultData,
			String maskedExpirationDate, byte[] indexArray) {
		startPbocData=resultData;
		startPbocExtra=indexArray;
	}
	
	@Override
	public void onSecondPbocReslut(byte[] secondPbocData) {
		this.secondPbocData=secondPbocData;
	}

	/**
	 * A report of 100 percent with success ends authenticate's update wait. Any report of failure
	 * clears firmwareUpdateOk, which makes that wait throw while still authorized.
	 */
	@Override
	public void onUpdateResult(int updatePercent, boolean updateResult) {
		if (updatePercent==100&&updateResult) {
			state=STATE_UPDATE_SUCCESS;
			callback.stateChange(STATE_UPDATE_SUCCESS);
		}
		if (!updateResult) {
			firmwareUpdateOk=false;
		}
		
	}
	
	public void onSecondPbocDetected(int opCode) {
		this.secondPbocResult=opCode;
	}



	@Override
	public void onPbocDetected(int opCode) {
		this.pbocResult=opCode;
	}


	
	//蓝牙状态：3 已连接，4 无法连接
	@Override
	public void onStateChange(int state) {
		// The parameter is the Bluetooth state and shadows the field, so this.state is the trade
		// state. Each test below is independent and checks a pair of values.
		LogUtil.debug(getClass(),	"状态"+state+"::"+this.state);
		// A failed connection is reported only while a trade or a print (15) is waiting for it. It
		// cancels the timer and returns to idle so a new call is accepted; other waiting states
		// keep their value.
		if(state==BluetoothManager.STATE_DISCONNECT&&(this.state==STATE_DEVICE_CONNECTING||this.state==15)){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			LogUtil.debug(getClass(),"ERROR_BT_UNAVAILABLE蓝牙无法连接！");
			callback.onError(ERROR_BT_UNAVAILABLE,"蓝牙无法连接！");
			this.state=STATE_IDLE;
		}
		
		// After a finished print, the link dropping to STATE_NONE returns state to idle for the
		// next call.
		if (state==BluetoothManager.STATE_NONE&&this.state==STATE_PRINT_SUCCESS) {
			this.state=STATE_IDLE;
		} 
		
		// Only a trade waiting for the connection starts the trade worker. Print (15), activation
		// (STATE_WAITFOR_ACTIVE), its confirmation (8) and deactivation (17) start their own thread below.
		if(state==BluetoothManager.STATE_CONNECTED&&this.state==STATE_DEVICE_CONNECTING){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			startDeviceThread();
		}
		
		// None of these branches changes state, so a repeated connected report in the same state
		// starts the thread again.
		if(state==BluetoothManager.STATE_CONNECTED&&this.state==STATE_WAITFOR_ACTIVE){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			startActivateThread();
		}
		
		if(state==BluetoothManager.STATE_CONNECTED&&this.state==8){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			startConfirmThread();
		}
		
		if(state==BluetoothManager.STATE_CONNECTED&&this.state==17){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			startDeactivateThread();
		}
		if(state==BluetoothManager.STATE_CONNECTED&&this.state==15){
			if (timerThread!=null) {
				timerThread.interrupt();
				timerThread=null;
			}
			startPrintThread();
		}
		
		
	}
	
	
	/**
	 * 是否为数字
	 */
	public boolean isNumeric(String value) {
		// The pattern allows zero or more digits, so "" passes while signs, spaces and decimal
		// points fail. A null value throws NullPointerException from the matcher.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(value).matches();
	}


	private String pendingValue="";

	
	/**
	 * release deletes the file at this path if it exists.
	 */
	String firmwareFilePath="";
	

}
