/*
 * Plain holder for one server reply: numeric code, message and data as unparsed text.
 * bean.OrderInfo.parseHttpResultData reads the code and the data.
 */
package cn.brisatix.upay.bean;

/**
 * 服务端返回结果: code 10000 为成功, data 为 JSON 文本
 */
public class HttpResult {
	private int code;
	private String msg;
	private String data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
