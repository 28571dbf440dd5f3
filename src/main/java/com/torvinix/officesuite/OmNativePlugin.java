/*
 * Exposes native Android features to the web layer as the Capacitor plugin OmNative, each
 * @PluginMethod resolving or rejecting its PluginCall. Billing calls must come in order:
 * billingInit opens the connection that ensureBilling checks, getProducts fills the products map
 * that purchase reads, and purchase outcomes reach JavaScript as "purchase" events from
 * onPurchasesUpdated. Files arrive through launch or new intents, the document picker or openPath.
 * Each one is copied into the cache folder "open" and reported by its relative path. Encrypted
 * values live in the "om_secure" preferences, and the other methods report storage access, print
 * the WebView, pin a shortcut and describe the install source and integrity.
 */
package com.torvinix.officesuite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.activity.IntentHelper;
import androidx.core.graphics.drawable.IconCompat;
import androidx.emoji2.text.BillingClientBuilder;
import androidx.emoji2.text.BillingHelper;
import androidx.emoji2.text.AcknowledgePurchaseParams;

import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.internal.play_billing.RegularImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import activityresult.ActivityResultData;
import launcher.ShortcutBuilder;
import pending.PendingPurchasesConfig;
import permissions.PermissionHelper;
import purchasing.BillingApi;
import purchasing.BillingConnection;
import purchasing.BillingResult;
import purchasing.ExtendedBillingConnection;
import purchasing.OfferDetails;
import purchasing.PricingPhase;
import purchasing.ProductDetails;
import purchasing.ProductDetailsParams;
import purchasing.ProductDetailsResult;
import purchasing.ProductListParams;
import purchasing.ProductParam;
import purchasing.PurchaseParams;
import purchasing.PurchasesListener;
import purchasing.QueryPurchasesTask;
import purchasing.UserChoiceDetails;
import shortcuts.ShortcutHelper;
import subscriptions.SubscriptionUpdate;
import app.license.LicenseVerifier;
import app.license.PluginBridge;
import app.license.PrintAdapterWrapper;
import tasks.BillingTimeout;

/**
 * Native bridge for the office suite: Google Play Billing, encrypted local storage,
 * integrity/install-source info, file handoff from intents, document picking and
 * storage scanning, printing and a home-screen shortcut.
 */
@CapacitorPlugin(name = "OmNative")
public class OmNativePlugin extends Plugin {

    /**
     * Lowercase extensions that walk accepts. The file's suffix is lowercased with Locale.ROOT
     * before lookup, so "Report.DOCX" matches "docx", while a name with no dot never matches.
     */
    private static final Set<String> DOC_EXT = new HashSet<>(Arrays.asList(
        "docx","omw","doc","rtf","md","txt","odt","log","json","xml","ini","yaml","yml","cfg","conf",
        "xlsx","omg","xls","csv","tsv","ods",
        "pptx","omp","ppt","odp",
        "pdf"
    ));

    /**
     * Holds the file from the launch intent, captured in load and handed over once by
     * getIntentFile, which nulls it. Files from later intents are sent as events instead.
     */
    private JSObject pendingFile;

    // ---- Google Play Billing --------------------------------------------------------------
    private BillingApi billing;

