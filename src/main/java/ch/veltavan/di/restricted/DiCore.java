package ch.veltavan.di.restricted;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scope;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Dependency Injection module helper class
 */
public class DiCore
{
  /**
   * Object used as lock in order to properly lock the reading and setting of modules and injector
   */
  private static final Object injectorLock = new Object();

  /**
   * Static injector which is used to access the module instances. The injector is only created
   * in the {@link DiCore#getGuiceInjector()}
   */
  private static volatile Injector injector;

  /**
   * Guarded by injectorLock. Keeps install order and drops equal modules added twice.
   */
  private static Set<Module> modules = new LinkedHashSet<>();

  /**
   * Adds modules to the list which is used to bootstrap an injector later on.
   *
   * @param mods the modules to add
   * @throws RuntimeException
   *           When an injector already exists
   */
  public static void installModules(Module... mods)
  {
    synchronized (injectorLock)
    {
      if (injector != null)
      {
        throw new RuntimeException(
                "An injector already exists, you are no longer allowed to install new modules.");
      }

      // A null varargs array is ignored; no modules are added.
      if (mods != null)
      {
        modules.addAll(Arrays.asList(mods));
      }
    }
  }

  /**
   * Get the global dependency injector
   *
   * @return the global injector
   */
  public static DiInjector getGlobalInjector()
  {
    return getGuiceInjector().getInstance(DiInjector.class);
  }

  /**
   * To use a different injector, set it here BEFORE getting the global injector once.
   *
   * @param globalInjector
   * @throws RuntimeException
   *           If injector is already set, or created by {@link #getGlobalInjector()}
   */
  public static void setGlobalInjector(DiInjector globalInjector)
  {
    synchronized (injectorLock)
    {
      if (injector != null)
      {
        throw new RuntimeException(
                "An injector already exists, you are no longer allowed to install new modules.");
      }
      // The modules installed so far are never used once an injector is set here.
      injector = globalInjector.getGuiceInjector();
    }
  }

  /**
   * Create an injector with the given modules, without the default modules defined via {@link DiCore#installModules(Module...)}.
   */
  public static DiInjector createInjector(Module... mods)
  {
    // Not stored; the global injector and the installed modules are not affected.
    return Guice.createInjector(mods).getInstance(DiInjector.class);
  }

  static Injector getGuiceInjector()
  {
    // Double-checked locking. The volatile field makes the unlocked read see a fully built
    // injector. The second check covers a thread that built it while this one waited.
    if (injector == null)
    {
      synchronized (injectorLock)
      {
        if (injector == null)
        {
          injector = Guice.createInjector(modules);
        }
        return injector;
      }
    }
    else
    {
      return injector;
    }
  }

  /**
   * Resets any state which has been set/cached by the modules
   */
  public static void reset()
  {
    synchronized (injectorLock)
    {
      // The next getGuiceInjector call builds a new injector from whatever modules are installed
      // after this. Objects already obtained keep the old injector.
      injector = null;
      modules.clear();
    }
  }

  /**
   * Returns an object for given scope environment.
   * @param scopeAnnotation Scope of the scope object
   * @param scopeEnvironmentObject Arbitrary object which is used by the scope to call the scoped callable
   * @return Object for scope
   */
  public static DiScopeEnvironment getScopeEnvironment(Class<? extends Annotation> scopeAnnotation, Object scopeEnvironmentObject)
  {
    Scope scope = getGuiceInjector().getScopeBindings().get(scopeAnnotation);
    if (scope == null)
    {
      throw new IllegalArgumentException("No scope binded for annotation " + scopeAnnotation);
    }
    // Only AbstractDiScope offers executeInScope, which DiScopeEnvironment needs.
    if( !(scope instanceof AbstractDiScope))
    {
      throw new IllegalStateException("Binded scope is not an " + AbstractDiScope.class.getName());
    }
    return new DiScopeEnvironment((AbstractDiScope) scope, scopeEnvironmentObject);
  }
}
