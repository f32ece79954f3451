/*
 * Calls the googlePay module's goPay, consumejs and checkOrder through the host and checks the
 * answers against the in-memory BillingClient stub, whose purchase flow answers USER_CANCELED
 * unless a test sets the next response. owned() tells whether a purchase token is still in the
 * stub's store, which shows whether the module consumed it.
 */
package com.example.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.example.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private final Host host = new Host();

    public GooglePayTest() throws Exception {
    }

    private JSONObject goPay(String productId, String productType) throws Exception {
        // Returns the first answer given to the callback; orderId is fixed at "o1", and
        // product_type carries the module's names "disposable" or "consecutive".
        return (JSONObject) host.callModule("googlePay", "goPay", "{\"productId\":\"" + productId
                + "\",\"orderId\":\"o1\",\"product_type\":\"" + productType + "\"}").get(0);
    }

    /**
     * Builds a separate client with a null context and no listener; the stub's store is static, so
     * this client sees purchases made through the module's own client.
     */
    private static boolean owned(String type, String token) {
        return BillingClient.newBuilder(null).build().queryPurchases(type).getPurchasesList().stream()
                .anyMatch(purchase -> purchase.getPurchaseToken().equals(token));
    }

    @Test
    public void goPayAnswersEachOutcomeOfThePurchaseFlow() throws Exception {
        assertEquals("参数错误", goPay("", "disposable").getString("message"));
        // No response is set here, so the stub answers USER_CANCELED and the module answers status
        // 400.
        assertEquals("{\"message\":\"取消支付\",\"status\":400}", goPay("coins_100", "disposable").toJSONString());
        // The preset applies to the next flow only; after it the stub answers USER_CANCELED again.
        BillingClient.setNextFlowResponse(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals("该商品已经购买", goPay("coins_100", "disposable").getString("message"));

        BillingClient.setNextFlowResponse(BillingResponseCode.OK);
        JSONObject coins = goPay("coins_100", "disposable");
        assertEquals(200, coins.getIntValue("status"));
        assertEquals("支付成功", coins.getString("message"));
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("o1", coins.getString("orderId"));
        // The stub numbers purchases "GPA.n" with tokens "token-n".
        assertTrue(coins.getString("googlePayOrderId").startsWith("GPA."));
        // The disposable product's receipt token is no longer owned, i.e. the module consumed it
        // after purchase, while the subscription bought below stays owned.
        assertFalse(owned(SkuType.INAPP, coins.getString("receipt")));

        BillingClient.setNextFlowResponse(BillingResponseCode.OK);
        assertTrue(owned(SkuType.SUBS, goPay("vip_month", "consecutive").getString("receipt")));
    }

    @Test
    public void consumejsAndCheckOrderConsumeOwnedPurchases() throws Exception {
        goPay("coins_100", "disposable"); // connects
        String token = BillingClient.addOwnedPurchase("gems", SkuType.INAPP).getPurchaseToken();
        host.callModule("googlePay", "consumejs", "{\"purchaseToken\":\"" + token + "\"}");
        assertFalse(owned(SkuType.INAPP, token));

        token = BillingClient.addOwnedPurchase("gems", SkuType.INAPP).getPurchaseToken();
        String subscription = BillingClient.addOwnedPurchase("vip_month", SkuType.SUBS).getPurchaseToken();
        // checkOrder consumes the owned in-app purchase but leaves the subscription in place.
        host.callModule("googlePay", "checkOrder", "{}");
        assertFalse(owned(SkuType.INAPP, token));
        assertTrue(owned(SkuType.SUBS, subscription));
    }
}