    /**
     * Product details keyed by productId, filled by getProductsResult and read by purchase.
     * Purchase therefore fails until getProducts has returned that product. Entries are replaced
     * on each query and never removed.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    private String lastBasePlan = "";

    /**
     * Returns at once with ready true when a connected client exists. Otherwise it builds a new
     * client and leaves resolving the call to the BillingHelper passed to startConnection, which
     * receives the call and a fresh done flag.
     */
    @PluginMethod
    public void billingInit(PluginCall call) {
        if (billing != null && ((BillingConnection) billing).isReady()) {
            JSObject res = new JSObject();
            res.put("ready", true);
            call.resolve(res);
            return;
        }
        Context context = getContext();
        BillingClientBuilder builder = new BillingClientBuilder(context);
        builder.listener = this::onPurchasesUpdated;
        builder.pendingPurchases = new PendingPurchasesConfig(16);
        // These checks mirror the builder's rules: the context, the purchase listener and the
        // pending-purchases config must all be present before a client is created.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.listener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (builder.pendingPurchases == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        BillingConnection client;
        if (builder.listener != null) {
            // userChoiceEnabled selects the extended connection class; both variants get the same
            // pending config, context and listener.
            client = builder.userChoiceEnabled() ? new ExtendedBillingConnection(builder.pendingPurchases, context, builder.listener, builder)
                : new BillingConnection(builder.pendingPurchases, context, builder.listener, builder);
        } else {
            client = builder.userChoiceEnabled() ? new ExtendedBillingConnection(builder.pendingPurchases, context, builder)
                : new BillingConnection(builder.pendingPurchases, context, builder);
        }
        // Replaces any earlier client that was not ready; ensureBilling reads this field before
        // every other billing method.
        billing = client;
        AtomicBoolean done = new AtomicBoolean(false);
        billing.startConnection(new BillingHelper(11, done, call));
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        if (!ensureBilling(call)) return;
        // Every requested id is built with the subs type. A missing ids array or a non-string
        // entry lands in the catch and rejects with "Bad product list".
        List<ProductParam> ids = new ArrayList<>();
        try {
            for (Object id : call.getArray("ids").toList()) {
                BillingHelper product = new BillingHelper(18, false);
                product.product = (String) id;
                product.variant = "subs";
                ids.add(product.build());
            }
        } catch (Exception e) { call.reject("Bad product list"); return; }

        ProductListParams params = new ProductListParams();
        // An empty ids array throws here rather than rejecting the call.
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        // play_pass_subs is left out of the type set, so it may be mixed with one other type; two
        // other distinct types throw.
        Set<String> types = new HashSet<>();
        for (ProductParam p : ids) {
            if (!"play_pass_subs".equals(p.productType)) types.add(p.productType);
        }
        if (types.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        if ((params.productList = com.google.android.gms.internal.play_billing.ImmutableList.copyOf(ids)) == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        // The query copies the validated list, and the answer arrives asynchronously through
        // PluginBridge.onResult, bound to this plugin and the call.
        ProductListParams query = new ProductListParams();
        query.productList = params.productList;
        billing.queryProductDetails(query, new PluginBridge(this, call)::onResult);
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        if (!ensureBilling(call)) return;
        // basePlanId defaults to an empty string, which matches only a base plan whose id is
        // empty.
        String pid = call.getString("productId", null);
        String plan = call.getString("basePlanId", "");
        String acct = call.getString("accountId", null);
        ProductDetails d = pid == null ? null : products.get(pid);
        if (d == null || d.subscriptionOffers == null) {
            call.reject("This plan is not available right now");
            return;
        }
        String token = null;
        List<OfferDetails> offers = d.subscriptionOffers;
        // Only base plans (offerId null) whose basePlanId equals the requested plan are
        // considered. With several matches the last token wins, and no match rejects with the same
        // message as an unknown product.
        for (OfferDetails o : offers) {
            if (o.basePlanId.equals(plan) && o.offerId == null)
                token = o.offerToken;
        }
        if (token == null) { call.reject("This plan is not available right now"); return; }
        BillingHelper paramsBuilder = new BillingHelper(17, false);
        paramsBuilder.product = d;
        // variant may first take the one-time offer token, but the subscription token assigned
        // after the empty check always replaces it, so the flow uses the base-plan offer.
        if (d.oneTimeOffer() != null) {
            String oneTimeToken = d.oneTimeOffer().offerToken;
            if (oneTimeToken != null) paramsBuilder.variant = oneTimeToken;
        }
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("offerToken can not be empty");
        }
        paramsBuilder.variant = token;
        List<ProductDetailsParams> paramsList =
            new ArrayList<>(Collections.singletonList(new ProductDetailsParams(paramsBuilder)));
        // The account id is cut to its first 64 characters, and an empty id becomes null; a
        // 100-character id sends characters 0 to 63.
        String acctTrim = (acct == null || acct.isEmpty()) ? null : acct.substring(0, Math.min(64, acct.length()));
        lastBasePlan = plan;
        boolean empty = paramsList.isEmpty();
        if (empty) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        for (ProductDetailsParams p : paramsList) {
            if (p == null) throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
        }
        PurchaseParams flow = new PurchaseParams();
        // hasPackageName is true only when the product's raw JSON has a non-empty packageName.
        flow.hasPackageName = !empty && !paramsList.get(0).productDetails.json.optString("packageName").isEmpty();
        flow.obfuscatedAccountId = acctTrim;
        boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
        if (hasOldPurchase && !TextUtils.isEmpty(null)) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        flow.subscriptionUpdate = new SubscriptionUpdate();
        flow.skuDetails = new ArrayList<>();
        // The flow carries exactly one product entry, built from the chosen offer.
        flow.productDetailsParams = com.google.android.gms.internal.play_billing.ImmutableList.copyOf(paramsList);
        // the billing flow is launched on the UI thread
        getActivity().runOnUiThread(() -> purchaseOnUiThread(flow, call));
    }

    /**
     * launchBillingFlow needs the foreground activity. An OK code only means the purchase sheet
     * opened; the outcome arrives later as a purchase event. Any other code rejects with Play's
     * debug message, or with a generic one when that message is empty.
     */
    private void purchaseOnUiThread(PurchaseParams flow, PluginCall call) {
        BillingResult r = billing.launchBillingFlow(getActivity(), flow);
        JSObject res = new JSObject();
        res.put("code", r.responseCode);
        if (r.responseCode == BillingConnection.OK) {
            call.resolve(res);
            return;
        }
        call.reject(r.debugMessage.isEmpty() ? "Google Play could not start the purchase" : r.debugMessage);
    }

	@PluginMethod
	public void queryPurchases(PluginCall call) {
		if (!ensureBilling(call)) return;
		// Both the normal answer and the fallback below deliver to this listener.
		PurchasesListener listener = new PluginBridge(this, call)::onListResult;
		BillingConnection client = (BillingConnection) billing;
		// The query task runs with a 30000 ms timeout on the client's executor, with
		// BillingTimeout as the timeout action. When runWithTimeout returns null, the listener is
		// given the connection-state result and an empty list right away.
		if (BillingConnection.runWithTimeout(new QueryPurchasesTask(client, listener), 30000L,
				new BillingTimeout(11, client, listener), client.uiHandler(), client.executor()) == null) {
			BillingResult r = client.connectionStateResult();
			client.logBillingResult(25, 9, r);
			listener.onPurchasesResponse(r, RegularImmutableList.EMPTY);
		}
	}

	/**
	 * Static forwarders that give outside classes a route to the private result handlers.
	 */
	public static void handleListResult(OmNativePlugin plugin, PluginCall call, BillingResult r, List<Purchase> list) {
		plugin.queryPurchasesResult(call, r, list);
	}

	/**
	 * The response code is not checked. A failed query resolves with whatever toJs makes of the
	 * list, which is an empty array when the list is null.
	 */
	private void queryPurchasesResult(PluginCall call, BillingResult r, List<Purchase> list) {
		JSObject res = new JSObject();
		res.put("purchases", toJs(list));
		call.resolve(res);
	}

	@PluginMethod
	public void acknowledge(PluginCall call) {
		if (!ensureBilling(call)) return;
		// A missing token rejects. Otherwise the call always resolves with the response code, even
		// for failures, so the caller must test code.
		String purchaseToken = call.getString("token", null);
		if (purchaseToken == null) { call.reject("Missing purchase token"); return; }
		AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
		params.purchaseToken = purchaseToken;
		billing.acknowledgePurchase(params, r -> acknowledgeResult(call, r));
	}

	@Override
	public void load() {
        // Captures the file the app was launched with. fileFromIntent then resets the intent's
        // action and data, so a later read of the same intent finds nothing to import.
        pendingFile = fileFromIntent(getActivity().getIntent());
    }

    /**
     * Gate for every billing method except billingInit: no client, or a client that is not
     * connected, rejects the call instead of queuing it.
     */
    private boolean ensureBilling(PluginCall call) {
        boolean ready = billing != null && ((BillingConnection) billing).isReady();
        if (!ready) {
            call.reject("Google Play Billing is not ready");
            return false;
        }
        return true;
    }

	// results of new purchases arrive through this listener
	private void onPurchasesUpdated(BillingResult r, List<Purchase> list) {
		// Sent with retain true, so the event is kept for JavaScript listeners registered after it
		// fires; the code and list are passed on unfiltered.
		JSObject ev = new JSObject();
		ev.put("responseCode", r.responseCode);
		ev.put("purchases", toJs(list));
		notifyListeners("purchase", ev, true);
	}

	private void onUserChoice(UserChoiceDetails details) {
		throw null;
	}

	public static void handleResult(OmNativePlugin plugin, PluginCall call, BillingResult r, ProductDetailsResult details) {
		plugin.getProductsResult(call, r, details);
	}

	/**
	 * Caches every returned product for purchase but lists only base-plan offers. The response
	 * code is returned alongside, so a failed query still resolves with whatever list came back.
	 */
	private void getProductsResult(PluginCall call, BillingResult r, ProductDetailsResult details) {
		JSArray out = new JSArray();
		for (ProductDetails p : details.productDetailsList) {
			products.put(p.productId, p);
			JSObject o = new JSObject();
			o.put("productId", p.productId);
			o.put("title", p.title);
			JSArray offers = new JSArray();
			if (p.subscriptionOffers != null) {
				List<OfferDetails> offerList = p.subscriptionOffers;
				for (OfferDetails off : offerList) {
					if (off.offerId != null) continue; // base plans only
					// the last pricing phase carries the price
					List<PricingPhase> phases = off.pricingPhases.phaseList;
					// With phases such as a free trial, an intro price and the regular price, the
					// last one is the regular price reported here. priceAmountMicros is in
					// millionths, so 4990000 means 4.99 in priceCurrencyCode.
					PricingPhase base = phases.get(phases.size() - 1);
					JSObject ob = new JSObject();
					ob.put("basePlanId", off.basePlanId);
					ob.put("price", base.formattedPrice);
					ob.put("priceMicros", base.priceAmountMicros);
					ob.put("currency", base.priceCurrencyCode);
					ob.put("period", base.billingPeriod);
					offers.put(ob);
				}
			}
			o.put("offers", offers);
			out.put(o);
		}
		JSObject res = new JSObject();
		res.put("products", out);
		res.put("code", r.responseCode);
		call.resolve(res);
	}

	/**
	 * Builds plain objects from each purchase's raw JSON, so missing fields fall back to defaults.
	 * token falls back to purchaseToken, an empty orderId becomes null, acknowledged defaults to
	 * true and autoRenewing to false.
	 */
	private JSArray toJs(List<Purchase> list) {
		JSArray out = new JSArray();
		if (list == null) return out;
		for (Purchase p : list) {
			JSObject o = new JSObject();
			// read the purchase's raw JSON
			JSONObject j = p.json;
			o.put("token", j.optString("token", j.optString("purchaseToken")));
			String orderId = j.optString("orderId");
			o.put("orderId", orderId.isEmpty() ? null : orderId);
			o.put("packageName", j.optString("packageName"));
			o.put("acknowledged", j.optBoolean("acknowledged", true));
			o.put("autoRenewing", j.optBoolean("autoRenewing"));
			// purchaseState defaults to 1; the value 4 maps to pending and every other value to
			// purchased.
			int purchaseState = j.optInt("purchaseState", 1);
			o.put("state", purchaseState != 4 ? "purchased" : purchaseState != 4 ? "unknown" : "pending");
			JSArray prods = new JSArray();
			List<String> productIds = new ArrayList<>();
			// A productIds array takes precedence over a single productId field; with neither,
			// products is empty.
			if (j.has("productIds")) {
				JSONArray arr = j.optJSONArray("productIds");
				if (arr != null) for (int i = 0; i < arr.length(); i++) productIds.add(arr.optString(i));
			} else if (j.has("productId")) {
				productIds.add(j.optString("productId"));
			}
			for (String id : productIds) prods.put(id);
			o.put("products", prods);
			out.put(o);
		}
		return out;
	}

	private static void acknowledgeResult(PluginCall call, BillingResult r) {
		JSObject res = new JSObject();
		res.put("code", r.responseCode);
		call.resolve(res);
	}

    // ---- encrypted local storage ----------------------------------------------------------
    @PluginMethod
    public void secureSet(PluginCall call) {
        try {
            // A missing key or value becomes an empty string, and any failure inside
            // storeEncrypted rejects with a message about the license.
            LicenseVerifier.storeEncrypted(getContext(), call.getString("key", ""), call.getString("value", ""));
            call.resolve();
        } catch (Exception e) { call.reject("Could not save the license on this phone"); }
    }

    @PluginMethod
    public void secureGet(PluginCall call) {
        JSObject res = new JSObject();
        Context ctx = getContext();
        String key = call.getString("key", "");
        String value = null;
        // Entries are read as two Base64 parts split at the first colon: IV, then ciphertext with
        // its 128-bit GCM tag. The second part may itself contain colons because the split limit
        // is 2.
        String stored = ctx.getSharedPreferences("om_secure", Context.MODE_PRIVATE).getString(key, null);
        if (stored != null) {
            try {
                String[] parts = stored.split(":", 2);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCM authenticates while decrypting, so a wrong key, corrupt data or a missing
                // colon all throw and end in a null value; an unknown key also yields null.
                cipher.init(Cipher.DECRYPT_MODE, LicenseVerifier.getLicenseKey(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                value = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } catch (Exception e) { value = null; }
        }
        res.put("value", value);
        call.resolve(res);
    }

    @PluginMethod
    public void secureRemove(PluginCall call) {
        Context ctx = getContext();
        String key = call.getString("key", "");
        // apply writes asynchronously, so the call resolves before the removal reaches disk;
        // removing an absent key has no effect.
        ctx.getSharedPreferences("om_secure", Context.MODE_PRIVATE).edit().remove(key).apply();
        call.resolve();
    }

    // ---- get an openable/shareable file INTO the app (opens / "open with") ----
    @PluginMethod
    public void getIntentFile(PluginCall call) {
        JSObject f = pendingFile;
        pendingFile = null; // one-shot
        // Resolves an empty object rather than null when nothing is waiting.
        call.resolve(f == null ? new JSObject() : f);
    }

    // fires when the app is already running and a new file is opened
    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Unlike the launch file, a file from a new intent is pushed as a retained fileOpened
        // event rather than stored in pendingFile.
        JSObject f = fileFromIntent(intent);
        if (f != null) notifyListeners("fileOpened", f, true);
    }

    private JSObject fileFromIntent(Intent in) {
        if (in == null) return null;
        String action = in.getAction();
        Uri uri = null;
        // VIEW and EDIT carry the document in the data URI, SEND in EXTRA_STREAM. On API 34 and
        // later the stream is read through IntentHelper; earlier it is kept only if it is a Uri.
        // Any other action gives null.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            uri = in.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            Object stream;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                stream = IntentHelper.getStream(in);
            } else {
                stream = in.getParcelableExtra(Intent.EXTRA_STREAM);
                if (!(stream instanceof Uri)) stream = null;
            }
            uri = (Uri) stream;
        }
        if (uri == null) return null;
        try {
            String name = displayName(uri);
            File dir = new File(getContext().getCacheDir(), "open");
            if (!dir.exists() && !dir.mkdirs()) return null;
            // Reserved path characters in the name become dashes, and a millisecond prefix keeps
            // names apart. So "a/b:c.pdf" at time 12345 is stored as open/12345-a-b-c.pdf, and
            // that relative path is what JavaScript receives.
            String rel = "open/" + (System.currentTimeMillis() + "-" + name.replaceAll("[\\\\/:*?\"<>|]+", "-"));
            File dest = new File(getContext().getCacheDir(), rel);
            try (InputStream is = getContext().getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(dest)) {
                // A null stream from the resolver yields null, like every other failure caught
                // below.
                if (is == null) return null;
                byte[] buf = new byte[65536]; int r;
                while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
            }
            JSObject f = new JSObject();
            f.put("name", name);
            f.put("path", rel);
            // mime is the intent's declared type and may be null.
            f.put("mime", in.getType());
            // consume the intent
            in.setAction(Intent.ACTION_MAIN); in.setData(null);
            return f;
        } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void pickDocument(PluginCall call) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        JSArray mimes = call.getArray("mimes");
        if (mimes != null) {
            try {
                if (mimes.length() > 0) {
                    String[] m = new String[mimes.length()];
                    for (int i = 0; i < mimes.length(); i++) m[i] = mimes.getString(i);
                    pick.putExtra(Intent.EXTRA_MIME_TYPES, m);
                }
            } catch (Exception ignored) {}
        }
        try { startActivityForResult(call, pick, "pickDocumentResult"); }
        catch (Exception e) { call.reject("No document picker available: " + e.getMessage()); }
    }

