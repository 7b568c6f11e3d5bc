/*
 * Checks, under Robolectric, the parsing of order and store JSON, the store signature, the
 * cent-to-yuan formatting and the OrderInfo length limits. Each test calls the real code with
 * literal input and compares exact results.
 */
package cn.brisatix.upay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.util.UIUtils;

/** The parsing and checking rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void orderResultReadsAlipayQrCodeThreeLevelsDeepAndWeixinCodeUrl() {
		// For Alipay the codes sit three objects deep, under order_pay_detail, response and
		// alipay. total_fee is read as a Long.
		OrderResult ali = OrderResult.parse("{\"order_pay_detail\":{\"response\":{\"alipay\":{\"qr_code\":\"q\","
				+ "\"small_pic_url\":\"s\",\"big_pic_url\":\"b\"}}},\"order_detail\":\"tea\",\"status\":0,\"total_fee\":150,"
				+ "\"pay_way\":\"ALIPAY\",\"order_sn\":\"sn1\",\"ctime\":\"t\",\"operator\":\"op\",\"brisatix_store_id\":\"s1\"}");
		assertEquals("sn1", ali.getOrder_sn());
		assertEquals(Long.valueOf(150), ali.getTotal_fee());
		assertEquals("q", ali.getQr_code());
		assertEquals("s", ali.getSmall_pic_url());
		assertEquals("b", ali.getBig_pic_url());

		// For WeChat, code_url sits directly under order_pay_detail yet comes back through
		// getQr_code, so both pay ways share one getter.
		OrderResult wx = OrderResult.parse("{\"order_pay_detail\":{\"code_url\":\"w\"},\"order_detail\":\"\",\"status\":1,"
				+ "\"total_fee\":5,\"pay_way\":\"WEIXIN\",\"order_sn\":\"sn2\",\"ctime\":\"t\",\"operator\":\"\",\"brisatix_store_id\":\"s1\"}");
		assertEquals(1, wx.getStatus());
		assertEquals("w", wx.getQr_code());
	}

	@Test
	public void orderResultStopsAtTheFirstMissingKey() {
		// order_pay_detail is a plain string here, not an object. status still reads as 2, while
		// total_fee and order_sn, absent from the text, stay null rather than defaulting to 0 or
		// an empty string.
		OrderResult partial = OrderResult.parse("{\"order_pay_detail\":\"x\",\"order_detail\":\"d\",\"status\":2}");
		assertEquals(2, partial.getStatus());
		assertNull(partial.getTotal_fee());
		assertNull(partial.getOrder_sn());
	}

	@Test
	public void storeParsesTheLoginDataAndSignsStoreAppAndKeyInThatOrder() {
		// The unknown key is ignored without failing, and the absent is_landscape key reads as
		// false.
		Store store = Store.parseStore("{\"brisatix_store_id\":\"s1\",\"brisatix_appid\":\"a1\",\"brisatix_appkey\":\"k1\","
				+ "\"store_name\":\"Shop\",\"unknown\":1}");
		assertEquals("Shop", store.getStore_name());
		assertEquals(false, store.getIs_landscape());
		// md5("s1a1k1")
		assertEquals("6c87638d9eb2cae8b11187f6f1f2d010", Store.genSign(store));
	}

	@Test
	public void centToStringGivesYuanWithTwoDecimals() {
		// Cents become yuan with two decimals: 1234 gives 12.34, 5 keeps its leading zero as 0.05,
		// and 10000 gives 100.00.
		assertEquals("12.34", UIUtils.centToString(1234));
		assertEquals("0.05", UIUtils.centToString(5));
		assertEquals("100.00", UIUtils.centToString(10000));
	}

	@Test
	public void orderInfoCutsTheOrderIdAndRefusesTooLongIds() throws Exception {
		OrderInfo info = new OrderInfo();
		// A 200-character order id is cut to 128 characters without an exception.
		info.setOrderId(repeat('o', 200));
		assertEquals(128, info.getOrderId().length());
		info.setAppId(repeat('a', 32));
		try {
			// A 33-character app id throws UpayException and keeps the earlier 32-character value,
			// so 32 is the largest length accepted.
			info.setAppId(repeat('a', 33));
			fail();
		} catch (UpayException e) {
			assertEquals(32, info.getAppId().length());
		}
		try {
			// A 129-character operator id is refused, and because nothing was set before, the
			// getter still returns null.
			info.setOperId(repeat('p', 129));
			fail();
		} catch (UpayException e) {
			assertNull(info.getOperId());
		}
	}

	private static String repeat(char c, int n) {
		// new char[n] holds n NUL characters, and replace turns each into c; n of 0 gives an empty
		// string.
		return new String(new char[n]).replace('\0', c);
	}
}
