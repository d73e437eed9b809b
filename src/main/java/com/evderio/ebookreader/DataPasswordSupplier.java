/*
 * Gives the database password by decoding a stored string with StringXORProcessor on each call to
 * getPassword.
 */
package com.evderio.ebookreader;

import com.evderio.ebookreader.utils.StringXORProcessor;

public class DataPasswordSupplier {

  public static String getPassword() {
    return DataPasswordSupplier.buildPassword();
  }

  private static String buildPassword() {
    return StringXORProcessor.decodeWithKey("JyAxGyw9IBogNw==", "XOR_KEY_PLACEHOLDER");
  }

}
