package capture.lib.redux;

import capture.lib.util.MiscUtil;

import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Factory for Boolean combinators over selectors; every result is itself a Selector and can be
 * nested.
 */
public abstract class BooleanSelectors {

  public static final Selector<Boolean> trueSelector = ConstSelector.constant(Boolean.TRUE);
  public static final Selector<Boolean> falseSelector = ConstSelector.constant(Boolean.FALSE);

  /**
   * {@link Selector} implementation that compares the output of its input selectors against a template value,
   * requiring either all or any of them to match
   */
  private static class MatchingSelector implements Selector<Boolean> {

    private Selector templateSelector;
    private Selector[] selectors;
    private final boolean requireAll;
    private final int hash;

    private MatchingSelector(boolean find, Selector templateSelector, Selector[] selectors) {
      if (selectors == null || selectors.length == 0) {
        throw new IllegalArgumentException("Need at least one selector to compare value");
      }
      // With a single input, AND and OR behave alike, so requireAll is cleared and equal
      // single-input selectors hash the same whichever factory built them.
      this.requireAll = find && selectors.length > 1;
      this.templateSelector = templateSelector;
      this.selectors = selectors;
      // The hash is fixed at construction, so the selectors array must not be changed after it is
      // passed in.
      this.hash = MiscUtil.deepHash(selectors, templateSelector, getClass(), requireAll);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object object) {
      if (object == this)
        return true;
      if (object == null || object.getClass() != getClass())
        return false;

      MatchingSelector check = (MatchingSelector) object;
      return check.hash == hash &&
          check.requireAll == requireAll &&
          check.templateSelector == templateSelector &&
          Arrays.equals(check.selectors, selectors);
    }

    @SuppressWarnings("SimplifiableIfStatement")

    @Override
    public Boolean selectDerivedState(SelectorContext context) {

      // Outputs are compared by reference with ==, so an input must return the canonical
      // Boolean.TRUE or Boolean.FALSE; new Boolean(true) would never match.
      Object base = context.select(templateSelector);

      // Short-circuits: in AND mode the first mismatch returns false, in OR mode the first match
      // returns true, and the later inputs are not selected.
      for(Selector selector : selectors) {
        boolean check = base == context.select(selector);
        if(check != requireAll) {
          return check;
        }
      }

      // Reached only when no input broke the loop: true if all matched in AND mode, false if none
      // matched in OR mode.
      return requireAll;
    }
  }

  /**
   * {@link Selector} implementation which conditionally maps values
   */
  private static class ConditionalSelector implements Selector {

    private final Selector conditionSelector;
    private final Selector ifTrueSelector;
    private final Selector ifFalseSelector;
    private final int hash;

    private ConditionalSelector(Selector conditionSelector, Selector ifTrueSelector, Selector ifFalseSelector) {
      this.conditionSelector = conditionSelector;
      this.ifTrueSelector = ifTrueSelector;
      this.ifFalseSelector = ifFalseSelector;

      this.hash = Objects.hashCode(getClass(), conditionSelector, ifTrueSelector, ifFalseSelector);
    }


    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object object) {
      if (object == this)
        return true;
      if (object == null || object.getClass() != getClass())
        return false;

      ConditionalSelector check = (ConditionalSelector) object;
      return check.hash == hash &&
          check.conditionSelector.equals(conditionSelector) &&
          check.ifTrueSelector.equals(ifTrueSelector) &&
          check.ifFalseSelector.equals(ifFalseSelector);
    }

    @Override
    public Object selectDerivedState(SelectorContext context) {

      // Unboxed in getSelector, so a null condition throws NullPointerException.
      Boolean condition = (Boolean) context.select(conditionSelector);

      Object next = context.select(getSelector(condition));

      // The three checks below keep the previous output instance when neither the condition nor
      // the chosen branch's output changed, so downstream selectors can detect "unchanged" with
      // ==.
      Object prev = context.selectPrev(this);
      if(prev == null || prev == next) {
        return next;
      }

      Boolean prevCondition = (Boolean) context.selectPrev(conditionSelector);
      if(prevCondition == null || !Objects.equal(condition, prevCondition)) {
        return next;
      }

      // The condition is unchanged at this point, so prevCondition picks the same branch as
      // condition.
      Object prevNext = context.selectPrev(getSelector(prevCondition));
      if(next != prevNext) {
        return next;
      }

      return prev;
    }

