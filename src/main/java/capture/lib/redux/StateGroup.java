package capture.lib.redux;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * StateGroup implements the higher level construct in the reducer/selector hierarchy.
 * StateGroups delegate action processing recursively to their children by using the
 * SubState, StateGroup and Reducer annotations. Because the state we manage is immutable all
 * StateGroups need to implement a constructor and a createNewState() method.
 */
public abstract class StateGroup {
  /** The initial state has a generation of 0, and every update increases the generation. */
  public final int generation;

  /**
   * The immutable array of sub-states managed by the state group, ordered by the index of their
   * @SubState annotation.
   */
  private final Object[] subStates;

  private final GroupInfo groupInfo;

  /**
   * One GroupInfo per class, shared by all threads; access goes through the lock in
   * getInfoForClass.
   */
  private final static HashMap<Class<?>, GroupInfo> infoCache = new HashMap<Class<?>, GroupInfo>();

  private static GroupInfo getInfoForClass(Class c) {
    synchronized (infoCache) {
      GroupInfo info = infoCache.get(c);
      if (info == null) {
        info = new GroupInfo(c);
        infoCache.put(c, info);
      }
      return info;
    }
  }

  public int getSubStateCount() {
    return subStates.length;
  }

  public Object getSubState(int which) {
    return subStates[which];
  }

  /** Returns the root selector for this state group. */
  public Selector getRootSelector() {
    return groupInfo.rootSelector;
  }

  /** Returns the root selector for a specific state group. */
  public static <T> Selector<T> getRootSelector(Class<?> stateClass) {
    return getInfoForClass(stateClass).rootSelector;
  }

  /**
   * StateGroup constructor, mainly used by subclasses. The constructor takes a children list that
   * is used by the StateGroup to manage all the sub-states. A state created from a parent state
   * has the parent's generation plus one; a state without a parent (ie. root state) starts at 0.
   */
  public StateGroup(Class clazz, StateGroup parent, Object[] subStates) {
    if (parent != null) {
      generation = parent.generation + 1;
      // Derived states reuse the parent's GroupInfo, skipping the cache lookup; clazz is then
      // unused.
      groupInfo = parent.groupInfo;
    } else {
      generation = 0;
      groupInfo = getInfoForClass(clazz);
    }

    this.subStates = subStates;
  }

  /**
   * The top-level action reducer. State Groups automatically pass Actions down to their sub-states.
   * For every sub-state, the public method annotated with @Reducer whose single parameter accepts
   * the action and is the most specialized such parameter type is called. If the Action doesn't
   * match any reducer in any of the sub-states, the action is silently ignored. Sub-states that
   * are instances of StateGroup are treated specially: if any of their own sub-states matches the
   * action, the reduce method on the sub-state is called automatically. If any of the sub-states
   * changes, the reduce method on the parent returns a new state by calling createNewState() on
   * itself.
   */
  @Reducer
  public StateGroup reduce(final Action action) {
    return groupInfo.reduce(this, action);
  }

  protected abstract StateGroup createNewState(Object[] newSubStates);

  /**
   * The GroupInfo class represents all of the internal info that StateGroups use to determine how
   * to map actions to the correct reducer.
   */
  private static final class GroupInfo {
    private final HashMap reducerCache = new HashMap();

    private final Selector rootSelector;

    /** All sub-states, that will be probed for matching action reducers */
    private final Class[] subStateClasses;

    /**
     * DummyClass only serves as the source of a placeholder Method that marks sub-states which are
     * StateGroups and are reduced by calling their reduce() directly.
     */
    private static abstract class DummyClass {}

    /**
     * Used only as an identity marker for StateGroup sub-states and never invoked.
     */
    private static final Method groupReducerMethod = DummyClass.class.getMethods()[0];

    /**
     * Shared empty array compared by identity to mean "no sub-state handles this action".
     */
    private static final Method[] noReducers = new Method[0];

    /**
     * Index subtraction sorts ascending; two fields with the same index keep an unspecified
     * relative order.
     */
    private final Comparator indexComparator = (Comparator<Field>) (field1, field2) -> {
      return field1.getAnnotation(SubState.class).index() - field2.getAnnotation(SubState.class)
          .index();
    };

    /**
     * The constructor initializes the GroupInfo object with the subStateClasses list, sub-states
     * marked with the @SubState annotation.
     */
    public GroupInfo(Class c) {
      rootSelector = new RootSelector(c);

      // Collect all @SubState annotated fields
      ArrayList<Field> fields = new ArrayList<Field>();
      // getFields returns public fields only, so non-public @SubState fields are ignored.
      for (Field field : c.getFields()) {
        SubState annotation = field.getAnnotation(SubState.class);
        if (annotation != null) {
          fields.add(field);
        }
      }

      // Sort fields by @SubState.index() value
      Collections.sort(fields, indexComparator);

      // Create a classes array
      subStateClasses = new Class[fields.size()];
      for (int i = 0; i < subStateClasses.length; i++) {
        // The field's declared type is probed, not the runtime type of the stored value.
        subStateClasses[i] = fields.get(i).getType();
      }
    }

