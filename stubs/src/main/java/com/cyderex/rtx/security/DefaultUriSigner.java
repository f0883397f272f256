// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.security;

/** Signs URLs with a signer; says whether the path is signed and where the signature goes. */
public class DefaultUriSigner implements RTXUriSigner {
  private final RTXSigner signer;
  private final boolean withPath;
  private final int signaturePathPosition;

  /** The signature goes in the "CRC" query parameter. */
  public DefaultUriSigner(RTXSigner signer, boolean withPath) {
    this(signer, withPath, -1);
  }

  public DefaultUriSigner(RTXSigner signer, boolean withPath, int signaturePathPosition) {
    this.signer = signer;
    this.withPath = withPath;
    this.signaturePathPosition = signaturePathPosition;
  }

  public byte[] sign(byte[] data) {
    return signer.sign(data);
  }

  public String getSeed() {
    return signer.getSeed();
  }

  public int getSignaturePathPosition() {
    return signaturePathPosition;
  }

  public boolean signWithPath() {
    return withPath;
  }
}