    @ActivityCallback
    private void pickDocumentResult(PluginCall call, ActivityResultData r) {
        // With no saved call there is nothing to answer. A cancelled or empty pick resolves with
        // an empty object rather than rejecting.
        if (call == null) return;
        if (r.resultCode != Activity.RESULT_OK || r.data == null || r.data.getData() == null) {
            call.resolve(new JSObject());
            return;
        }
        Uri uri = r.data.getData();
        try {
            // copyToCache closes the stream and prunes old cached files; read errors reject with
            // the exception's message.
            call.resolve(copyToCache(getContext().getContentResolver().openInputStream(uri), displayName(uri)));
        } catch (Exception e) {
            call.reject("Could not read the file: " + e.getMessage());
        }
    }

    // all-files access on Android 11+, the read permission below
	@PluginMethod
    public void requestStorageAccess(PluginCall call) {
        // When access is already granted, the call resolves at once through storageAccess.
        if (hasStorageAccess()) { storageAccess(call); return; }
        // On API 30+ the app's own all-files settings page opens, falling back to the general list
        // when that screen cannot start. Access is checked again in storageAccessResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent in = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            try { startActivityForResult(call, in, "storageAccessResult"); }
            catch (Exception e) {
                startActivityForResult(call, new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), "storageAccessResult");
            }
        } else {
            // Older versions ask for the read permission and resolve immediately with pending
            // true, because the permission answer is not routed back to this call. Callers should
            // query storageAccess later.
            PermissionHelper.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4711);
            JSObject res = new JSObject(); res.put("granted", false); res.put("pending", true);
            call.resolve(res);
        }
    }

    @ActivityCallback
    private void storageAccessResult(PluginCall call, ActivityResultData r) {
        if (call == null) return;
        // The settings screen returns no grant flag, so access is read again from the system.
        storageAccess(call);
    }

    @PluginMethod
    public void storageAccess(PluginCall call) {
        JSObject res = new JSObject(); res.put("granted", hasStorageAccess()); call.resolve(res);
    }

    // copies a file from shared storage into the cache; the path must lie inside the storage root
	@PluginMethod
    public void openPath(PluginCall call) {
        String p = call.getString("path", "");
        java.io.File f = new java.io.File(p);
        try {
            // Both paths are canonical, so ".." and symlinks are resolved first. With root
            // /storage/emulated/0, a path of /storage/emulated/0/../x fails, and the added
            // separator stops /storage/emulated/0x/y from matching. Directories and missing files
            // also reject.
            String root = Environment.getExternalStorageDirectory().getCanonicalPath();
            String canon = f.getCanonicalPath();
            if (!hasStorageAccess() || !canon.startsWith(root + File.separator) || !f.isFile()) {
                call.reject("File not found"); return;
            }
            call.resolve(copyToCache(new FileInputStream(f), f.getName()));
        } catch (Exception e) {
            call.reject("Could not read the file: " + e.getMessage());
        }
    }

	private boolean hasStorageAccess() {
        // API 30+ needs all-files access; earlier versions need only the read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return PermissionHelper.checkPermission(getContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // lists document files on shared storage, newest first, on a background thread
	@PluginMethod
    public void scanDocuments(PluginCall call) {
        if (!hasStorageAccess()) { call.reject("NO_ACCESS"); return; }
        // The walk can be long, so it runs off the plugin thread, and the worker resolves the call
        // itself.
        new Thread(() -> scanDocumentsWorker(call)).start();
    }

    private void scanDocumentsWorker(PluginCall call) {
        java.util.ArrayList<java.io.File> all = new java.util.ArrayList<>();
        java.io.File root = Environment.getExternalStorageDirectory();
        walk(root, all, 0);
        // newest first
        java.util.Collections.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        JSArray files = new JSArray();
        // Only the 3000 newest files are returned, after the whole collected list has been sorted.
        int cap = 3000;
        for (java.io.File f : all) {
            if (cap-- <= 0) break;
            JSObject o = new JSObject();
            o.put("name", f.getName());
            o.put("path", f.getAbsolutePath());
            // folder is only the parent directory's name, and empty when there is no parent.
            o.put("folder", f.getParentFile() == null ? "" : f.getParentFile().getName());
            o.put("size", f.length());
            o.put("modified", f.lastModified());
            files.put(o);
        }
        JSObject res = new JSObject();
        res.put("files", files);
        call.resolve(res);
    }

	private void walk(java.io.File dir, java.util.List<java.io.File> out, int depth) {
        // Recursion stops past depth 12 and once more than 20000 files are collected. The limit is
        // tested on entry, so one directory can add files beyond it.
        if (dir == null || depth > 12 || out.size() > 20000) return;
        // listFiles returns null for unreadable folders, which are skipped.
        java.io.File[] kids = dir.listFiles();
        if (kids == null) return;
        for (java.io.File k : kids) {
            String n = k.getName();
            // Hidden entries and names starting with ~$ are skipped, whether files or folders.
            if (n.startsWith(".") || n.startsWith("~$")) continue;
            if (k.isDirectory()) {
                if (depth == 0 && n.equals("Android")) continue; // skip Android/ at the storage root
				walk(k, out, depth + 1);
            } else {
                // dot > 0 requires a name before the extension, and empty files are left out.
                int dot = n.lastIndexOf('.');
                if (dot > 0 && DOC_EXT.contains(n.substring(dot + 1).toLowerCase(Locale.ROOT))
                    && k.length() > 0) out.add(k);
            }
        }
    }

    /**
     * Shared by the picker and openPath. It prunes, writes the stream under the same naming scheme
     * as fileFromIntent, and returns the name and relative path without a MIME type.
     */
    private JSObject copyToCache(InputStream rawIn, String name) throws Exception {
        File dir = new File(getContext().getCacheDir(), "open");
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("No cache folder");
        // prune files older than a day
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) if (f.isFile() && f.lastModified() < cutoff) f.delete();
        String rel = "open/" + (System.currentTimeMillis() + "-" + name.replaceAll("[\\\\/:*?\"<>|]+", "-"));
        File dest = new File(getContext().getCacheDir(), rel);
        try (InputStream is = rawIn; OutputStream os = new FileOutputStream(dest)) {
            // Null input throws, which both callers turn into a rejection.
            if (is == null) throw new Exception("Empty file");
            byte[] buf = new byte[65536]; int r;
            while ((r = is.read(buf)) > 0) os.write(buf, 0, r);
        }
        JSObject f = new JSObject();
        f.put("name", name);
        f.put("path", rel);
        return f;
    }

    /**
     * For content URIs the provider is asked for DISPLAY_NAME. Otherwise, or when that fails, the
     * last path segment is used, and "Document" when even that is empty.
     */
    private String displayName(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = getContext().getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) name = c.getString(0);
            } catch (Exception ignored) {}
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "Document";
        return name;
    }

    @PluginMethod
    public void print(PluginCall call) {
        String name = call.getString("name", "Document");
        // WebView methods must be called on the UI thread, so the adapter is created there.
        getActivity().runOnUiThread(() -> printOnUiThread(name, call));
    }

    private void printOnUiThread(String name, PluginCall call) {
		try {
            PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter(name);
            AtomicBoolean completed = new AtomicBoolean(false);
            // The call and a completed flag go to PrintAdapterWrapper. This method itself only
            // rejects, when creating the adapter or starting the job throws.
            PrintDocumentAdapter wrapper = new PrintAdapterWrapper(adapter,
                completed, call);
            PrintManager pm = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            pm.print(name, wrapper, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ---- home-screen shortcut ----
    // Reports whether the shortcut is pinned and supported; only asks the launcher
    // to pin it when called with request:true.
	@PluginMethod
    public void pinShortcut(PluginCall call) {
        // Fixed id used both to find an existing shortcut and to create one, so repeat requests
        // see the existing pin.
        String id = "omegaoffice-home";
        JSObject res = new JSObject();
        try {
            Context ctx = getContext();
            boolean exists = false;
            try {
                // A failure while listing shortcuts counts as not pinned.
                for (ShortcutBuilder si : ShortcutHelper.getShortcuts(ctx))
                    if (id.equals(si.id)) exists = true;
            } catch (Exception ignored) {}
            res.put("pinned", exists);
            res.put("supported", ShortcutHelper.isSupported(ctx));
			if (call.getBoolean("request", false) && !exists && ShortcutHelper.isSupported(ctx)) {
                android.content.pm.PackageManager pm = ctx.getPackageManager();
                // The shortcut opens the app's own launch intent, forced to ACTION_MAIN. Without
                // one, the request throws into the outer catch.
                Intent launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
                if (launch == null) throw new Exception("no launch intent");
                launch.setAction(Intent.ACTION_MAIN);
                ShortcutBuilder shortcut = new ShortcutBuilder();
				shortcut.context = ctx;
				shortcut.id = id;
				shortcut.shortLabel = "OmegaOffice";
				shortcut.longLabel = "OmegaOffice Suite";
				shortcut.icon = IconCompat.createWithResource(ctx.getResources(), ctx.getPackageName(), R.mipmap.ic_launcher);
				shortcut.intents = new Intent[]{ launch };
				if (TextUtils.isEmpty(shortcut.shortLabel)) {
					throw new IllegalArgumentException("Shortcut must have a non-empty label");
				}
				Intent[] intents = shortcut.intents;
				if (intents == null || intents.length == 0) {
					throw new IllegalArgumentException("Shortcut must have an intent");
				}
                // requested holds the launcher's answer to the pin request; without request:true
                // the key is absent.
                res.put("requested", ShortcutHelper.requestPinShortcut(ctx, shortcut));
            }
        } catch (Exception e) {
            // Any error marks shortcuts unsupported and adds the message, but the call still
            // resolves.
            res.put("supported", false);
            res.put("error", e.getMessage());
        }
        call.resolve(res);
    }

    // ---- install source -------------------------------------------------------------------
    @PluginMethod
    public void installSource(PluginCall call) {
        JSObject res = new JSObject();
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            int sdk = Build.VERSION.SDK_INT;
            String installer;
            // API 30+ reads the installer from InstallSourceInfo; earlier versions use the older
            // call.
            if (sdk >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(pkg);
            }
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            res.put("installer", installer);
            // fromPlay is true only when the installer is the Play Store package.
            res.put("fromPlay", "com.android.vending".equals(installer));
            res.put("versionName", info.versionName);
            // getLongVersionCode exists from API 28; older devices report the int versionCode.
            res.put("versionCode", sdk >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception e) {
            // On failure only fromPlay false is returned, without installer or version.
            res.put("fromPlay", false);
        }
        call.resolve(res);
    }

    // ---- integrity --------------------------------------------------------------------------
    @PluginMethod
    public void integrity(PluginCall call) {
        JSObject res = new JSObject();
        res.put("genuine", LicenseVerifier.checkIntegrity(getContext()));
        LicenseVerifier.checkIntegrity(getContext());
        // signatureHash is a static field, read after checkIntegrity has run.
        res.put("cert", LicenseVerifier.signatureHash);
        call.resolve(res);
    }

}
