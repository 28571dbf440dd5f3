/*
 * Drives the OmNative billing methods through Page against BillingConnection's static catalog and
 * owned purchases, which each test resets before starting a fresh activity. Each call returns the
 * resolved JSON, or "rejected: " and the message, so the expectations compare exact strings. The
 * tests fix the order the plug-in needs: billingInit first, then getProducts before purchase,
 * because a plan can only be bought once its product has been fetched.
 */
package com.torvinix.officesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.Purchase;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import purchasing.BillingConnection;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A purchase record as JSON with purchaseState left as %d; the tests fill in 1 (listed as
     * purchased) or 4 (listed as pending).
     */
    private static final String OWNED = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.torvinix.officesuite\","
        + "\"productIds\":[\"office_pro\"],\"purchaseToken\":\"tok-1\",\"purchaseState\":%d,\"acknowledged\":false,\"autoRenewing\":true}";

    private Page page;

    @Before
    public void setUp() throws Exception {
        // catalog and owned are static, so they are reset before every test; otherwise purchases
        // added by an earlier test would still be listed.
        BillingConnection.catalog = new JSONArray(new String(Files.readAllBytes(Paths.get("examples/catalog.json"))));
        BillingConnection.owned.clear();
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void billingInitConnects() throws Exception {
        assertEquals("{\"ready\":true,\"code\":0}", page.call("billingInit", "{}"));
    }

    @Test
    public void getProductsListsBasePlansWithPrices() throws Exception {
        page.call("billingInit", "{}");
        JSONObject pro = new JSONObject(page.call("getProducts", "{\"ids\":[\"office_pro\"]}")).getJSONArray("products").getJSONObject(0);
        assertEquals("Office Pro", pro.getString("title"));
        // Each base plan becomes one offer with its formatted price, its price in micros, its
        // currency and its billing period; for example, 2990000 micros is shown as €2.99.
        assertEquals("[{\"basePlanId\":\"monthly\",\"price\":\"€2.99\",\"priceMicros\":2990000,\"currency\":\"EUR\",\"period\":\"P1M\"},"
            + "{\"basePlanId\":\"yearly\",\"price\":\"€24.99\",\"priceMicros\":24990000,\"currency\":\"EUR\",\"period\":\"P1Y\"}]",
            pro.getJSONArray("offers").toString());
    }

    @Test
    public void aBasePlanIsPricedByItsLastPhase() throws Exception {
        // This product has two pricing phases, €1 and then €5, and the offer must report the last
        // one, €5.
        BillingConnection.catalog = new JSONArray("[{\"productId\":\"p\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"b\","
            + "\"pricingPhases\":[{\"formattedPrice\":\"€1\"},{\"formattedPrice\":\"€5\"}]}]}]");
        page.call("billingInit", "{}");
        String result = page.call("getProducts", "{\"ids\":[\"p\"]}");
        assertEquals("€5", new JSONObject(result).getJSONArray("products").getJSONObject(0).getJSONArray("offers").getJSONObject(0).getString("price"));
    }

    @Test
    public void aPurchaseStartsAndEndsUnpaid() throws Exception {
        page.call("billingInit", "{}");
        page.call("getProducts", "{\"ids\":[\"office_pro\"]}");
        // code 0 only means that the purchase flow was started. The outcome arrives later as a
        // purchase event, here responseCode 1 with no purchases.
        assertEquals("{\"code\":0}", page.call("purchase", "{\"productId\":\"office_pro\",\"basePlanId\":\"yearly\",\"accountId\":\"a1\"}"));
        assertEquals("[purchase {\"responseCode\":1,\"purchases\":[]}]", page.events.toString());
    }

    @Test
    public void queryPurchasesListsOwnedOnes() throws Exception {
        BillingConnection.owned.add(new Purchase(String.format(OWNED, 1)));
        page.call("billingInit", "{}");
        // Fields are renamed: purchaseToken becomes token, productIds becomes products and
        // purchaseState 1 becomes state purchased.
        assertEquals("{\"purchases\":[{\"token\":\"tok-1\",\"orderId\":\"GPA.1\",\"packageName\":\"com.torvinix.officesuite\","
            + "\"acknowledged\":false,\"autoRenewing\":true,\"state\":\"purchased\",\"products\":[\"office_pro\"]}]}",
            page.call("queryPurchases", "{}"));
    }

    @Test
    public void acknowledgeMarksTheOwnedPurchase() throws Exception {
        BillingConnection.owned.add(new Purchase(String.format(OWNED, 1)));
        page.call("billingInit", "{}");
        // Acknowledging sets acknowledged to true on the owned purchase. An unknown token gives
        // code 8 rather than a rejection.
        assertEquals("{\"code\":0}", page.call("acknowledge", "{\"token\":\"tok-1\"}"));
        assertTrue(page.call("queryPurchases", "{}").contains("\"acknowledged\":true"));
        assertEquals("{\"code\":8}", page.call("acknowledge", "{\"token\":\"tok-2\"}"));
    }

    @Test
    public void billingCallsBeforeInitAreRejected() throws Exception {
        // Every billing method except billingInit is refused until the connection is ready.
        for (String method : new String[]{"getProducts", "purchase", "queryPurchases", "acknowledge"}) {
            assertEquals("rejected: Google Play Billing is not ready", page.call(method, "{}"));
        }
    }

    @Test
    public void badRequestsAreRejected() throws Exception {
        page.call("billingInit", "{}");
        // ids must be present and must hold strings; a number in the list, or no list at all, is
        // refused.
        assertEquals("rejected: Bad product list", page.call("getProducts", "{\"ids\":[7]}"));
        assertEquals("rejected: Bad product list", page.call("getProducts", "{}"));
        // purchase needs the product's details from an earlier getProducts. Without them even a
        // known plan is refused, and after them an unknown base plan such as weekly is refused as
        // well.
        assertEquals("rejected: This plan is not available right now",
            page.call("purchase", "{\"productId\":\"office_pro\",\"basePlanId\":\"yearly\"}"));
        page.call("getProducts", "{\"ids\":[\"office_pro\"]}");
        assertEquals("rejected: This plan is not available right now",
            page.call("purchase", "{\"productId\":\"office_pro\",\"basePlanId\":\"weekly\"}"));
        // acknowledge without a token is a rejection, not a code.
        assertEquals("rejected: Missing purchase token", page.call("acknowledge", "{}"));
    }

    @Test
    public void aPurchaseInState4IsPending() throws Exception {
        BillingConnection.owned.add(new Purchase(String.format(OWNED, 4)));
        page.call("billingInit", "{}");
        assertTrue(page.call("queryPurchases", "{}").contains("\"state\":\"pending\""));
    }
}
