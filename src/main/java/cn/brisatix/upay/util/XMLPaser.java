package cn.brisatix.upay.util;

import android.util.Xml;

import cn.brisatix.upay.bean.AlipayPayDetail;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the Alipay reply XML kept in order_pay_detail.
 */
public class XMLPaser {

	/**
	 * Never returns null; a field missing from the XML, or text that is not XML, stays null.
	 */
	public static AlipayPayDetail parse(String xml) {
		AlipayPayDetail detail = new AlipayPayDetail();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "buyer_logon_id".equals(parser.getName())) {
					detail.setBuyer_logon_id(parser.nextText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}
}
