/*
 * Tests a request scope built on AbstractDiScope, where the environment object passed to
 * DiCore.getScopeEnvironment is the store holding that request's instances. Each test installs the
 * scope for IvyRequestScoped and a seed-only binding for User, then reaches instances through
 * DiScopeEnvironment. The tests cover instances per environment, one instance under concurrent
 * creation, seeding rules, and the store on its own.
 */
package ch.veltavan.di.restricted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.veltavan.di.scope.IvyRequestScoped;
import ch.veltavan.di.scope.IvyRootRequestScoped;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.OutOfScopeException;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A caller's scope on {@link AbstractDiScope}, reached through {@link DiCore#getScopeEnvironment}.
 */
class DiScopeTest
{
  /**
   * Stands for the caller's request scope: the environment object is the request's store.
   */
  static class RequestScope extends AbstractDiScope
  {
    /**
     * A ThreadLocal makes the store visible only to the thread running inside executeInScope.
     */
    private final ThreadLocal<DiScopeObjectStore> current = new ThreadLocal<>();

    @Override
    protected <T> T executeInScope(Object scopeEnvironmentObject, Callable<T> callable)
    {
      // The cast relies on every environment object here being a DiScopeObjectStore.
      current.set((DiScopeObjectStore)scopeEnvironmentObject);
      try
      {
        return callable.call();
      }
      catch (RuntimeException ex)
      {
        // RuntimeExceptions pass through unchanged so tests can assert their exact type; checked
        // ones are wrapped because the method declares none.
        throw ex;
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
      finally
      {
        // Removing in finally detaches the store even on failure, so a pool thread never keeps a
        // store after the call.
        current.remove();
      }
    }

    @Override
    protected DiScopeObjectStore getScopeObjectStore()
    {
      // Outside executeInScope the ThreadLocal is unset and this returns null.
      return current.get();
    }
  }

  @IvyRequestScoped
  static class Counter
  {
  }

  /**
   * Holds the first constructing thread until a second one comes in, or a while has passed.
   */
  @IvyRequestScoped
  static class SlowCounter
  {
    /**
     * Each constructor counts down and then waits; with a count of 2, two threads constructing at
     * once release each other immediately, while a lone constructor waits out the timeout.
     */
    static final CountDownLatch CONSTRUCTING = new CountDownLatch(2);

    SlowCounter() throws InterruptedException
    {
      CONSTRUCTING.countDown();
      // The timeout keeps the test from hanging when only one thread constructs, as the store is
      // expected to allow.
      CONSTRUCTING.await(300, TimeUnit.MILLISECONDS);
    }
  }

  interface User
  {
  }

  /**
   * JUnit makes a new test object per test method, so each test gets its own scope.
   */
  private final RequestScope scope = new RequestScope();

  @BeforeEach
  void installScope()
  {
    DiCore.reset();
    DiCore.installModules(new AbstractModule()
    {
      @Override
      protected void configure()
      {
        // Binds the annotation to this scope, so classes marked IvyRequestScoped are kept in the
        // current store.
        bindScope(IvyRequestScoped.class, scope);
        // User is never constructed; its provider only returns an object seeded into the store, as
        // the seeding test shows.
        bind(User.class).toProvider(AbstractDiScope.<User> seededKeyProvider()).in(IvyRequestScoped.class);
      }
    });
  }

  @AfterEach
  void reset()
  {
    DiCore.reset();
  }

  @Test
  void scopeEnvironmentKeepsInstancesPerEnvironment()
  {
    // Two environments on the same scope, each with its own store, one single-threaded and one
    // multi-threaded.
    DiScopeEnvironment request = DiCore.getScopeEnvironment(IvyRequestScoped.class, DiScopeObjectStore.createSingleThreaded());
    DiScopeEnvironment other = DiCore.getScopeEnvironment(IvyRequestScoped.class, DiScopeObjectStore.createMultiThreaded());

    Counter counter = request.getScopeInstance(Counter.class);
    // A lookup through the global injector inside executeInScope reads the same store, so it
    // returns the same Counter.
    assertSame(counter, request.executeInScope(() -> DiCore.getGlobalInjector().getInstance(Counter.class)));
    // A different store yields a different Counter.
    assertNotSame(counter, other.getScopeInstance(Counter.class));
  }

  @Test
  void multiThreadedStoreKeepsOneInstanceForConcurrentThreads() throws Exception
  {
    DiScopeEnvironment request = DiCore.getScopeEnvironment(IvyRequestScoped.class, DiScopeObjectStore.createMultiThreaded());
    Callable<SlowCounter> getCounter = () -> request.getScopeInstance(SlowCounter.class);
    ExecutorService threads = Executors.newFixedThreadPool(2);
    // invokeAll runs both lookups at once and waits until both have finished.
    for (Future<SlowCounter> counter : threads.invokeAll(List.of(getCounter, getCounter)))
    {
      // Both threads and a later call must get one instance; had the store let both threads
      // construct, the latch would release them together and two objects would come back.
      assertSame(request.getScopeInstance(SlowCounter.class), counter.get());
    }
    threads.shutdown();
  }

  @Test
  void scopeEnvironmentNeedsAnAbstractDiScope()
  {
    // Two annotations with no AbstractDiScope bound here fail differently: IvyRootRequestScoped
    // with IllegalArgumentException, Singleton with IllegalStateException.
    assertThrows(IllegalArgumentException.class, () -> DiCore.getScopeEnvironment(IvyRootRequestScoped.class, null));
    assertThrows(IllegalStateException.class, () -> DiCore.getScopeEnvironment(Singleton.class, null));
  }

  @Test
  void seededObjects()
  {
    DiScopeEnvironment request = DiCore.getScopeEnvironment(IvyRequestScoped.class, DiScopeObjectStore.createSingleThreaded());
    // Before seeding, the seed-only provider fails with a message saying the object should have
    // been seeded.
    RuntimeException unseeded = assertThrows(RuntimeException.class, () -> request.getScopeInstance(User.class));
    assertTrue(unseeded.getMessage().contains("should have been explicitly seeded"));

    User user = new User() {};
    Callable<Object> seedUser = () ->
    {
      // Seeding needs the current store, so it is done inside executeInScope.
      scope.seedDefaultObject(User.class, user);
      return null;
    };
    request.executeInScope(seedUser);
    assertSame(user, request.getScopeInstance(User.class));
    // Seeding the same key twice into one store is refused.
    assertThrows(IllegalArgumentException.class, () -> request.executeInScope(seedUser));
    // Outside executeInScope there is no current store, so seeding throws OutOfScopeException.
    assertThrows(OutOfScopeException.class, () -> scope.seedDefaultObject(User.class, user));
  }

  @Test
  void scopeObjectStore()
  {
    DiScopeObjectStore store = DiScopeObjectStore.createSingleThreaded();
    Key<String> key = Key.get(String.class);
    // The supplier runs only while the key is missing, so the second call keeps "first" and
    // ignores "second".
    assertEquals("first", store.getOrComputeObject(key, () -> "first"));
    assertEquals("first", store.getOrComputeObject(key, () -> "second"));

    store.clear();
    assertTrue(store.isObjectMissing(key));
    // Each seeded object is keyed by its own class: "seeded" under String and the boxed 42 under
    // Integer.
    store.seedDefaultObjects("seeded", 42);
    assertEquals("seeded", store.getObject(key));
    assertEquals(42, store.getObject(Key.get(Integer.class)));
  }
}
