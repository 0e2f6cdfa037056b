/*
 * Stand-in for the agent's API (the agent is not available here): describes one metric or event of
 * an identity. Plain and immutable; its tags and hints keep their order.
 */
package com.calvotor.cinnamon.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Descriptor {

  public enum UnitType { DEFAULT, NANOSECONDS }

  private final String key;
  private final String name;
  private final Map<String, String> tags;
  private final List<String> hints;
  private final UnitType unitType;

  public Descriptor(final String key, final String name, final Map<String, String> tags, final List<String> hints, final UnitType unitType) {
    this.key = key;
    this.name = name;
    this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    this.hints = Collections.unmodifiableList(new ArrayList<>(hints));
    this.unitType = unitType;
  }

  public boolean hasKey() { return key != null; }

  public String getKey() { return key; }

  public boolean hasName() { return name != null; }

  public String getName() { return name; }

  public Map<String, String> getTags() { return tags; }

  public List<String> getHints() { return hints; }

  public UnitType getUnitType() { return unitType; }
}
