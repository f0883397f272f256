// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

import java.nio.charset.StandardCharsets;

/** Binds the signatures of a signer to a seed (e.g. the HTTP session): HmacSHA256 keyed by the seed. */
public class SeedSignerDecorator implements RTXSigner {
  private final String seed;
  private final RTXSigner signer;

  public SeedSignerDecorator(String seed, RTXSigner signer) {
    this.seed = seed;
    this.signer = signer;
  }

  public byte[] sign(byte[] data) {
    byte[] signature = signer.sign(data);
    return seed == null || seed.length() == 0 ? signature
        : HmacSigner.hmac(seed.getBytes(StandardCharsets.UTF_8), signature);
  }

  public String getSeed() {
    return seed;
  }
}
