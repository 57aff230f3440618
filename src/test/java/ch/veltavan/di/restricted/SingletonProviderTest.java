package ch.veltavan.di.restricted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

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

  @Singleton
  static class DiCarProvider extends AbstractDiBasedSingletonProvider<Vehicle>
  {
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
    assertSame(injector.getInstance(Vehicle.class), injector.getInstance(Vehicle.class));
    assertEquals(1, injector.getInstance(CarProvider.class).created);
  }

  @Test
  void singletonProviderNeedsSingletonAnnotation()
  {
    assertThrows(AssertionError.class, UnannotatedProvider::new);
  }

  @Test
  void diBasedProviderInjectsImplementation()
  {
    DiInjector injector = bindVehicle(DiCarProvider.class);
    Car car = (Car)injector.getInstance(Vehicle.class);
    assertSame(car, injector.getInstance(Vehicle.class));
    assertEquals(Engine.class, car.engine.getClass());
    assertEquals(1, injector.getInstance(DiCarProvider.class).notified);
  }
}
