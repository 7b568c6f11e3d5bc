/*
 * Holds one store's settings and its credentials for several channels. parseStore builds a Store
 * from JSON, and the class is Serializable. parseStore lets Gson fill fields by their exact names,
 * so JSON keys must match the snake_case field names such as store_name and lkl_appid. genSign
 * derives a value from the three brisatix_ credential fields and depends on nothing else in the
 * object.
 */
package cn.brisatix.upay.bean;

import cn.brisatix.upay.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;

/**
 * 门店
 */
public class Store implements Serializable {
	private String id;
	private String store_name; // 门店名称
	private String store_category; // 门店类别
	/**
	 * Gson leaves this false when the JSON has no is_landscape key, because absent fields keep
	 * their Java default.
	 */
	private boolean is_landscape; //横竖屏,默认竖屏

	public void setIs_landscape(boolean is_landscape) {
		this.is_landscape = is_landscape;
	}

	public boolean getIs_landscape() {
		return is_landscape;
	}

	public String getLkl_appid() {
		return lkl_appid;
	}

	public void setLkl_appid(String lkl_appid) {
		this.lkl_appid = lkl_appid;
	}

	/**
	 * Together with brisatix_appid and brisatix_appkey, this is the input to genSign, so changing
	 * any of the three changes that result.
	 */
	private String brisatix_store_id; // 收钱吧门店ID
	private String brisatix_appid; // 收钱吧APPID
	private String brisatix_appkey; // 收钱吧APPKEY
	private String brisatix_manager_password; // 撤销密码
	private String lkl_manager_password; // 拉卡拉撤销密码
	private String lkl_appkey; // 拉卡拉渠道商appkey
	private String lkl_appid; // 拉卡拉渠道商appid
	private String lkl_mpos_username; // lkl_mpos_username
	private String lkl_mpos_password; // lkl_mpos_password
	private String lkl_merchant_name; // lkl_merchant_name
	private String alipay_seller_email; // 支付宝seller_email
	private String alipay_appid; // 支付宝接口PID
	private String alipay_appkey; // 支付宝接口KEY

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStore_name() {
		return store_name;
	}

	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}

	public String getStore_category() {
		return store_category;
	}

	public void setStore_category(String store_category) {
		this.store_category = store_category;
	}

	public String getBrisatix_store_id() {
		return brisatix_store_id;
	}

	public String getBrisatix_manager_password() {
		return brisatix_manager_password;
	}

	public void setBrisatix_manager_password(String brisatix_manager_password) {
		this.brisatix_manager_password = brisatix_manager_password;
	}

	public String getLkl_manager_password() {
		return lkl_manager_password;
	}

	public void setLkl_manager_password(String lkl_manager_password) {
		this.lkl_manager_password = lkl_manager_password;
	}

	public void setBrisatix_store_id(String brisatix_store_id) {
		this.brisatix_store_id = brisatix_store_id;
	}

	public String getBrisatix_appid() {
		return brisatix_appid;
	}

	public void setBrisatix_appid(String brisatix_appid) {
		this.brisatix_appid = brisatix_appid;
	}

	public String getBrisatix_appkey() {
		return brisatix_appkey;
	}

	public void setBrisatix_appkey(String brisatix_appkey) {
		this.brisatix_appkey = brisatix_appkey;
	}

	public String getLkl_appkey() {
		return lkl_appkey;
	}

	public void setLkl_appkey(String lkl_appkey) {
		this.lkl_appkey = lkl_appkey;
	}

	public String getAlipay_appkey() {
		return alipay_appkey;
	}

	public void setAlipay_appkey(String alipay_appkey) {
		this.alipay_appkey = alipay_appkey;
	}

	public String getAlipay_appid() {
		return alipay_appid;
	}

	public void setAlipay_appid(String alipay_appid) {
		this.alipay_appid = alipay_appid;
	}

	public String getAlipay_seller_email() {
		return alipay_seller_email;
	}

	public void setAlipay_seller_email(String alipay_seller_email) {
		this.alipay_seller_email = alipay_seller_email;
	}

	public String getLkl_mpos_username() {
		return lkl_mpos_username;
	}

	public void setLkl_mpos_username(String lkl_mpos_username) {
		this.lkl_mpos_username = lkl_mpos_username;
	}

	public String getLkl_mpos_password() {
		return lkl_mpos_password;
	}

	public void setLkl_mpos_password(String lkl_mpos_password) {
		this.lkl_mpos_password = lkl_mpos_password;
	}

	public String getLkl_merchant_name() {
		return lkl_merchant_name;
	}

	public void setLkl_merchant_name(String lkl_merchant_name) {
		this.lkl_merchant_name = lkl_merchant_name;
	}

	/**
	 * Gson writes the fields directly by name without calling the setters. It returns null for
	 * null or empty input and throws JsonSyntaxException for malformed JSON. Unknown keys are
	 * ignored, and missing ones stay null or false.
	 */
	public static Store parseStore(String result) {
		Gson gson = new Gson();
		return gson.fromJson(result, new TypeToken<Store>() {}.getType());
	}
	
	/**
	 * Concatenates store id, app id and app key in that order with no separator, and returns
	 * StringUtil.md5 of that string. For example, "s1", "a2" and "k3" give
	 * StringUtil.md5("s1a2k3"). A null field enters the string as the text "null", and a null
	 * store throws NullPointerException.
	 */
	public static String genSign(Store store) {
		return StringUtil.md5(store.getBrisatix_store_id() + store.getBrisatix_appid() + store.getBrisatix_appkey());
	}

}
