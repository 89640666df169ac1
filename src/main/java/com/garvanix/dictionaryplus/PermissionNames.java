/*
 * Exposes a single-entry array of permission names as a shared constant.
 */
package com.garvanix.dictionaryplus;

public class PermissionNames {
  public static final String[] permissions = {
      "user_posts"
  };
}
