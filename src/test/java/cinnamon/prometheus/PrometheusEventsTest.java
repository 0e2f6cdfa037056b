/*
 * Checks that an event created through the event backend counts its firings in a sample named like
 * a metric of the same identity.
 */
package cinnamon.prometheus;

import com.calvotor.cinnamon.event.Event;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrometheusEventsTest extends BackendTest {

  @Test
  public void anEventCountsItsFirings() {
    start("");
    final Event failure = backend.createEventBackends().get(0).eventsFor(identity("endpoint", "/a")).createEvent(descriptor("failures"), Event.Severity.ERROR);
    assertTrue(failure.isEnabled());
    failure.fire(Collections.emptyMap());
    failure.fireLimited(Collections.emptyMap());
    failure.fireLimited(Collections::emptyMap);
    // Plain and both limited firings each add one here, so three calls give 3.0.
    assertEquals(3.0, value("app_endpoint_failures", "endpoint", "/a"), 0);
  }
}
