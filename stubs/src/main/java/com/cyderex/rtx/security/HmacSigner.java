// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The base signer: HmacSHA256 keyed by the key it is given. */
public class HmacSigner implements RTXSigner {
  private static final String ALGORITHM = "HmacSHA256";

  private final byte[] key;
  private final String seed;

  /** @param seed may be null */
  public HmacSigner(byte[] key, String seed) {
    this.key = key.clone();
    this.seed = seed;
  }

  public byte[] sign(byte[] data) {
    return hmac(key, data);
  }

  public String getSeed() {
    return seed;
  }

  static byte[] hmac(byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance(ALGORITHM);
      mac.init(new SecretKeySpec(key, ALGORITHM));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Unable to sign with " + ALGORITHM, e);
    }
  }
}
