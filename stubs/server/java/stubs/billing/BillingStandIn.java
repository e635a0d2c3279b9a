// Stands in for the Play Store's in-app billing service (v3): it answers unpaid; only a test's own call marks a SKU bought, which it signs with its own key.
package stubs.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sells the SKUs of its listing (billing/skus.properties in the publisher server's data folder)
 * but never takes a payment: its purchase screen ends with "user cancelled" unless a test has
 * called {@link #markBought(String)} for the SKU while the screen was open. Owned purchases exist
 * only after that call, and are signed (SHA1withRSA) with billing/signing-key.pem, whose public
 * half is the server's shared secret.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

	/** The publisher server's data folder, as PublisherServer reads it. */
	static final File DATA = new File(System.getProperty("publisher.data", "stubs/server/data"));
	/** Action of the purchase screen its buy intents open. */
	public static final String PURCHASE_SCREEN = "stubs.billing.action.PURCHASE";

	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int DEVELOPER_ERROR = 5;
	static final int ITEM_ALREADY_OWNED = 7;

	private final Context context;
	/** SKU to {title, price}. */
	private final Map<String, String[]> listing;
	/** SKU to purchase JSON, in the order bought. */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private int orders;
	private ShadowActivity.IntentSenderRequest answered;

	public BillingStandIn(Context context, Map<String, String[]> listing) {
		this.context = context;
		this.listing = listing;
	}

	/**
	 * Makes the stand-in the service that binding "com.android.vending" for in-app billing
	 * reaches, as the Play Store app would be on a device.
	 */
	public static BillingStandIn register(Application application) {
		BillingStandIn standIn = new BillingStandIn(application, readListing(new File(DATA, "billing/skus.properties")));
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingStandIn.class.getName()), standIn);
		return standIn;
	}

	static Map<String, String[]> readListing(File file) {
		Properties p = new Properties();
		try {
			Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the billing listing " + file, e);
		}
		Map<String, String[]> listing = new LinkedHashMap<String, String[]>();
		for (String sku : p.stringPropertyNames()) {
			String[] titleAndPrice = p.getProperty(sku).split("\\|", 2);
			listing.put(sku, new String[] { titleAndPrice[0].trim(), titleAndPrice.length > 1 ? titleAndPrice[1].trim() : "" });
		}
		return listing;
	}

	/** For tests only: records a paid purchase of the SKU, as if the user had bought it. */
	public synchronized String markBought(String sku) {
		if (!listing.containsKey(sku))
			throw new IllegalArgumentException("Not for sale: " + sku);
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "GPA.STANDIN-" + (++orders));
			purchase.put("packageName", context.getPackageName());
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", "");
			purchase.put("purchaseToken", UUID.randomUUID().toString());
			owned.put(sku, purchase.toString());
			return purchase.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The base64 SHA1withRSA signature of the purchase JSON, by the stand-in's private key. */
	static String sign(String purchase) {
		try {
			String pem = new String(Files.readAllBytes(new File(DATA, "billing/signing-key.pem").toPath()), StandardCharsets.US_ASCII);
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key);
			signer.update(purchase.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign with the billing key", e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle out = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || !"inapp".equals(type)) {
			out.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return out;
		}
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skus) {
				String[] item = listing.get(sku);
				if (item == null)
					continue; // unknown SKUs get no details, as on the store
				JSONObject d = new JSONObject();
				d.put("productId", sku);
				d.put("type", "inapp");
				d.put("title", item[0]);
				d.put("price", item[1]);
				details.add(d.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		out.putInt("RESPONSE_CODE", OK);
		out.putStringArrayList("DETAILS_LIST", details);
		return out;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle out = new Bundle();
		if (!listing.containsKey(sku)) {
			out.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (owned.containsKey(sku)) {
			out.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			Intent screen = new Intent(PURCHASE_SCREEN);
			screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			screen.putExtra("sku", sku);
			screen.putExtra("packageName", packageName);
			screen.putExtra("title", listing.get(sku)[0]);
			screen.putExtra("price", listing.get(sku)[1]);
			out.putInt("RESPONSE_CODE", OK);
			out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return out;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", OK);
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, String> e : owned.entrySet()) {
				skus.add(e.getKey());
				data.add(e.getValue());
				signatures.add(sign(e.getValue()));
			}
		}
		out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return out;
	}

	/**
	 * The purchase screen's answer to the buy intent that buyer last started: when a test has
	 * marked its SKU bought, buyer's onActivityResult gets RESULT_OK with the signed purchase;
	 * otherwise the user leaves without paying, and it gets RESULT_CANCELED with RESPONSE_CODE 1.
	 * Returns false when buyer has no unanswered buy intent of this stand-in.
	 */
	public synchronized boolean answerPurchase(Activity buyer) {
		ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
		if (request == null || request == answered || !(request.intentSender instanceof RoboIntentSender))
			return false;
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		if (screen == null || !PURCHASE_SCREEN.equals(screen.getAction()))
			return false;
		answered = request;
		Intent result = new Intent();
		String paid = owned.get(screen.getStringExtra("sku"));
		if (paid != null) {
			result.putExtra("RESPONSE_CODE", OK);
			result.putExtra("INAPP_PURCHASE_DATA", paid);
			result.putExtra("INAPP_DATA_SIGNATURE", sign(paid));
		} else {
			result.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		shadowOf(buyer).callOnActivityResult(request.requestCode, paid != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
		return true;
	}

	/** Whether the intent is the purchase screen of one of its buy intents. */
	public static boolean isPurchaseScreen(Intent intent) {
		return intent != null && PURCHASE_SCREEN.equals(intent.getAction());
	}
}
