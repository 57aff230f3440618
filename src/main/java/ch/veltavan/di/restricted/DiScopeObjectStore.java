package ch.veltavan.di.restricted;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Store object which are shared by a {@link AbstractDiScope scope}
 */
public class DiScopeObjectStore
{
  private final Map<Key<?>, Object> store;

  /**
   * Private so the map type is chosen only through the two factories.
   */
  private DiScopeObjectStore(Map<Key<?>, Object> store)
  {
    this.store = store;
  }

  /**
   * Creates a thread-safe store intended to be used when access to the same object can happen from different threads. 
   * @return the created {@link DiScopeObjectStore scope object store}
   */
  public static DiScopeObjectStore createMultiThreaded()
  {
    // ConcurrentHashMap rejects null keys and values, so storing or seeding null throws
    // NullPointerException here, unlike in the single threaded store.
    return new DiScopeObjectStore(new ConcurrentHashMap<>());
  }

  /**
   * Creates a non thread-safe store.
   * @return the created {@link DiScopeObjectStore scope object store}
   */
  public static DiScopeObjectStore createSingleThreaded()
  {
    // Accesses from several threads must be synchronized by the caller; the scope provider locks
    // on the store itself.
    return new DiScopeObjectStore(new HashMap<>());
  }

  /**
   * Returns the object that was stored for the key in this store.
   * @param key the binded scoped key we are looking for 
   * @return the stored object in this store or {@code null} if there is no entry for the passed in {@code key}
   */
  public <T> T getObject(Key<T> key)
  {
    // Unchecked cast; type safety relies on each value being stored under a Key of its own type.
    return (T)store.get(key);
  }

  /**
   * Returns the object that was stored for the key or computes and stores it if object does not exist for the key.
   * @param key the scope object
   * @param supplier supplies the scope object if it was not already stored
   * @return the stored or newly computed scoped object
   */
  public <T> T getOrComputeObject(Key<T> key, Supplier<T> supplier)
  {
    // Unlike the scope provider, this does not lock on the store. The supplier must not add to
    // this same store; both map types reject such recursive updates.
    return (T)store.computeIfAbsent(key, k -> supplier.get());
  }

  /**
   * Stores an object for the key in this store.
   * @param key the bound scoped key where the scope object should be stored for
   * @param object the scoped object
   */
  public <T> void storeObject(Key<T> key, T object)
  {
    store.put(key, object);
  }

  /**
   * Returns if there is an object not available for the passed in key.
   * @param key the bound scoped key for which we are looking if the scope object for it is stored
   * @return {@code true} if there is no scoped object stored, {@code false} otherwise
   */
  public <T> boolean isObjectMissing(Key<T> key)
  {
    return !isObjectAvailable(key);
  }

  /**
   * Returns if there is an object available for the passed in key.
   * @param key the bound scoped key for which we are looking if the scope object for it is stored
   * @return {@code true} if there is a scoped object stored, {@code false} otherwise
   */
  public <T> boolean isObjectAvailable(Key<T> key)
  {
    return store.containsKey(key);
  }

  /**
   * Seeds a default object to be used for the given key.
   * @param key the bound scoped key where the default object should be set
   * @param defaultObject the object that is going to be used for the {@code key} when the scope object retrieved from its {@link DiScopeObjectStore store}
   */
  public <T> void seedDefaultObject(Key<T> key, T defaultObject)
  {
    // Any existing entry blocks seeding, including one already created by the scope provider. Seed
    // a key before its first get() in the scope.
    if (isObjectAvailable(key))
    {
      throw new IllegalArgumentException(
              "A value for the key " + key
                      + " was already seeded in this scope. Old value: "
                      + getObject(key)
                      + " New value: " + defaultObject);
    }
    storeObject(key, defaultObject);
  }

  /**
   * Seeds a default object to be used for the given type/class.
   * @param clazz the type/class for which the default object should be set
   * @param defaultObject the object that is going to be used for scope object if one is bound to this type/class
   */
  public <T> void seedDefaultObject(Class<T> clazz, T defaultObject)
  {
    seedDefaultObject(Key.get(clazz), defaultObject);
  }

  /**
   * Seeds each of the given objects for its runtime class.
   * @param defaultObjects the objects to seed
   */
  @SuppressWarnings("unchecked")
  public void seedDefaultObjects(Object... defaultObjects)
  {
    for (Object defaultObject : defaultObjects)
    {
      // The runtime class is used, so an ArrayList is seeded under ArrayList, not List. A null
      // element throws NullPointerException. Objects before a failing one stay seeded.
      Class<Object> clazz = (Class<Object>)defaultObject.getClass();
      seedDefaultObject(clazz, defaultObject);
    }
  }

  /**
   * Remove all scope objects stored in this store.
   */
  public void clear()
  {
    // Also removes seeded objects; they must be seeded again.
    store.clear();
  }
}
