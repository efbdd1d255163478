/*
 * Lists the ways a request can be resolved, each with a key that is written out and an alias also
 * accepted when parsing; fromKey matches either one and falls back to a given default.
 */
package com.zendeno.agent.probe.async.servlet;

import com.zendeno.agent.EnumLabels;

public enum ResolutionType {
  PATH("path", "1"), SCRIPT_SERVLET("script", "2"), SCRIPT_GENERIC("generic", "none");

  private final String key;
  private final String alias;

  public static ResolutionType fromKey(String key, ResolutionType defaultValue) {
    for(ResolutionType r : values()) {
      if(r.key.equals(key) || r.alias != null && r.alias.equals(key)) {
        return r;
      }
    }
    return defaultValue;
  }

  ResolutionType(String key, String alias) {
    this.key = key;
    this.alias = alias;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return EnumLabels.getLabel(this);
  }
}
