/*
 * Rejects a value that is null, contains a comma, has leading or trailing whitespace, or is empty,
 * by throwing IllegalArgumentException.
 */
package com.fentaro.security.providers.authentication.manageable;

final class Utils {
  static void checkVal(String val) {
    if (val == null) {
      throw new IllegalArgumentException("value must not be null");
    }
    if(val.indexOf(",") >= 0){
      throw new IllegalArgumentException("value must not contain \",\":\""
          + val + "\"");
    }
    // Runs before the empty check, so "   " fails here as whitespace rather than as empty.
    if (val.length() != val.trim().length()) {
      throw new IllegalArgumentException("value must not begin or end "
          + "with whitespace:\"" + val + "\"");
    }
    if (val.length() == 0) {
      throw new IllegalArgumentException("value must not be empty");
    }
  }
}
