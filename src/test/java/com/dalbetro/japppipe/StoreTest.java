/*
 * Runs ADGoogleStore against the billing library's stub, using RSA keys made for each test, and
 * checks product queries, cancelled and failed purchases, and that restores and purchases count
 * only paid purchases signed with the app's key.
 */
package com.dalbetro.japppipe;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertEquals;

public class StoreTest extends AppTest {
	private KeyPair appKey;
	private KeyPair otherKey;
	private ADGoogleStore store;

	@Before
	public void openStore() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each test gets two fresh 1024-bit keys; only appKey's public half is given to the store.
		generator.initialize(1024);
		appKey = generator.generateKeyPair();
		otherKey = generator.generateKeyPair();
		// heldPurchases is static, so it is emptied here or purchases from an earlier test would
		// leak in.
		BillingClient.heldPurchases.clear();
		store = new ADGoogleStore();
		store.setDeputy(3);
		// The key is the Base64 text of the public key's encoded bytes.
		store.setAppKey(Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()));
	}

	/** Test code alone makes the store paid: a purchase of remove_ads signed by the given key. */
	private static void hold(KeyPair signer, int purchaseState) throws Exception {
		String json = "{\"productId\":\"remove_ads\",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		// The signature covers the JSON's UTF-8 bytes, and both the JSON and its Base64 signature
		// go into the held purchase.
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		BillingClient.heldPurchases.add(new Purchase(json, Base64.getEncoder().encodeToString(signature.sign())));
	}

	@Test
	public void productsUnpaidPurchaseAndRestore() {
		store.requestProductData("remove_ads");
		// Of the three ids only the two the store sells come back; unknown is dropped.
		store.requestProductsData(new ArrayList<>(Arrays.asList("remove_ads", "board_themes", "unknown")));
		idle();
		// Nothing is held, so the flow is cancelled and DidCancelPurchase reports remove_ads.
		store.purchaseProduct("remove_ads");
		idle();
		// A product the queries never returned ends in PurchaseDidFail, which carries no product
		// id.
		store.purchaseProduct("unknown");
		store.restorePurchases();
		idle();

		assertEquals(Arrays.asList("nativeGoogleStoreDidReceiveProducts(3, [remove_ads])",
				"nativeGoogleStoreDidReceiveProducts(3, [remove_ads, board_themes])",
				"nativeGoogleStoreDidCancelPurchase(3, remove_ads)", "nativeGoogleStorePurchaseDidFail(3)",
				"nativeGoogleStoreDidCompleteRestorePurchases(3)"), engine());
	}

	@Test
	public void onlyPaidPurchasesSignedWithTheAppKeyCount() throws Exception {
		// A paid purchase signed with the app key restores, and buying the same product then
		// completes.
		hold(appKey, Purchase.PurchaseState.PURCHASED);
		store.restorePurchases();
		idle();
		store.purchaseProduct("remove_ads");
		idle();
		BillingClient.heldPurchases.clear();
		hold(otherKey, Purchase.PurchaseState.PURCHASED);
		// One purchase has the wrong signer and one is pending, so this restore reports only
		// completion.
		hold(appKey, Purchase.PurchaseState.PENDING);
		store.restorePurchases();
		// With no app key, even a correctly signed paid purchase is not restored.
		store.setAppKey(null);
		hold(appKey, Purchase.PurchaseState.PURCHASED);
		// No idle is needed here because the stub answers purchase queries at once.
		store.restorePurchases();

		assertEquals(Arrays.asList("nativeGoogleStoreDidRestorePurchase(3, remove_ads)",
				"nativeGoogleStoreDidCompleteRestorePurchases(3)", "nativeGoogleStoreDidCompletePurchase(3, remove_ads)",
				"nativeGoogleStoreDidCompleteRestorePurchases(3)", "nativeGoogleStoreDidCompleteRestorePurchases(3)"), engine());
	}
}
