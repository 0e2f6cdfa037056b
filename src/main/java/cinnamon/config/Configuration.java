package cinnamon.config;

import cinnamon.datastructure.Pair;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Helpers that read typed values and configured instances from a config.
 */
public final class Configuration {

  private Configuration() {}

  /**
   * Builds one instance for each section named in the list at "key.listKey". A section's "classKey"
   * names the class, which is loaded with the loader and built through its public constructor whose
   * parameter types are the classes of the pairs that the arguments function gives for the
   * section's full path, with the pairs' values. An entry that can't be built is skipped with a
   * warning; the others are still built.
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> createInstancesFromKey(final String description, final Config system, final String key, final String listKey,
                                                   final String classKey, final ClassLoader loader, final Logger log,
                                                   final Function<String, List<Pair<Class<?>, Object>>> arguments) {
    final List<T> instances = new ArrayList<>();
    // A missing list path throws here, outside the try, so the whole call fails rather than
    // skipping one entry.
    for (final String entry : system.getStringList(key + "." + listKey)) {
      final String path = key + "." + entry;
      try {
        // The arguments are built before the class is loaded, so a failure in the function also
        // just skips this entry.
        final List<Pair<Class<?>, Object>> parameters = arguments.apply(path);
        final Class<?>[] types = parameters.stream().map(Pair::getFirst).toArray(Class<?>[]::new);
        final Object[] values = parameters.stream().map(Pair::getSecond).toArray();
        final Class<?> type = Class.forName(system.getString(path + "." + classKey), true, loader);
        // getConstructor matches only a public constructor whose parameter types are exactly these
        // classes; subtypes do not match.
        instances.add((T) type.getConstructor(types).newInstance(values));
      } catch (final Exception e) {
        log.warn(description + " '" + entry + "' could not be created and is skipped", e);
      }
    }
    return instances;
  }

  /**
   * The time unit named at the path, by TimeUnit's names in any case, such as "milliseconds".
   */
  public static TimeUnit getTimeUnit(final Config config, final String path) {
    // Locale.ROOT keeps upper-casing independent of the default locale. A name that is not a
    // TimeUnit constant throws IllegalArgumentException.
    return TimeUnit.valueOf(config.getString(path).toUpperCase(Locale.ROOT));
  }
}
