/*
 * Tests AbstractSingletonProvider and AbstractDiBasedSingletonProvider bound with toProvider into
 * the global injector: one instance per provider, also for two concurrent callers, a required
 * @Singleton annotation, and injection of the implementation class. Counters are read from the
 * provider fetched back from the injector, which works because @Singleton makes Guice return the
 * same provider instance that served the binding.
 */
package ch.veltavan.di.restricted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import jakarta.inject.Inject;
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
 * Singleton providers bound with {@code toProvider}.
 */
class SingletonProviderTest
{
  static class Engine
  {
  }

  interface Vehicle
  {
  }

  static class Car implements Vehicle
  {
    @Inject
    Engine engine;
  }

  @Singleton
  static class CarProvider extends AbstractSingletonProvider<Vehicle>
  {
    /**
     * Counts calls of createInstance, read after the lookups to prove a single creation.
     */
    int created;

    @Override
    public Vehicle createInstance()
    {
      created++;
      return new Car();
    }
  }

  static class UnannotatedProvider extends CarProvider
  {
  }

  /**
   * Holds the first caller in createInstance until a second one comes in, or a while has passed.
   */
  @Singleton
  static class SlowCarProvider extends CarProvider
  {
    /**
     * Each call counts down and then waits up to 300 ms, so a second concurrent createInstance
     * would release both at once and bring the count to 0.
     */
    final CountDownLatch callers = new CountDownLatch(2);

    @Override
    public Vehicle createInstance()
    {
      callers.countDown();
      try
      {
        // InterruptedException is checked and createInstance declares none, so it is wrapped.
        callers.await(300, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ex)
      {
        throw new IllegalStateException(ex);
      }
      return super.createInstance();
    }
  }

  @Singleton
  static class DiCarProvider extends AbstractDiBasedSingletonProvider<Vehicle>
  {
    /**
     * Counts notifyInstanceCreated callbacks, expected once for the one created instance.
     */
    int notified;

    @Override
    public Class<Car> getImplementedBy()
    {
      return Car.class;
    }

    @Override
    protected void notifyInstanceCreated(Vehicle createdInstance)
    {
      notified++;
    }
  }

  @BeforeEach
  @AfterEach
  void reset()
  {
    DiCore.reset();
  }

  /**
   * Installs a module binding Vehicle to the given provider class and returns the global injector
   * built from it, so each test may call this only once between resets.
   */
  private static DiInjector bindVehicle(Class<? extends Provider<Vehicle>> provider)
  {
    DiCore.installModules(new AbstractModule()
    {
      @Override
      protected void configure()
      {
        bind(Vehicle.class).toProvider(provider);
      }
    });
    return DiCore.getGlobalInjector();
  }

  @Test
  void singletonProviderCreatesOnce()
  {
    DiInjector injector = bindVehicle(CarProvider.class);
    // Two lookups yield one object, and created stays at 1.
    assertSame(injector.getInstance(Vehicle.class), injector.getInstance(Vehicle.class));
    assertEquals(1, injector.getInstance(CarProvider.class).created);
  }

  @Test
  void singletonProviderCreatesOnceForConcurrentCallers() throws Exception
  {
    DiInjector injector = bindVehicle(SlowCarProvider.class);
    Callable<Vehicle> getVehicle = () -> injector.getInstance(Vehicle.class);
    ExecutorService threads = Executors.newFixedThreadPool(2);
    // Both threads ask for the Vehicle at the same time.
    for (Future<Vehicle> vehicle : threads.invokeAll(List.of(getVehicle, getVehicle)))
    {
      assertSame(injector.getInstance(Vehicle.class), vehicle.get());
    }
    threads.shutdown();
    // A count left at 1 means createInstance ran once; a second run would have brought it to 0.
    assertEquals(1, injector.getInstance(SlowCarProvider.class).callers.getCount());
  }

  @Test
  void singletonProviderNeedsSingletonAnnotation()
  {
    // The provider constructor rejects a subclass without @Singleton by throwing AssertionError.
    assertThrows(AssertionError.class, UnannotatedProvider::new);
  }

  @Test
  void diBasedProviderInjectsImplementation()
  {
    DiInjector injector = bindVehicle(DiCarProvider.class);
    // The provider builds a Car through the injector, so the @Inject field is filled.
    Car car = (Car)injector.getInstance(Vehicle.class);
    assertSame(car, injector.getInstance(Vehicle.class));
    // Engine has no binding, so Guice injects a plain Engine.
    assertEquals(Engine.class, car.engine.getClass());
    assertEquals(1, injector.getInstance(DiCarProvider.class).notified);
  }
}
