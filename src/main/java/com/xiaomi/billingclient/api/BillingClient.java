/*
 * Public billing facade whose methods, apart from the constructor, work on one shared object
 * reached through l.e_2.a, here called billing. Setup runs newBuilder, which passes the Context or
 * Activity to that object, then setListener and build, which registers the purchases listener, and
 * then startConnection; isReady reports billing.d(). Launch, SKU query, purchase query, consume
 * and acknowledge first check billing.d(), and when it is false they report billing.l() at once.
 * Otherwise, when billing.m is true the request goes to static methods of f.a_2; when it is false
 * it goes through billing.d_4 after billing.a is called with a per-operation code.
 */
package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.billingclient.ui.ProxyBillingActivity;

import f.b_2;
import f.c_2;
import f.e_2;
import f.f_2;
import f.h_2;
import f.i_2;
import f.l;
import f.p;
import f.q;
import f.r;
import f.s;
import f.t;

import h.a_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /**
     * Registers the builder's listener through l.c() rather than l.e_2.a. A listener that was
     * never set is passed as null.
     */
    private BillingClient(Builder builder) {
        l.c().a(builder.purchasesUpdatedListener);
    }

    @Deprecated
    public void dismissFloatView() {
        l.e_2.a.a();
    }

    @Deprecated
    public void enableFloatView(Activity activity) {
        l.e_2.a.a(activity);
    }

    /**
     * Builders are created only through newBuilder, so the shared object has received a Context or
     * Activity before build is called.
     */
    public static final class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder() {
        }

        public BillingClient build() {
            return new BillingClient(this);
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }
    }

    @Deprecated
    public static Builder newBuilder(Context context) {
        l.e_2.a.a(context);
        return new Builder();
    }

    public static Builder newBuilder(Activity activity) {
        l.e_2.a.a(activity);
        return new Builder();
    }

    public boolean supportSubscription() {
        return l.e_2.a.k();
    }

    public boolean isReady() {
        return l.e_2.a.d();
    }

    public void startConnection(BillingClientStateListener billingClientStateListener) {
        l.e_2.a.b(billingClientStateListener);
    }

    public void endConnection() {
        l billing = l.e_2.a;
        // Clears billing.m before the unbind check, so later requests stop taking the f.a_2 path
        // even when nothing is unbound.
        billing.m = false;
        if (!a_2.a(new Object[]{billing.c, billing.s}) && billing.d()) {
            Log.d(billing.a_5, "endConnection");
            billing.c.unbindService(billing.s);
            billing.d_4 = null;
            billing.e = 0;
        }
    }

    @BillingResponseCode
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        l billing = l.e_2.a;
        // Checked before the throttle, so a call made while not ready neither fails as too fast
        // nor updates b_4.
        if (!billing.d()) {
            return billing.l();
        }
        Log.d(billing.a_5, "launchBillingFlow");
        final SkuDetails details = billingFlowParams.getSkuDetails();
        long currentTimeMillis = System.currentTimeMillis();
        // This throttle applies to all three launch paths below, and b_4 holds the time of the
        // last accepted launch. With b_4 at T, a call at T+1000 gets an ERROR result and leaves
        // b_4 unchanged, so a call at T+1600 is accepted and moves b_4 to that time.
        long interval = currentTimeMillis - billing.b_4;
        Log.d(billing.a_5, "launchBillingFlow.interval = " + interval);
        if (interval < 1500) {
            return billing.a(BillingResponseCode.ERROR, "launch billing too fast, ignore this request");
        }
        billing.b_4 = currentTimeMillis;
        if (billing.m) {
            // The OK result below is produced right after the hand-off, before any purchase
            // outcome is known.
            f.a_2.a(activity, details.getSku(), billingFlowParams.getObfuscatedAccountId(), billingFlowParams.getObfuscatedProfileId(), billingFlowParams.getWebHookUrl(), new s(billing, activity));
            return billing.a(BillingResponseCode.OK, "launch billing success");
        } else if (billing.a(billingFlowParams.getSkuDetails().getType())) {
            return billing.a(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Current client or device`s region doesn't support subscriptions.");
        } else {
            // Chooses the launch mechanism by billing.k. Below 113 the purchase goes through
            // billing.d_4 with a t callback; otherwise ProxyBillingActivity is started with the
            // request carried in its extras.
            if (billing.k < 113) {
                Log.d(billing.a_5, "launchPaymentFlow = ");
                try {
                    billing.a(7);
                    billing.d_4.b(billingFlowParams.getWebHookUrl());
                    String sku = billingFlowParams.getSkuDetails().getSku();
                    String obfuscatedAccountId = billingFlowParams.getObfuscatedAccountId();
                    String obfuscatedProfileId = billingFlowParams.getObfuscatedProfileId();
                    t callback = new t(billing, activity);
                    billing.d_4.a(sku, obfuscatedAccountId, obfuscatedProfileId, callback);
                } catch (Exception unused) {
                    billing.a(17);
                }
            } else {
                Log.d(billing.a_5, "startLaunchPayment = ");
                billing.a(8);
                billing.h();
                billing.g();
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("packageName", activity.getPackageName());
                intent.putExtra("", billingFlowParams.getSkuDetails().getType());
                Bundle bundle = new Bundle();
                bundle.putString("devVersionName", billing.l_2);
                bundle.putInt("devVersionCode", billing.j);
                bundle.putString("", billingFlowParams.getSkuDetails().getSku());
                // Subscription-update fields are added only when update params are present;
                // otherwise the activity receives no oldPurchaseToken.
                if (billingFlowParams.getSubscriptionUpdateParams() != null) {
                    bundle.putString("oldPurchaseToken", billingFlowParams.getSubscriptionUpdateParams().getOldPurchaseToken());
                    bundle.putInt("subscriptionReplaceMode", billingFlowParams.getSubscriptionUpdateParams().getSubscriptionReplacementMode());
                }
                bundle.putBoolean("isOfferPersonalized", billingFlowParams.isOfferPersonalized());
                bundle.putString("offerToken", billingFlowParams.getOfferToken());
                bundle.putString("obfuscatedAccountId", billingFlowParams.getObfuscatedAccountId());
                bundle.putString("obfuscatedProfileId", billingFlowParams.getObfuscatedProfileId());
                bundle.putString("webhook", billingFlowParams.getWebHookUrl());
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
            return billing.a(BillingResponseCode.OK, "launch billing success");
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams skuDetailsParams, SkuDetailsResponseListener skuDetailsResponseListener) {
        l billing = l.e_2.a;
        // Holds billing's monitor for the whole check-and-send sequence, including the not-ready
        // listener call.
        synchronized (billing) {
            if (!billing.d()) {
                // On the not-ready path the listener runs immediately on the calling thread with
                // an empty list.
                skuDetailsResponseListener.onSkuDetailsResponse(billing.l(), Collections.emptyList());
            } else {
                Log.d(billing.a_5, "querySkuDetailsAsync");
                if (billing.m) {
                    f.a_2.a(billing.c, skuDetailsParams.getSkuType(), skuDetailsParams.getSkuList(), new p(billing, skuDetailsResponseListener));
                } else {
                    try {
                        billing.a(6);
                        String skuType = skuDetailsParams.getSkuType();
                        if (!billing.a(skuType)) {
                            billing.d_4.a(skuType, skuDetailsParams.getSkuList(), new q(billing, skuDetailsResponseListener));
                        } else {
                            Log.d(billing.a_5, "no support subscription billing");
                            BillingResult result = billing.a(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Current client or device`s region doesn't support subscriptions.");
                            List list = Collections.emptyList();
                            // The unsupported result is posted through billing.i instead of being
                            // delivered inline, so the listener is called later.
                            billing.i.post(new r(billing, skuDetailsResponseListener, result, list));
                        }
                    } catch (Exception e) {
                        Log.d(billing.a_5, "querySkuDetailsAsync exception :" + e.getMessage());
                    }
                }
            }
        }
    }

    public void linkedSubsList(Activity activity, int requestCode, String reserveData) {
        l billing = l.e_2.a;
        billing.b();
        Intent intent = a_2.a("com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST", "com.xiaomi.global.payment.MI_SUBSCRIPTION_LIST_DISCOVER");
        // Runs after billing.b(). When a_2.a(activity, intent) returns false, the method logs
        // billing.k and returns without telling the caller. Otherwise the result comes back
        // through the Activity's onActivityResult with requestCode.
        if (!a_2.a(activity, intent)) {
            Log.d(billing.a_5, a.a_2.a("Current client doesn't support subscriptions.PluginVersionCode = ").append(billing.k).toString());
            return;
        }
        intent.putExtra("flag", "billingClient");
        Bundle bundle = new Bundle();
        bundle.putString("packageName", activity.getPackageName());
        bundle.putString("reserve_data", reserveData);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeResponseListener) {
        l billing = l.e_2.a;
        if (!billing.d()) {
            // Answers with an empty string instead of the given token.
            consumeResponseListener.onConsumeResponse(billing.l(), "");
            return;
        }
        Log.d(billing.a_5, "consumePurchase = ");
        if (billing.m) {
            // The h_2 and i_2 callbacks receive purchaseToken as well as the listener, unlike the
            // acknowledge callbacks.
            f.a_2.c(billing.c, purchaseToken, new h_2(billing, consumeResponseListener, purchaseToken));
            return;
        }
        try {
            billing.a(11);
            billing.d_4.d(purchaseToken, new i_2(billing, consumeResponseListener, purchaseToken));
        } catch (Exception e) {
            Log.d(billing.a_5, a.a_2.a("consumePurchase exception :").append(e.getMessage()).toString());
        }
    }

    public void linkedSubsDetail(Activity activity, int requestCode, String purchaseToken, String reserveData) {
        l billing = l.e_2.a;
        // Checked before billing.b(), so a rejected token returns with only a log line and no
        // intent is started.
        if (a_2.a(new String[]{purchaseToken})) {
            Log.d(billing.a_5, "purchaseToken is empty");
            return;
        }
        billing.b();
        Intent intent = a_2.a("com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL", "com.xiaomi.global.payment.MI_SUBSCRIPTION_DETAIL_DISCOVER");
        if (!a_2.a(activity, intent)) {
            Log.d(billing.a_5, a.a_2.a("Current client doesn't support subscriptions.PluginVersionCode = ").append(billing.k).toString());
            return;
        }
        intent.putExtra("flag", "billingClient");
        Bundle bundle = new Bundle();
        bundle.putString("packageName", activity.getPackageName());
        bundle.putString("purchaseToken", purchaseToken);
        bundle.putString("reserve_data", reserveData);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        l billing = l.e_2.a;
        if (!billing.d()) {
            acknowledgePurchaseResponseListener.onAcknowledgePurchaseResponse(billing.l());
            return;
        }
        Log.d(billing.a_5, "acknowledgePurchase = ");
        if (billing.m) {
            f.a_2.a(billing.c, purchaseToken, new e_2(billing, acknowledgePurchaseResponseListener));
            return;
        }
        try {
            billing.a(10);
            billing.d_4.b(purchaseToken, new f_2(billing, acknowledgePurchaseResponseListener));
        } catch (Exception e) {
            Log.d(billing.a_5, a.a_2.a("acknowledgePurchase exception :").append(e.getMessage()).toString());
        }
    }

    public void queryPurchasesAsync(@BillingClient.SkuType String skuType, PurchasesResponseListener purchasesResponseListener) {
        l billing = l.e_2.a;
        synchronized (billing) {
            if (!billing.d()) {
                purchasesResponseListener.onQueryPurchasesResponse(billing.l(), Collections.emptyList());
            } else {
                Log.d(billing.a_5, "queryPurchasesAsync = ");
                if (billing.m) {
                    f.a_2.f(billing.c, skuType, new b_2(billing, purchasesResponseListener));
                    // Returning inside the synchronized block still releases billing's monitor.
                    return;
                }
                try {
                    billing.a(9);
                    billing.d_4.c(skuType, new c_2(billing, purchasesResponseListener));
                } catch (Exception e) {
                    Log.d(billing.a_5, "queryPurchasesAsync exception :" + e.getMessage());
                }
            }
        }
    }

    @Deprecated
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationType {
        int LANDSCAPE = 0;
        int PORTRAIT = 1;
    }

    /**
     * Source retention makes these compile-time constants only. The values are not contiguous and
     * include negatives, so callers should match named constants rather than ranges.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int FEATURE_NOT_SUPPORTED = -2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int ITEM_UNAVAILABLE = 4;
        int NET_NOT_WORK = -4;
        int OK = 0;
        int PAYMENT_SHOW_DIALOG = 10;
        int PAYMENT_UNKNOWN = 9;
        int SERVICE_DISCONNECTED = -1;
        int SERVICE_TIMEOUT = -3;
        int SERVICE_UNAVAILABLE = 2;
        int USER_CANCELED = 1;
    }

    /**
     * Being source-retained, the annotation on queryPurchasesAsync's skuType only guides tooling
     * and does not restrict the string at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        public static final String ALL = "all";
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * The body is empty, so calls have no effect.
     */
    @Deprecated
    public void setScreenOrientation(int orientation) {
    }
}
