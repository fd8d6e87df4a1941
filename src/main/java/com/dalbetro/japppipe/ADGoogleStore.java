/*
 * Bridges in-app purchases between native code and the Play Billing library: one BillingClient,
 * built and connected in the constructor, serves product lookups, purchases and restores, and its
 * results come back through the listener methods this class implements, which forward them to
 * native callbacks tagged with the deputy handle. Requests made before the connection is up are
 * recorded as a flag plus the latest identifier, and onBillingSetupFinished replays them. The
 * _purchaseInProgress flag is set by purchaseProduct and cleared by the product data requests, and
 * it decides whether a verified purchase is reported as completed or restored. Each purchased item
 * must pass an RSA signature check against the app key before it is reported and acknowledged.
 */
package com.dalbetro.japppipe;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ADGoogleStore implements PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, ProductDetailsResponseListener, AcknowledgePurchaseResponseListener {
	private BillingClient _billingClient;
	/**
	 * Opaque handle passed as the first argument of every native callback; it stays 0 until
	 * setDeputy is called, and callbacks that fire before then receive 0.
	 */
	private long _googleStoreDeputy;
	/**
	 * Base64 public key used by verifyValidSignature; while it is null or empty, every purchase
	 * fails verification and none is reported or acknowledged.
	 */
	private String _appKey;
	private boolean _isConnected;
	/**
	 * True from startConnection until onBillingSetupFinished or onBillingServiceDisconnected, so
	 * repeated requests in that window don't start a second connection.
	 */
	private boolean _isConnecting;
	/**
	 * Each deferred-request flag is set when its request arrives before setup finishes, and it is
	 * cleared just before that request is replayed.
	 */
	private boolean _restorePurchasesAfterConnection;
	private boolean _requestProductDataAfterConnection;
	private boolean _requestMultipleProductsDataAfterConnection;
	private boolean _purchaseProductAfterConnection;
	private boolean _purchaseInProgress;
	/**
	 * Only the latest identifier or list is kept, so two lookups made before the connection is up
	 * replay only the second.
	 */
	private String _requestProductDataProductId;
	private String _productToPurchase;
	private ArrayList<String> _requestProductDataProductIds;
	
	public ADGoogleStore() {
		_billingClient = null;
		_googleStoreDeputy = 0;
		_appKey = null;
		_isConnected = false;
		_isConnecting = false;
		_restorePurchasesAfterConnection = false;
		_requestProductDataAfterConnection = false;
		_requestMultipleProductsDataAfterConnection = false;
		_purchaseProductAfterConnection = false;
		_purchaseInProgress = false;
		_requestProductDataProductId = null;
		_productToPurchase = null;
		_requestProductDataProductIds = null;

		// Pending purchases are accepted for one-time products, but handlePurchasesUpdated ignores
		// any purchase until its state is PURCHASED.
		_billingClient = BillingClient.newBuilder(ADMainActivity.getMainActivity())
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.build())
				.enableAutoServiceReconnection()
				.build();

		// The connection starts here, and its result arrives asynchronously in
		// onBillingSetupFinished.
		connectToStoreIfNeeded();
	}
	/**
	 * Starts a connection only when none is up or under way; callers then check _isConnected and
	 * defer their work while it is still false.
	 */
	protected void connectToStoreIfNeeded() {
		if(_isConnected || _isConnecting) {
			return;
		}

		_isConnecting = true;

		_billingClient.startConnection(this);
	}
	
	/**
	 * Looks up several in-app product ids in one query, and the answer arrives in
	 * onProductDetailsResponse. A null list is ignored and produces no callback.
	 */
	public void requestProductsData(ArrayList<String> identifiers) {
		if(null == identifiers) {
			return;
		}
		
		_requestProductDataProductIds = identifiers;
		
		connectToStoreIfNeeded();
		
		if(!_isConnected) {
			_requestMultipleProductsDataAfterConnection = true;
			return;
		}
		
		// A plain lookup clears the purchase flag, so any verified purchases arriving afterwards
		// are reported as restored rather than completed.
		_purchaseInProgress = false;
		
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		for(String productId: identifiers) {
			productList.add(
				QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(BillingClient.ProductType.INAPP)
				.build()
			);
		}
		
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
		
		_billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
	}
	
	/**
	 * Single-id version of requestProductsData, with the same deferral and the same response path.
	 */
	public void requestProductData(String identifier) {
		if(null == identifier) {
			return;
		}
		
		_requestProductDataProductId = identifier;
		
		connectToStoreIfNeeded();
		
		if(!_isConnected) {
			_requestProductDataAfterConnection = true;
			return;
		}
		
		_purchaseInProgress = false;
		
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(identifier)
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

		ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
		list.add(product);
		
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
				.setProductList(list)
				.build();
		
		_billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
		
	}
	
	/**
	 * A purchase runs in two asynchronous steps: the product's details are looked up, then the
	 * store's billing screen is launched with them. The outcome arrives later in
	 * onPurchasesUpdated, and _productToPurchase is kept so that a cancellation can name the
	 * product.
	 */
	public void purchaseProduct(String identifier) {
		if(null == identifier) {
			return;
		}
		
		_productToPurchase = identifier;
		
		connectToStoreIfNeeded();
		
		if(!_isConnected) {
			_purchaseProductAfterConnection = true;
			return;
		}

		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
						.setProductId(identifier)
						.setProductType(BillingClient.ProductType.INAPP)
						.build();

		ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
		list.add(product);

		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
				.setProductList(list)
				.build();

		// Set before the query, so PURCHASED results that arrive afterwards are reported as
		// completed purchases.
		_purchaseInProgress = true;

		_billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
				List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

				// A failed lookup, or an unknown id that gives an empty list, ends the purchase
				// here with a failure callback and no billing screen.
				if(BillingResponseCode.OK != billingResult.getResponseCode() || productDetailsList.isEmpty()) {
					nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);
					return;
				}

				ProductDetails productDetails = productDetailsList.get(0);
				List<BillingFlowParams.ProductDetailsParams> productDetailsParams =
						Collections.singletonList(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetails)
										.build()
						);
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParams)
						.build();

				BillingResult launchBillingResult =
						_billingClient.launchBillingFlow(ADMainActivity.getMainActivity(), billingFlowParams);

				// ITEM_ALREADY_OWNED is not treated as a failure at launch; any other non-OK
				// launch code reports one.
				if(BillingResponseCode.OK == launchBillingResult.getResponseCode() || BillingResponseCode.ITEM_ALREADY_OWNED == launchBillingResult.getResponseCode()) {
					return;
				}

				nativeGoogleStorePurchaseDidFail(_googleStoreDeputy);
			}
		});
	}
	
	/**
	 * Asks the store for the account's in-app purchases, and the answer arrives in
	 * onQueryPurchasesResponse. Which native callback each item reaches depends on
	 * _purchaseInProgress, which this method leaves unchanged.
	 */
	public void restorePurchases() {
		connectToStoreIfNeeded();
		
		if(!_isConnected) {
			_restorePurchasesAfterConnection = true;
			return;
		}

		QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
		params.setProductType(BillingClient.ProductType.INAPP);
		QueryPurchasesParams queryPurchasesParams = params.build();

		_billingClient.queryPurchasesAsync(queryPurchasesParams, this);

	}
	
	public void onDestroy() {

	}
	
	public void setDeputy(long deputy) {
		_googleStoreDeputy = deputy;
	}
	
	public void setAppKey(String appKey) {
		_appKey = appKey;
	}

	/**
	 * Reports and acknowledges only purchases whose state is PURCHASED and whose JSON carries a
	 * valid signature; pending or unverifiable purchases produce no callback. A purchase covering
	 * two products yields two callbacks, then one acknowledgement for its token.
	 */
	void handlePurchasesUpdated(List<Purchase> purchases) {
		for(final Purchase purchase: purchases) {
			if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				
				boolean validSignature = verifyValidSignature(originalJson, signature);
				
				if(validSignature) {
					List<String> products = purchase.getProducts();
					
					for(int i=0; i < products.size(); i++) {

						if(_purchaseInProgress) {
							nativeGoogleStoreDidCompletePurchase(_googleStoreDeputy, products.get(i));
						}
						else {
							nativeGoogleStoreDidRestorePurchase(_googleStoreDeputy, products.get(i));
						}
					}
					
					AcknowledgePurchaseParams acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();
					// Acknowledgement comes after the per-product callbacks, and its result goes
					// to onAcknowledgePurchaseResponse.
					_billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);

				}
			}
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

		// Only OK and ITEM_ALREADY_OWNED deliver purchases. USER_CANCELED reports a cancellation
		// for the last product passed to purchaseProduct, and every other code is reported through
		// the restore-failure callback.
		if(BillingResponseCode.OK != billingResult.getResponseCode() && BillingResponseCode.ITEM_ALREADY_OWNED != billingResult.getResponseCode() ) {
			if(BillingResponseCode.USER_CANCELED == billingResult.getResponseCode()) {
				nativeGoogleStoreDidCancelPurchase(_googleStoreDeputy, _productToPurchase);
				return;
			}
			
			nativeGoogleStoreRestorePurchasesDidFail(_googleStoreDeputy);
			return;
		}

		// A null list with an accepted code produces no callback.
		if(null != purchases) {
			handlePurchasesUpdated(purchases);
		}

	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		// Cleared whatever the outcome, so after a failed setup the next request calls
		// startConnection again, while the deferred flags stay set.
		_isConnecting = false;

		if(BillingResponseCode.OK == billingResult.getResponseCode()) {
			_isConnected = true;

			// Deferred requests replay in a fixed order: restore, single lookup, multiple lookup,
			// purchase. The purchase runs last, so the lookups replayed before it, which clear
			// _purchaseInProgress synchronously, can't undo the flag it sets.
			if(_restorePurchasesAfterConnection) {
				_restorePurchasesAfterConnection = false;
				restorePurchases();
			}

			if(_requestProductDataAfterConnection) {
				_requestProductDataAfterConnection = false;
				requestProductData(_requestProductDataProductId);
			}

			if(_requestMultipleProductsDataAfterConnection) {
				_requestMultipleProductsDataAfterConnection = false;
				requestProductsData(_requestProductDataProductIds);
			}

			if(_purchaseProductAfterConnection) {
				_purchaseProductAfterConnection = false;
				purchaseProduct(_productToPurchase);
			}
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		// Clearing both flags lets the next request's connectToStoreIfNeeded start a fresh
		// connection.
		_isConnected = false;
		_isConnecting = false;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
		if(BillingResponseCode.OK == billingResult.getResponseCode() && null != list) {
			handlePurchasesUpdated(list);
		}

		// Completion is reported whether or not the query succeeded, and only after any per-item
		// callbacks from handlePurchasesUpdated.
		nativeGoogleStoreDidCompleteRestorePurchases(_googleStoreDeputy);
	}


	/**
	 * Reports in the same way as the override below, for a response that carries a plain list; a
	 * null list counts as a failure.
	 */
	public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
		if(BillingResponseCode.OK != billingResult.getResponseCode() || null == productDetailsList) {
			nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);
			return;
		}

		ArrayList<String> productsFound = new ArrayList<String>();
		for(ProductDetails productDetails: productDetailsList) {
			productsFound.add(productDetails.getProductId());
		}

		String[] stringsFound = productsFound.toArray(new String[productsFound.size()]);
		nativeGoogleStoreDidReceiveProducts(_googleStoreDeputy, stringsFound);

	}


	@Override
	public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

		// Ids the store did not recognise are simply absent. Asking for two ids of which one
		// exists reports a one-element array, and finding none reports an empty array, not a
		// failure.
		if(BillingResponseCode.OK != billingResult.getResponseCode() || null == queryProductDetailsResult) {
			nativeGoogleStoreProductRequestDidFail(_googleStoreDeputy);
			return;
		}

		List<ProductDetails> productDetails = queryProductDetailsResult.getProductDetailsList();

		ArrayList<String> productsFound = new ArrayList<String>();

		for(ProductDetails details: productDetails) {
			productsFound.add(details.getProductId());
		}

		String[] stringsFound = productsFound.toArray(new String[0]);
		nativeGoogleStoreDidReceiveProducts(_googleStoreDeputy, stringsFound);
	}
	
	/**
	 * Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON, decoding _appKey
	 * from Base64 as an X.509 RSA public key. Missing input, malformed Base64
	 * (IllegalArgumentException) and any crypto error all return false, and the purchase is then
	 * neither reported nor acknowledged.
	 */
	private boolean verifyValidSignature(String signedData, String signature) {
		if(null == _appKey || _appKey.isEmpty() || null == signedData || null == signature || signature.isEmpty()) {
			return false;
		}
		
		try {
			byte[] keyBytes = Base64.decode(_appKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(IllegalArgumentException | GeneralSecurityException e) {
			return false;
		}
	}
		
	/**
	 * Native callbacks, each taking the deputy handle as its first argument.
	 */
	public native void		nativeGoogleStoreProductRequestDidFail(long deputy);
	public native void		nativeGoogleStoreDidReceiveProducts(long deputy, String[] productNames);
	public native void		nativeGoogleStoreDidReceiveProductsPrices(long deputy, String[] productNames, String[] priceLabels);
	public native void		nativeGoogleStorePurchaseDidFail(long deputy);
	public native void		nativeGoogleStoreRestorePurchasesDidFail(long deputy);
	public native void		nativeGoogleStoreDidCompletePurchase(long deputy, String productName);
	public native void		nativeGoogleStoreDidCancelPurchase(long deputy, String productName);
	public native void		nativeGoogleStoreDidRestorePurchase(long deputy, String productName);
	public native void		nativeGoogleStoreDidCompleteRestorePurchases(long deputy);
}
