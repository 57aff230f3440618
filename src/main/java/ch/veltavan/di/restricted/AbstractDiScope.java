package ch.veltavan.di.restricted;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.concurrent.Callable;

/**
 * Abstract base implementation of a simple scope.
 *
 * <p>
 * Scoped objects are kept in the {@link DiScopeObjectStore scope object store}
 * provided by the subclass via {@link #getScopeObjectStore()}. Objects which are
 * missing in the store are created with the {@code unscoped}
 * {@link com.google.inject.Provider} and stored afterwards.
 *
 * <p>
 * For each Object/key that should not simply be created by the {@code unscoped}
 * {@link com.google.inject.Provider} but instead be an externally managed instance,
 * one can seed the scope with the {@link #seedDefaultObject(Key, Object)} method
 * (or if one only wants to seed {@link Class classes}, the
 * {@link #seedDefaultObject(Class, Object)} convenience method).
 */
public abstract class AbstractDiScope implements Scope {

  /**
   * Defines the scope logic which caches the created objects in the {@link #getScopeObjectStore() scope's object store}.
   * 
   * @param <T> the type of the objects created by the passed in {@code key}
   * @param key the key
   * @param unscoped the provider to be used to create a new object using the passed in {@code key}
   * @return a provider which returns the object stored in the scope's object store for the {@code key}, or creates and stores it with the {@code unscoped} provider if it is missing
   */
  public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
    // The store is looked up on each get(), not here, so one provider serves every scope block and
    // throws when none is active.
    return new DiScopeProvider<>(key, unscoped);
  }

  /**
   * A provider that fails if {@link Provider#get()} is called. It can be used for scoped objects which have to be seeded and must not be created (e.g. by a custom implementation of {@link #scope(Key, Provider) scope}).
   * 
   * @param <T> the type of the objects created by the passed in {@code key}
   * @return an implementation of this convenience provider
   */
  public static <T> Provider<T> seededKeyProvider() {
    // The unchecked cast cannot fail at use, because this provider never returns a value and
    // always throws.
    return (Provider<T>) SEEDED_KEY_PROVIDER;
  }

  /**
   * Convenience provider that fails if {@link Provider#get()} is called.
   */
  private static final Provider<Object> SEEDED_KEY_PROVIDER = () -> {
    throw new IllegalStateException(
            "If you got here then it means that your code asked for scoped object which "
            + "should have been explicitly seeded in this scope by calling"
            + " SimpleScope.seed(), but was not.");
  };

  /**
   * Seed a default object into the scope. Any Object/key that should not simply be created by the {@code unscoped} {@link com.google.inject.Provider} but instead an externally managed instance.
   * 
   * @param <T> the type of the objects created by the passed in {@code key}
   * @param key the key where the seeded default object is to be bound
   * @param defaultObject the object which should be returned for the seeded key 
   * @throws IllegalArgumentException thrown when trying to seed multiple values for the same key
   */
  public <T> void seedDefaultObject(Key<T> key, T defaultObject) {
    // Seeding also needs an active scope block; outside one this throws OutOfScopeException.
    DiScopeObjectStore scopeObjectStore = getScopeObjectStore(key);
    scopeObjectStore.seedDefaultObject(key, defaultObject);
  }

  /**
   * Seed a default object into the scope for the given class.
   * 
   * @param <T> the type of the objects created by the passed in {@code key}
   * @param clazz the key where the seeded default object is to be bound
   * @param defaultObject the object which should be returned for the seeded key 
   * @throws IllegalArgumentException thrown when trying to seed multiple values for the same key
   */
  public <T> void seedDefaultObject(Class<T> clazz, T defaultObject) {
    seedDefaultObject(Key.get(clazz), defaultObject);
  }

  /**
   * Scope implementation logic which takes care of calling the {@code callable} and doing the necessary pre/setup/post activities which are necessary for {@link #getScopeObjectStore() scope object store} to work.
   * <br/>
   * The type of {@code scopeEnvironmentObject} depends on the underlying type of scope.
   * 
   * @param <T> the type of object returned by the passed in {@code callable}
   * @param scopeEnvironmentObject an object containing the state/environment in which the {@code callable} should be executed in
   * @param callable the scoped logic which needs the scope object store to be available
   * @return the object which is returned by the passed in {@code callable}
   */
  protected abstract <T> T executeInScope(Object scopeEnvironmentObject, Callable<T> callable);

  /**
   * The scope object store which should be used by {@link #scope(Key, Provider) scope}.
   * 
   * @return the scope object store or {@code null} if there is no {@link #executeInScope(Object, Callable)} active
   */
  protected abstract DiScopeObjectStore getScopeObjectStore();

  /**
   * Get the active {@link DiScopeObjectStore scope's object store}.
   * 
   * @param key only used for generating the error message when there is not {@link DiScopeObjectStore scope's object store} available for the current thread when trying to create a scoped object
   * @return the {@link DiScopeObjectStore scope's object store}
   * @throws OutOfScopeException thrown when there is not {@link DiScopeObjectStore scope's object store} available for the current thread
   */
  private DiScopeObjectStore getScopeObjectStore(Key<?> key) {
    DiScopeObjectStore scopeObjectStore = getScopeObjectStore();
    // Null means no executeInScope call is active for this scope.
    if (scopeObjectStore == null) {
      throw new OutOfScopeException("Cannot access " + key
              + " outside of a scoping block");
    }
    return scopeObjectStore;
  }

  /**
   * Convenience provider utility class that normalizes the scoping process
   */
  private class DiScopeProvider<T> implements Provider<T> {
    private final Key<T> key;
    private final Provider<T> unscoped;

    public DiScopeProvider(Key<T> key, Provider<T> unscoped) {
      this.key = key;
      this.unscoped = unscoped;
    }

    @Override
    public T get() {
      DiScopeObjectStore scopeObjectStore = getScopeObjectStore(key);
      // The lock is per store, not per key. It makes check, create and store one step, so threads
      // sharing a store create each object once. It is reentrant, so unscoped.get() may resolve
      // other scoped keys of the same store.
      synchronized (scopeObjectStore) {
        T current = scopeObjectStore.getObject(key);
        // The null check skips containsKey on the usual hit. containsKey tells a stored or seeded
        // null apart from a missing entry, so a null value is returned instead of being created
        // again.
        if (current == null && scopeObjectStore.isObjectMissing(key)) {
          current = unscoped.get();
          // Stored before returning, so every later get() within the same store yields this same
          // instance.
          scopeObjectStore.storeObject(key, current);
        }
        return current;
      }
    }
  }
}
