package capture.lib.analytics;

import capture.lib.util.Pair;

import java.util.HashMap;
import java.util.Map;

public enum AggregateRule {

  /**
   * Sum will add property values for each matching event.
   */
  SUM(of(Integer.class, (a, b) -> {
    // Integer and Long sums wrap silently on overflow.
    return ((Integer) a) + (Integer) b;
  }), of(Long.class, (a, b) -> {
    return ((Long) a) + (Long) b;
  }), of(Double.class, (a, b) -> {
    return ((Double) a) + (Double) b;
  }), of(Float.class, (a, b) -> {
    return ((Float) a) + (Float) b;
  })),

  /**
   * FIRST will choose the first value when more events are aggregated.
   */
  FIRST((a, b) -> a),

  /**
   * LAST will choose the last value in aggregate.
   */
  LAST((a, b) -> b);

  private final Aggregator aggregator;

  /**
   * Builds a per-class lookup; the unchecked Pair entries must hold a Class first and an
   * Aggregator second.
   */
  AggregateRule(Pair... aClassMap) {
    this(new ClassSwitchingAggregator(aClassMap));
  }

  AggregateRule(final Aggregator aggregator) {
    this.aggregator = aggregator;
  }

  public Object aggregate(Object a, Object b) {
    return aggregator.aggregate(a, b);
  }

  private static Pair of(Class aClass, Aggregator aggregator) {
    return new Pair(aClass, aggregator);
  }

  private static class ClassSwitchingAggregator implements Aggregator {
    Map delegateMap = new HashMap();

    ClassSwitchingAggregator(Pair... classMap) {
      for (final Pair pair : classMap) {
        delegateMap.put(pair.first, pair.second);
      }
    }

    @Override
    public Object aggregate(Object a, Object b) {
      // Dispatch uses the exact runtime class of the first value, so subclasses and null inputs
      // are not matched here.
      Aggregator aggregator = (Aggregator) delegateMap.get(a.getClass());
      if (aggregator == null) {
        throw new RuntimeException("No delegate aggregator for class: " + a.getClass());
      }
      // The second value must map to the same delegate, so SUM of an Integer and a Long throws
      // rather than widening.
      if (aggregator != delegateMap.get(b.getClass())) {
        // Both values must be handled by the same delegate
        throw new ClassCastException(
            "Trying to aggregate objects of different classes: " + a.getClass() + ", " + b.getClass());
      }
      return aggregator.aggregate(a, b);
    }
  }

  interface Aggregator {
    Object aggregate(Object a1, Object a2);
  }

}
