package ch.veltavan.di.restricted;

import com.google.inject.Provider;

import jakarta.inject.Singleton;

/**
 * Base implementation for singleton providers. Instead of
 * {@link #get()} one has to implement {@link #createInstance()} here.
 */
public abstract class AbstractSingletonProvider<T> implements Provider<T>
{

  /**
   * The lazily created singleton instance
   */
  private T singletonInstance;

  public AbstractSingletonProvider()
  {
    // singletonInstance is per provider object, so a provider that is not bound as a singleton
    // yields one "singleton" per provider instance. Checked only when assertions are enabled.
    assert DiUtil.hasSingletonAnnotation(this.getClass()) : "Singleton provider '"
            + this.getClass() + "' needs the '" + Singleton.class.getName() + "' annotation";
  }

  /**
   * Returns the singleton instance, creating it on the first call.
   *
   * @return the singleton instance
   */
  @Override
  public final synchronized T get()
  {
    // A null result is not cached, so createInstance runs again on the next call.
    if (singletonInstance == null)
    {
      singletonInstance = createInstance();
    }
    return singletonInstance;
  }

  /**
   * Constructs the singleton instance if it has not yet been initialized.
   * @return the singleton instance
   */
  public abstract T createInstance();
}
