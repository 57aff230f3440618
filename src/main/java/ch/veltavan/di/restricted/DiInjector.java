package ch.veltavan.di.restricted;

import com.google.inject.Injector;

import jakarta.inject.Inject;

/**
 * Dependency injector which gives access to the instances of the modules
 * of the Guice {@link Injector} that created it.
 */
public class DiInjector
{
  /**
   * Fixed at construction; every lookup through this object goes to the Guice injector that
   * created it.
   */
  private final Injector injector;

  /**
   * @param injector the Guice injector which creates this object
   */
  @Inject
  public DiInjector(Injector injector)
  {
    this.injector = injector;
  }

  /**
   * Returns an instance of the given class, with all its dependencies injected.
   * @param clazz the class of the instance
   * @return the instance
   */
  public <T> T getInstance(Class<T> clazz)
  {
    // Guice resolves the class with its own bindings and scopes, so unbound concrete classes are
    // built just in time.
    return injector.getInstance(clazz);
  }

  /**
   * @return the underlying Guice injector
   */
  public Injector getGuiceInjector()
  {
    return injector;
  }
}
