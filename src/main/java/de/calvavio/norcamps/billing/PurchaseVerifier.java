package de.calvavio.norcamps.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed with the private key belonging to the app's licence
 * public key (Base64, X.509, RSA). A purchase whose signature does not verify is not owned.
 */
public class PurchaseVerifier {

	/**
	 * True only if signature (Base64) is a valid SHA1withRSA signature of signedData under the
	 * given key; a missing value or a key, data or signature that cannot be read gives false.
	 */
	public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.w(PurchaseVerifier.class.getName(), "verifySignature() key, data or signature missing");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(PurchaseVerifier.class.getName(), "verifySignature() failed: " + e);
			return false;
		}
	}
}
