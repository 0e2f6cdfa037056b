/*
 * Stand-in for the agent's API (the agent is not available here): the identity of an instrumented
 * thing, one link in a chain that ends at the application. Plain and immutable; its tags keep their
 * order.
 */
package com.calvotor.cinnamon.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Identity {

  private final Identity parent;
  private final String category;
  private final String key;
  private final String name;
  private final String entityClass;
  private final String entityName;
  private final Map<String, String> tags;
  private final boolean visible;
  private final boolean unique;
  private final boolean destroyable;

  public Identity(final Identity parent, final String category, final String key, final String name, final String entityClass,
                  final String entityName, final Map<String, String> tags, final boolean visible, final boolean unique, final boolean destroyable) {
    this.parent = parent;
    this.category = category;
    this.key = key;
    this.name = name;
    this.entityClass = entityClass;
    this.entityName = entityName;
    this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    this.visible = visible;
    this.unique = unique;
    this.destroyable = destroyable;
  }

  public Identity getParent() { return parent; }

  public boolean hasCategory() { return category != null; }

  public boolean hasKey() { return key != null; }

  public String getKey() { return key; }

  public String getName() { return name; }

  public boolean hasEntityClass() { return entityClass != null; }

  public boolean hasEntityName() { return entityName != null; }

  public String getEntityName() { return entityName; }

  public Map<String, String> getTags() { return tags; }

  public boolean isVisible() { return visible; }

  public boolean isUnique() { return unique; }

  public boolean isDestroyable() { return destroyable; }
}