    private Selector getSelector(boolean condition) {
      if(condition) {
        return ifTrueSelector;
      } else {
        return ifFalseSelector;
      }
    }

  }

  /**
   * Returns a composite {@link Selector} instance that combines all input selectors using Boolean AND operation and
   * returns {@link Boolean#TRUE} if and only if all selectors return {@link Boolean#TRUE}.
   *
   * @param selectors List of selectors to evaluate (must be at least one)
   * @return A composite selector which returns {@link Boolean#TRUE} if all inputs selectors returned {@link Boolean#TRUE}
   */
  public static Selector<Boolean> and(Selector... selectors) {
    return new MatchingSelector(true, trueSelector, selectors);
  }

  /**
   * Returns a composite {@link Selector} instance that combines all input selectors using Boolean AND operation and
   * checks the output of every input selector against the given value
   *
   * @param value The value to check the output of all input selectors against
   * @param selectors List of selectors to evaluate (must be at least one)
   * @return A composite selector which returns {@link Boolean#TRUE} if all input selectors matched against the given value
   */
  public static Selector<Boolean> all(boolean value, Selector... selectors) {
    return new MatchingSelector(true, value ? trueSelector : falseSelector, selectors);
  }

  /**
   * Returns a composite {@link Selector} instance that combines all input selectors using Boolean OR operation and
   * checks the output of the input selectors against the given value
   *
   * @param value The value to check the output of all input selectors against
   * @param selectors List of selectors to evaluate (must be at least one)
   * @return A composite selector which returns {@link Boolean#TRUE} if any input selectors matched against the given value
   */
  public static Selector<Boolean> any(boolean value, Selector... selectors) {
    return new MatchingSelector(false, value ? trueSelector : falseSelector, selectors);
  }

  /**
   * Returns a composite {@link Selector} instance that combines all input selectors using Boolean OR operation and
   * returns {@link Boolean#TRUE} if at least one given selector returns {@link Boolean#TRUE}.
   *
   * @param selectors List of selectors to evaluate - must be at least one
   * @return A composite selector which returns {@link Boolean#TRUE} if any input selector returned {@link Boolean#TRUE}
   */
  public static Selector<Boolean> or(Selector... selectors) {
    return new MatchingSelector(false, trueSelector, selectors);
  }

  /**
   * Returns a composite {@link Selector} instance that inverts the output of the given selector using Boolean NOT to
   * produce the result
   *
   * @param input Selector to invert
   * @return A selector which returns {@link Boolean#TRUE} if the input selector returns {@link Boolean#FALSE}
   */
  public static Selector<Boolean> not(Selector input) {
    // NOT is expressed as "any input equals false"; with one input that is true exactly when the
    // input returns Boolean.FALSE.
    return any(false, input);
  }

  /**
   * Returns a {@link Selector} which yields the output of one of two selectors depending on a condition
   *
   * @param conditionSelector Selector that returns true/false
   * @param ifTrueSelector Selector used when the condition is true
   * @param ifFalseSelector Selector used when the condition is false
   * @return A selector returning the output of the selector chosen by the condition
   */
  public static Selector conditional(Selector conditionSelector, Selector ifTrueSelector, Selector ifFalseSelector) {
    return new ConditionalSelector(conditionSelector, ifTrueSelector, ifFalseSelector);
  }

  public static Selector conditional(Selector conditionSelector, Selector ifTrueSelector, Object ifFalse) {
    // The raw ifFalse value is wrapped; ConstSelector rejects null, so it cannot be null.
    return new ConditionalSelector(conditionSelector, ifTrueSelector, new ConstSelector(ifFalse));
  }

  public static Selector conditional(Selector conditionSelector, Object ifTrue, Selector ifFalseSelector) {
    // The raw ifTrue value is wrapped; ConstSelector rejects null, so it cannot be null.
    return new ConditionalSelector(conditionSelector, new ConstSelector(ifTrue), ifFalseSelector);
  }
}
