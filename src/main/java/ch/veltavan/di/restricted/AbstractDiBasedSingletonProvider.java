package ch.veltavan.di.restricted;

import jakarta.inject.Inject;

/**
 * DI based version of {@link AbstractSingletonProvider}.
 * Implementors have to implement {@link #getImplementedBy()} where they have
 * to specify the implementation which should be returned by this provider.
 */
public abstract class AbstractDiBasedSingletonProvider<T> extends AbstractSingletonProvider<T>
{

  /**
   * Field injection happens only after construction, so createInstance must not be called from a
   * constructor; the injector would still be null.
   */
  @Inject
  private DiInjector injector;

  /**
   * Create the instance and inject all registered dependencies.
   * @return The instance, never <code>null</code>
   */
  @Override
  public final T createInstance()
  {
    Class<? extends T> implementedBy = getImplementedBy();
    T instance = injector.getInstance(implementedBy);
    // Runs inside the synchronized get() before the instance is cached, so calling get() on this
    // provider from the hook creates a second instance.
    notifyInstanceCreated(instance);
    return instance;
  }

  /**
   * Implementors are aware that the instance has been created an can for example inject this object to some other classes.
   * @param createdInstance The newly created instance
   */
  protected void notifyInstanceCreated(T createdInstance)
  {
    // default: no action
  }

  /**
   * Specify for which class this provider has will return a instance.
   * @return the implemented by class, must not be <code>null</code>
   */
  public abstract Class<? extends T> getImplementedBy();
}