    /**
     * The getReducersForAction method returns an array of reducers (or the placeholder StateGroup
     * reducer) per sub-state that can handle actions of the given class type. Results are cached
     * per action class; on a cache miss all sub-states are probed for that action.
     */
    private Method[] getReducersForAction(Class action) {
      Method[] reducers;
      // getInfoForClass is called while this lock is held, taking the infoCache lock inside it,
      // and a child group's reducerCache lock is nested in turn.
      synchronized (reducerCache) {
        reducers = (Method[]) reducerCache.get(action);
        if (reducers == null) {
          reducers = new Method[subStateClasses.length];

          boolean foundNothing = true;
          for (int i = 0; i < subStateClasses.length; ++i) {
            if (StateGroup.class.isAssignableFrom(subStateClasses[i])) {
              GroupInfo subGroup = getInfoForClass(subStateClasses[i]);
              Method[] subGroupReducers = subGroup.getReducersForAction(action);
              // A child group counts as a handler only when at least one of its sub-states handles
              // the action.
              if (subGroupReducers != noReducers) {
                reducers[i] = groupReducerMethod;
                foundNothing = false;
              }
            } else {
              reducers[i] = getReducerForSubState(action, subStateClasses[i]);
              if (reducers[i] != null) {
                foundNothing = false;
              }
            }
          }
          if (foundNothing) {
            // Caching noReducers lets reduce() skip all work for unhandled actions on later calls.
            reducers = noReducers;
          }
          reducerCache.put(action, reducers);
        }
      }
      return reducers;
    }

    /**
     * Probe a sub-state for the best reducer that matches the action. If there are multiple
     * matching reducers, the one with the most specialized parameter type found is picked.
     */
    private static Method getReducerForSubState(Class action, Class subState) {
      Method best = null;
      Class<?> bestParameterType = null;
      for (Method method : subState.getMethods()) {
        if (method.getAnnotation(Reducer.class) != null) {
          Class[] parameterTypes = method.getParameterTypes();
          if (parameterTypes.length != 1) {
            continue;
          }
          if (!parameterTypes[0].isAssignableFrom(action)) {
            continue;
          }
          // A later method replaces the best one when its parameter is the same type or more
          // specialized. For ties, getMethods order decides.
          if (bestParameterType == null || bestParameterType.isAssignableFrom(parameterTypes[0])) {
            bestParameterType = parameterTypes[0];
            best = method;
          }
        }
      }
      return best;
    }

    /**
     * reduce() is responsible for calling the reducer method on the sub-state that handles the
     * action. If the sub-state is a StateGroup, it is called manually. If the sub-state is not a
     * StateGroup, the reducer method is called via reflection, using the information cached in
     * reducerCache. If any sub-state changed, createNewState() is called at this level to create
     * a new state.
     */
    public StateGroup reduce(final StateGroup state, final Action action) {
      Method[] reducers = getReducersForAction(action.getClass());
      if (reducers != noReducers) {
        Object[] newSubStates = new Object[subStateClasses.length];
        boolean subStateChanged = false;
        for (int i = 0; i < subStateClasses.length; ++i) {
          Object subState = state.subStates[i];
          Method reducer = reducers[i];
          if (reducer != null) {
            Object returnState;
            if (reducer == groupReducerMethod) {
              returnState = ((StateGroup) subState).reduce(action);
            } else {
              try {
                returnState = reducer.invoke(subState, action);
              } catch (IllegalAccessException e) {
                throw new RuntimeException("reducer method must be public", e);
              } catch (InvocationTargetException e) {
                throw new RuntimeException("error invoking reducer", e);
              }
            }
            // Change is detected by identity, so a reducer returning an equal but new object still
            // triggers createNewState.
            if (returnState != subState) {
              subStateChanged = true;
              subState = returnState;
            }
          }
          newSubStates[i] = subState;
        }
        if (subStateChanged) {
          return state.createNewState(newSubStates);
        }
      }
      return state;
    }

    private static class RootSelector extends SingletonSelector<StateGroup> {
      private RootSelector(Class c) {
        super(c);
      }

      @Override
      public StateGroup selectDerivedState(SelectorContext context) {
        // The root is never derived; it must have been seeded by the SelectorContext constructor.
        return context.requireKnown(this);
      }
    }
  }
}
