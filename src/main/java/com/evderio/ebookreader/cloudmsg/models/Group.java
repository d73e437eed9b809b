/*
 * Two message groups, each with a fixed negative id; byName finds one by its lower-case name
 * ignoring case and returns null when nothing matches.
 */
package com.evderio.ebookreader.cloudmsg.models;

import java.util.Locale;

public enum Group {
  PROMOTION(-1),
  DOWNLOADS(-2);

  private int id;

  Group(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public String asString() {
    return name().toLowerCase(Locale.ENGLISH);
  }

  public static Group byName(String name) {
    for (Group g : Group.values()) {
      if (g.asString().equalsIgnoreCase(name)) {
        return g;
      }
    }
    return null;
  }
}
