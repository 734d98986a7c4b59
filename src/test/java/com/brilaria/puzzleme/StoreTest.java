/*
 * Tests subscribing and the subscription checks at launch. Each test drives the app through host
 * calls against the stub servers, then checks the page shown and the script given to it. Purchases
 * and history go into BillingClient's static test lists before launch, so launch's queries find
 * them.
 */
package com.brilaria.puzzleme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import example.servers.StubServers;

import org.junit.Test;

/** Jobs 21 (Subscribe) and 22 (Subscription status at launch). */
public class StoreTest extends AppTest {
    static final String MONTHLY = "uk.co.albeno.puzzles.monthly_sub";
    static final String PRIVACY_TOS = "file:///android_asset/guardian/privacy-tos.html";

    /**
     * nanoTime gives each test its own email, so sign-ups in different tests never share one
     * account.
     */
    private final String account = "{\"email\":\"buyer" + System.nanoTime() + "@example.com\",\"password\":\"pw\"}";

    @Test
    public void subscribeShowsBothPlansAndAnUnpaidFlowChangesNothing() throws Exception {
        StubServers.start();
        launchAccepted();
        host.call("platformSignUp", account, false);
        host.call("platformShowSubscribe");
        assertEquals(AccountTest.SUBSCRIBE, page());
        assertTrue(script().contains(MONTHLY));
        assertTrue(script().contains("uk.co.albeno.puzzles.annual_sub"));

        // The stub billing flow always ends with USER_CANCELED, so the plans page must stay and
        // nothing may be recorded.
        host.call("platformSubscribeToPlan", MONTHLY);
        assertEquals(AccountTest.SUBSCRIBE, page());
        assertFalse(PMUtils.isSubscribedOnce());
        host.call("platformGoBack");
        assertEquals(AccountTest.HOME + PMUtils.getUid(), page());
        assertTrue(script().contains("window.isSubscribed = false;"));
    }

    @Test
    public void aPurchaseWithAForgedSignatureDoesNotSubscribe() throws Exception {
        // The purchase has state 1, which is PURCHASED, yet the checks below require the app to
        // refuse it.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"" + MONTHLY
                + "\",\"purchaseToken\":\"p1\",\"purchaseState\":1}", "bm90IGEgc2lnbmF0dXJl"));
        StubServers.start();
        launchAccepted();
        assertTrue(script().contains("window.isSubscribed = false;"));
        assertFalse(PMUtils.isSubscribedOnce());

        host.call("platformSignUp", account, false);
        // Puts the trial start at 0, the epoch, so opening a puzzle is expected to lead to the
        // subscribe page.
        PMUtils.setTrialPeriodStartMillis(0);
        host.call("platformLoadPuzzle", "guardian-quick", "q1", "crossword");
        assertEquals(AccountTest.SUBSCRIBE, page());
    }

    @Test
    public void aPastSubscriptionIsCheckedWithTheServerAtLaunchAndStartupGoesOnEvenWithoutIt()
            throws Exception {
        // This is history only, with no current purchase, so isSubscribedOnce must turn true while
        // isSubscribed stays false.
        BillingClient.addPurchaseHistoryRecordForTest(new PurchaseHistoryRecord(
                "{\"productId\":\"" + MONTHLY + "\",\"purchaseToken\":\"h1\"}", "c2ln"));
        StubServers.start();
        launch();
        assertEquals(PRIVACY_TOS, page());
        assertTrue(PMUtils.isSubscribedOnce());
        assertTrue(script().contains("window.isSubscribed = false;window.isSubscribedOnce = true;"));

        StubServers.stop();
        // With the servers stopped, launch must still reach the terms page. The finally restarts
        // them even if launch throws, so later tests find them running.
        try {
            launch();
        } finally {
            StubServers.start();
        }
        assertEquals(PRIVACY_TOS, page());
    }
}
