/*
 * Calls the SDK's two backend clients directly against the backend served by UpayBackend.rule():
 * NetworkManager passes the raw key, while UpayApi's permission check takes the MD5 of store, app
 * and key joined in that order. Codes seen here are 10000 for success, 40002 for a bad sign and
 * 40005 for a second refund; order statuses are 1 for paid and 2 for refunded.
 */
package cn.brisatix.upay.network;

import static org.junit.Assert.assertEquals;

import android.os.Handler;

import com.android.volley.NetworkDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.Store;
import cn.brisatix.upay.util.StringUtil;
import stubs.backend.UpayBackend;

/** The SDK's backend clients (NetworkManager, UpayApi) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	/**
	 * Same credentials as the other tests; any other key is refused with 40002.
	 */
	static final String STORE = "store001", APP = "app001", KEY = "key001secret";

	@Rule
	public final TestRule backend = UpayBackend.rule();

	@Test
	public void loginReturnsTheStore() {
		HttpResult result = NetworkManager.checkPermissions(STORE, APP, KEY);
		assertEquals(10000, result.getCode());
		Store store = Store.parseStore(result.getData());
		assertEquals("Demo Store", store.getStore_name());
		assertEquals(KEY, store.getBrisatix_appkey());
	}

	@Test
	public void loginSignedWithAWrongKeyIsRefused() {
		HttpResult result = NetworkManager.checkPermissions(STORE, APP, "not-the-key");
		assertEquals(40002, result.getCode());
		assertEquals("sign error", result.getMsg());
	}

	@Test
	public void payThenQueryThenRefundOneOrder() {
		HttpResult paid = NetworkManager.weChatPay(STORE, APP, KEY, 1500, "134567890123456789", "绿茶 500ml", "m-1", "收银员", "-");
		OrderResult order = OrderResult.parse(paid.getData());
		assertEquals(1, order.getStatus());

		OrderResult queried = OrderResult.parse(NetworkManager.queryOrder(STORE, APP, KEY, order.getOrder_sn()).getData());
		assertEquals(1, queried.getStatus());
		assertEquals(Long.valueOf(1500), queried.getTotal_fee());
		assertEquals("绿茶 500ml", queried.getOrder_detail());

		HttpResult refunded = NetworkManager.weChatRevoke(STORE, APP, KEY, order.getOrder_sn(), 1500);
		assertEquals(2, OrderResult.parse(refunded.getData()).getStatus());
		// Refunding the same order a second time is refused with 40005.
		assertEquals(40005, NetworkManager.weChatRevoke(STORE, APP, KEY, order.getOrder_sn(), 1500).getCode());
	}

	@Test
	public void theFirstApiSignsWithTheMd5TokenOnItsOwnPaths() {
		assertEquals(10000, UpayApi.checkPermissions(STORE, APP, StringUtil.md5(STORE + APP + KEY)).getCode());
		// UpayApi's pay and query calls still take the plain key; only its permission check takes
		// the token.
		OrderResult order = OrderResult.parse(UpayApi.alipay(STORE, APP, KEY, 200, "284567890123456789", "tea", "m-2").getData());
		assertEquals("ALIPAY", order.getPay_way());
		assertEquals(1, OrderResult.parse(UpayApi.queryOrder(STORE, APP, KEY, order.getOrder_sn()).getData()).getStatus());
	}

	@Test
	public void theFirstApiSendsEveryCallThroughOneQueue() {
		// The first call creates the queue and its dispatcher threads; the count taken after it
		// must not grow with the second call, which it would if each call built its own queue.
		UpayApi.alipayRevoke(RuntimeEnvironment.getApplication(), STORE, APP, KEY, "1", new Handler());
		long dispatchers = dispatchers();
		UpayApi.alipayRevoke(RuntimeEnvironment.getApplication(), STORE, APP, KEY, "1", new Handler());
		assertEquals(dispatchers, dispatchers());
	}

	private static long dispatchers() {
		// Counts live Volley NetworkDispatcher threads across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}
}
