/*
 * Bridges page calls to Google Play Billing. goPay stores the product id, order id, product type
 * and callback in fields, then either builds and connects the BillingClient or starts payment
 * right away. A successful connection calls startPay, which looks up the product details and
 * launches the purchase screen. Purchase results reach the listener installed by
 * initBillingClient, which replies through the stored callback and consumes "disposable"
 * purchases. Each goPay call overwrites these fields, so asynchronous replies go to the latest
 * caller. checkOrder and consumejs use the same client to consume purchases by token.
 */
package com.example.googlepay;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class googlePay extends UniModule {
    private static final String TAG = "googlePay";
    /**
     * Set by goPay and read later from asynchronous billing callbacks in startPay and the purchase
     * listener.
     */
    private String productId,orderId,product_type;
    /**
     * Callback of the most recent goPay; every reply during connection, lookup and purchase goes
     * here.
     */
    private UniJSCallback jsCallback;
    /**
     * Stays null until initBillingClient runs; each call to initBillingClient builds a new client
     * and replaces this one.
     */
    private BillingClient mBillingClient = null;
    /**
     * Reply object rebuilt for each message as status, message and any purchase fields.
     */
    private JSONObject jsonObject;

    /**
     * 开始支付
     *
     * @param options  包含 productId、orderId、product_type
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void goPay(JSONObject options, UniJSCallback callback){
        //接收传过来得参数
        Log.e(TAG, "goPay: 调用支付"+options );
        // fastjson getString returns null for a missing key. Only productId is checked below, but
        // product_type must also be present because startPay and the purchase listener call equals
        // on it.
        productId = options.getString("productId");
        orderId = options.getString("orderId");
        product_type = options.getString("product_type");
        jsCallback = callback;
        if (productId != null && !productId.isEmpty()){
            // When the client is missing or not connected, payment begins only after the setup
            // callback reports OK; otherwise it starts at once.
            if ((mBillingClient == null || !mBillingClient.isReady())){
//                开始链接
                initBillingClient();
                startConnection();
            }else {
//                开始支付
                startPay();
            }
        }else {
//            告诉用户参数不对!
            Log.e(TAG, "goPay: 参数不对" );
            // Status 400 plus a message is the error shape used for every failure reply in this
            // class.
            jsonObject = new JSONObject();
            jsonObject.put("status",400);
            jsonObject.put("message","参数错误");
            jsCallback.invoke(jsonObject);
        }
        Log.e(TAG, "testAsyncFunc--" + options);
    }

    /**
    * 消耗商品
     * @param options 包含商品token
    * */
    @UniJSMethod(uiThread = false)
    public void consumejs(JSONObject options, UniJSCallback callback){
        Log.e(TAG, "xiaohao: 开始消耗开始消耗"  );
        // The token goes straight to consume, which does nothing unless the client is connected.
        String purchaseToken = options.getString("purchaseToken");
        consume(purchaseToken);
    }

    /**
     * 查询订单
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void checkOrder(JSONObject options ,UniJSCallback callback){
        // A client is built first when none exists; queryPurchases then checks readiness itself
        // before querying.
        if (mBillingClient == null){
            initBillingClient();
            queryPurchases(callback);
        }else {
            queryPurchases(callback);
        }
    }



    /**
     * 初始化
     *
     */
    private void initBillingClient() {
        Log.e(TAG, "initBillingClient: 开始初始化" );
        // The context comes from the uni SDK instance, and the listener receives every purchase
        // result from launchBillingFlow.
        mBillingClient = BillingClient.newBuilder(mUniSDKInstance.getContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();
                        Log.e(TAG, "onPurchasesUpdated1: "+billingResult.getDebugMessage() );

                        Log.e(TAG, "onPurchasesUpdated: "+ responseCode+billingResult.getDebugMessage());
                        // On OK, each purchased item gets its own reply; items in any other state,
                        // such as pending, are skipped without a reply.
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                // 处理支付成功的逻辑
                                String orderId = purchase.getOrderId();
                                String purchaseToken = purchase.getPurchaseToken();
                                Log.e(TAG, "onPurchasesUpdated: " + orderId);
                                Log.e(TAG, "onPurchasesUpdated: " + purchaseToken);
                                // Consuming a one-time product lets it be bought again; the
                                // consume result is only logged.
                                if (product_type.equals("disposable")){
                                    consume(purchaseToken);
                                }
                                jsonObject = new JSONObject();
                                jsonObject.put("status",200);
                                jsonObject.put("message","支付成功");
                                jsonObject.put("googlePayOrderId",orderId);
                                jsonObject.put("receipt",purchaseToken);
                                jsonObject.put("productId",productId);
                                // googlePay.this.orderId is the caller's order id field, distinct
                                // from the local orderId, which holds Google's order id.
                                jsonObject.put("orderId",googlePay.this.orderId);
                                jsCallback.invoke(jsonObject);
                            }
                        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            jsonObject = new JSONObject();
                            jsonObject.put("status",400);
                            jsonObject.put("message","取消支付");
                            jsCallback.invoke(jsonObject);
                        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                            jsonObject = new JSONObject();
                            jsonObject.put("status",400);
                            jsonObject.put("message","该商品已经购买");
                            jsCallback.invoke(jsonObject);
                        }
                    }
                }).enablePendingPurchases().build();
    }
    /**
     * 建立连接
     *
     */
    private void startConnection() {
        Log.e(TAG, "startConnection: 开始链接" );
        // Because of this guard, calling startConnection on a client that is already ready does
        // nothing.
        if (mBillingClient != null && !mBillingClient.isReady()){
            Log.e(TAG, "startConnection: 开始链接2" );
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK){
//                        连接成功开始支付
                        Log.e(TAG, "onBillingSetupFinished: 链接成功" );
                        // Payment starts only after setup succeeds, since startPay needs a
                        // connected client.
                        startPay();
                    }else {
//                        告诉用户连接失败
                        jsonObject = new JSONObject();
                        jsonObject.put("status",400);
                        jsonObject.put("message","连接google失败");
                        jsCallback.invoke(jsonObject);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A dropped connection is reported with the same message as failed setup, and
                    // no reconnection is tried here.
                    Log.e(TAG, "onBillingSetupFinished: 链接失败" );
//                    告诉用户链接失败
                    jsonObject = new JSONObject();
                    jsonObject.put("status",400);
                    jsonObject.put("message","连接google失败");
                    jsCallback.invoke(jsonObject);
                }
            });
        }
    }
    /**
     * 查询已购买的商品，已确认的商品会被消耗
     *
     */
    private void queryPurchases(UniJSCallback callback) {
        Log.e(TAG, "queryPurchases: 开始检测........" );
        // Returns without querying, and without replying, when the client is absent or not
        // connected.
        if (mBillingClient == null || !mBillingClient.isReady()){
            return;
        }
        // Both queries run synchronously on the client's purchase cache; the subscription list is
        // only logged.
        Purchase.PurchasesResult inAppResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subsResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchasesList = inAppResult.getPurchasesList();
        List<Purchase> subsPurchasesList = subsResult.getPurchasesList();
        Log.e(TAG, "queryPurchases: 检测完成" + purchasesList);
        Log.e(TAG, "queryPurchases: 检测完成2" + subsPurchasesList);
        if (purchasesList != null) {
            for (int i = 0; i < purchasesList.size(); i++) {
                Log.e(TAG, "queryPurchases1: " + purchasesList.get(i));
                Log.e(TAG, "queryPurchases2: " + purchasesList.get(i).isAcknowledged());
                // Only acknowledged in-app purchases are consumed.
                if (purchasesList.get(i).isAcknowledged()) {
                    consume(purchasesList.get(i).getPurchaseToken());
                }
            }
        }
    }
    /**
     * 消耗商品
     */
    @UniJSMethod(uiThread = false)
    private void consume(String purchaseToken) {
        // Consumption is asynchronous, and its outcome is only logged when it succeeds.
        Log.e(TAG, "consume: 开始消耗商品" );
        if (mBillingClient == null || !mBillingClient.isReady()){
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
//                    商品消耗成功！
                    Log.e(TAG, "onConsumeResponse: 消耗成功" );
                }
            }
        };


        mBillingClient.consumeAsync(params, listener);



    }

    /**
     * 开启支付
     */
    public void startPay(){
        // Expects a connected client and the product fields set by goPay.
        Log.e(TAG, "startPay: 开始支付" + product_type);

        List<String> skuList = new ArrayList<> ();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // "consecutive" maps to subscriptions and "disposable" maps to in-app products; any other
        // value leaves the type unset.
        if (product_type.equals("consecutive")){
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        }else if (product_type.equals("disposable")){
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        }
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Log.e(TAG, "onSkuDetailsResponse: 查询回调" +billingResult.getResponseCode()+skuDetailsList );
                        // A failing code or a null list produces "未查询到该商品", while an OK result
                        // with an empty list sends no reply because the loop never runs.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
                            Log.e(TAG, "onSkuDetailsResponse: 查询成功" +billingResult.getResponseCode()+skuDetailsList );
                            for (SkuDetails skuDetails : skuDetailsList){
                                String sku = skuDetails.getSku();
                                Log.e(TAG, "onSkuDetailsResponse: " + skuDetails);
                                Log.e(TAG, "onSkuDetailsResponse: " + sku);
                                Log.e(TAG, "onSkuDetailsResponsesss: " + mBillingClient.isFeatureSupported(sku).getResponseCode());
                                // The flow launches only for the detail matching productId; the
                                // context is cast to Activity, so a non-Activity context would
                                // throw ClassCastException.
                                if (productId.equals(sku)){
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    mBillingClient.launchBillingFlow((Activity) mUniSDKInstance.getContext(), flowParams);
                                }
                            }

                        }else {
                            jsonObject = new JSONObject();
                            jsonObject.put("status",400);
                            jsonObject.put("message","未查询到该商品");
                            jsCallback.invoke(jsonObject);
                        }

                    }
                });

    }

}
