// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

/** Password hashes. */
public final class PasswordHelper {
  private PasswordHelper() {
  }

  /** Checks input against a stored hash "iterations:saltHex:hashHex" with e.g. PBKDF2WithHmacSHA1. */
  public static boolean verifyPbkdf2Hash(String input, String storedHash, String algorithm)
      throws GeneralSecurityException {
    String[] parts = StringUtils.split(storedHash, ':');
    if (parts == null || parts.length != 3) {
      throw new InvalidKeySpecException("Expected iterations:saltHex:hashHex");
    }
    try {
      int iterations = Integer.parseInt(parts[0]);
      byte[] salt = Hex.decodeHex(parts[1].toCharArray());
      byte[] hash = Hex.decodeHex(parts[2].toCharArray());
      PBEKeySpec spec = new PBEKeySpec(StringUtils.defaultString(input).toCharArray(), salt,
          iterations, hash.length * 8);
      byte[] computed = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
      return MessageDigest.isEqual(hash, computed);
    } catch (NumberFormatException e) {
      throw new InvalidKeySpecException("Bad iteration count in stored hash", e);
    } catch (DecoderException e) {
      throw new InvalidKeySpecException("Bad hex in stored hash", e);
    }
  }
}
