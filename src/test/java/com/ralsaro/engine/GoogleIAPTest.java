package com.ralsaro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class GoogleIAPTest extends EngineTestBase {
    private static final String PAID_REMOVE_ADS =
            "{\"productId\":\"remove_ads\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}";

    /**
     * Counts exact matches; takeEngineLog clears every tag, so a count covers only what followed
     * the last clear.
     */
    private static long storeLogs(String message) {
        return ShadowLog.getLogsForTag(GoogleIAP.TAG).stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void catalogueAndPricesAtStart() {
        GoogleIAP iap = launch().mIAP;

        assertEquals(0.99f, iap.getIAPValue("gems_small"), 1e-6);
        assertEquals(2.99f, iap.getIAPValue("remove_ads"), 1e-6);
        // A product missing from the catalogue is priced at zero.
        assertEquals(0f, iap.getIAPValue("unknown"), 0);
        assertEquals("USD", iap.getCurrency());
        assertTrue(engineLog().contains("nativeRestoreSucceeded 1"));
    }

    @Test
    public void unpaidPurchaseFails() {
        launch();
        takeEngineLog();

        activity.mIAP.purchase("gems_small");
        idle();

        assertEquals(List.of("nativePurchaseFailed gems_small 0"), engineLog());
    }

    @Test
    public void paidPurchaseIsRefusedAtTheSignatureCheckAndOwnedOneIsResolvedByReQuery() throws Exception {
        launch();
        takeEngineLog();

        TestStore.payNextBillingFlow(PAID_REMOVE_ADS, "c2lnbmVk");
        activity.mIAP.purchase("remove_ads");
        idle();
        assertEquals(List.of("nativePurchaseFailed remove_ads 0"), takeEngineLog());
        assertFalse(activity.mIAP.isPurchased("remove_ads"));

        // The store holds it now: the flow answers "already owned" and the re-query decides.
        activity.mIAP.purchase("remove_ads");
        idle();
        assertEquals(1, storeLogs("launchBillingFlow: item already owned: remove_ads"));
        // The re-queried purchase meets the same signature check, so the outcome is again a
        // failure with code 0.
        assertEquals(List.of("nativePurchaseFailed remove_ads 0"), engineLog());
        assertFalse(activity.mIAP.isPurchased("remove_ads"));
    }

    @Test
    public void restorePurchasesQueriesAgain() {
        launch();
        takeEngineLog();

        activity.mIAP.restorePurchases();
        idle();

        assertEquals(List.of("nativeRestoreSucceeded 2"), engineLog());
        assertEquals(1, storeLogs("queryPurchases: INAPP"));
    }

    @Test
    public void resumeReQueriesPurchasesWithoutRestoreCallback() {
        launch();
        takeEngineLog();

        controller.pause().resume();
        idle();

        assertEquals(1, storeLogs("queryPurchases: INAPP"));
        // A resume queries the store again but sends no restore callback.
        assertEquals(List.of(), engineLog());
    }

    @Test
    public void storeWithoutBillingOpensThePopup() {
        // When product queries answer FEATURE_NOT_SUPPORTED, the service opens the unavailable
        // popup and reports a failed restore with code 1.
        BillingClient.answerProductQueries(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
        launch();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("In-app purchases are not available on this device.",
                shadowOf(popup).getMessage().toString());
        assertTrue(engineLog().contains("nativeRestoreFailed 1"));
    }

    @Test
    public void purchaseFailsAtOnceWhenTheStoreIsNotReadyOrLacksTheProduct() {
        // Calling create() alone, with no idling, leaves the connection unready, so the purchase
        // fails synchronously. After idling the store is ready, yet a product outside the
        // catalogue also fails at once.
        EngineActivity starting = Robolectric.buildActivity(EngineActivity.class).create().get();
        starting.mIAP.purchase("gems_small");
        assertEquals(List.of("nativePurchaseFailed gems_small 0"), takeEngineLog());
        idle();
        takeEngineLog();

        starting.mIAP.purchase("unknown");
        assertEquals(List.of("nativePurchaseFailed unknown 0"), engineLog());
    }

    @Test
    public void failureForAnotherProductThanThePendingOneIsOnlyLogged() throws Exception {
        launch();
        TestStore.payNextBillingFlow(PAID_REMOVE_ADS, "c2lnbmVk");
        activity.mIAP.purchase("remove_ads");
        idle();
        takeEngineLog();

        // The re-query meets the refused remove_ads while gems_small is pending.
        activity.mIAP.onResume();
        activity.mIAP.purchase("gems_small");
        idle();

        // The refused remove_ads from the re-query is only logged because gems_small is pending,
        // while gems_small's own unpaid flow still fails normally.
        assertEquals(1, storeLogs("purchaseFailed suppressed for remove_ads (pending: gems_small)"));
        assertEquals(List.of("nativePurchaseFailed gems_small 0"), engineLog());
    }
}
