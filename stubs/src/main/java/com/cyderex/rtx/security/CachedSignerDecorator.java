// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Keeps the signatures of a signer in the given map (e.g. for one page rendering). */
public class CachedSignerDecorator implements RTXSigner {
  private final Map cache;
  private final RTXSigner signer;

  public CachedSignerDecorator(Map cache, RTXSigner signer) {
    this.cache = cache;
    this.signer = signer;
  }

  public byte[] sign(byte[] data) {
    String key = new String(data, StandardCharsets.ISO_8859_1);
    synchronized (cache) {
      byte[] signature = (byte[]) cache.get(key);
      if (signature == null) {
        signature = signer.sign(data);
        cache.put(key, signature);
      }
      return signature.clone();
    }
  }

  public String getSeed() {
    return signer.getSeed();
  }
}
