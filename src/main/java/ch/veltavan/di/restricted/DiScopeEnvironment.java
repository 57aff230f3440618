package ch.veltavan.di.restricted;

import java.util.concurrent.Callable;

/**
 * Object which is used to obtain scope instances for a specific scope object
 */
public class DiScopeEnvironment
{
  private final AbstractDiScope scope;

  private final Object scopeEnvironmentObject;

  DiScopeEnvironment(AbstractDiScope scope, Object scopeEnvironmentObject)
  {
    // Both are fixed, so repeated calls always run in the same scope with the same environment
    // object.
    this.scope = scope;
    this.scopeEnvironmentObject = scopeEnvironmentObject;
  }


  /**
   * Returns an instance of clazz from this scope.
   * @param clazz Scope instance class
   * @return Instance
   */
  public <T> T getScopeInstance(final Class<T> clazz)
  {
    // the instance has to be resolved while the scope is active
    return executeInScope(() ->
        DiCore.getGlobalInjector().getInstance(clazz));
  }

  /**
   * Executes an arbitrary callable in this scope.
   * @param callable
   * @return Result of the callable which was in this scope
   */
  public <T> T executeInScope(Callable<T> callable)
  {
    // The scope decides what type scopeEnvironmentObject must have; the object is passed on
    // unchanged for every call.
    return scope.executeInScope(scopeEnvironmentObject, callable);
  }
}
