/*
 * Tests LocationProvider as the app's RoboGuice injector builds it, against Robolectric's shadow
 * LocationManager. setUp turns on both GPS and network providers and gives the provider an
 * AllowedStorage backed by this test's own field, so each test controls consent just by assigning
 * that field. The tests then check two things: the callbacks from getLocation, and the pair that
 * getLastestLocationPair derives from the last known locations.
 */
package com.mirabex.tunekast3.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mirabex.tunekast3.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocationProvider as the app's injector builds it, over Robolectric's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    /**
     * A new provider is taken from the base injector before every test, so no request or consent
     * survives between tests.
     */
    private LocationProvider provider;
    private ShadowLocationManager locationManager;
    /**
     * This is the only consent the provider sees. TRUE by default so location is allowed; tests
     * set FALSE or null to stand for a refusal or for no answer yet.
     */
    private Boolean allowed = Boolean.TRUE;

    @Before
    public void setUp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        provider = RoboGuice.getBaseApplicationInjector(app).getInstance(LocationProvider.class);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled so the default case has a source; a test that needs
        // location off disables them itself.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This replaces the provider's consent store with one that reads and writes the allowed
        // field. Without it, consent would come from the app's real storage and the tests could
        // not switch it.
        provider.setAllowedStorage(new AllowedStorage() {
            @Override
            public void setAllowed(Boolean value) {
                allowed = value;
            }

            @Override
            public Boolean getAllowed() {
                return allowed;
            }
        });
    }

    /** Near me (MultistationActivity): off the UI thread, waits for the first fix and calls back once with it. */
    @Test
    public void getLocationWaitsForAFixAndCallsBackOnce() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final AtomicReference<LocationPair> pair = new AtomicReference<LocationPair>();
        // getLocation waits for the first location, so it runs on its own thread. Called on the
        // test thread, it would block before simulateLocation below could ever run.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                provider.getLocation(new LocationReceiver() {
                    @Override
                    public void gotLocation(Location location, LocationPair locationPair) {
                        pair.set(locationPair);
                        calls.incrementAndGet();
                    }
                });
            }
        });
        worker.start();
        // Wait until the GPS request is registered; a location simulated before that would reach
        // no listener and the callback would never come.
        TestSupport.waitFor("a location request", () -> !locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.78, -89.65));
        TestSupport.waitFor("the callback", () -> calls.get() == 1, 10000);
        // The join is bounded so a getLocation that never returns cannot hang the run.
        worker.join(10000);

        // The pair carries the coordinates as text: a latitude of 39.78 comes back as "39.78".
        assertEquals("39.78", pair.get().getLat());
        assertEquals("-89.65", pair.get().getLon());
        // The one-off request is gone: a later fix calls nobody.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, calls.get());
    }

    /** No fix can come (location off, or not allowed): one call with nulls, at once. */
    @Test
    public void getLocationWithoutAFixCallsBackOnceWithNulls() {
        // With both providers off no location can come, so the provider must answer at once with
        // nulls instead of waiting.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNoLocation();

        // Here a source and a known location exist, so only the FALSE consent can be the reason
        // the callback gets nulls.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
        allowed = Boolean.FALSE;
        assertNoLocation();
    }

    /** The lat/lon the station requests carry: the newest known fix, only when the user allowed it. */
    @Test
    public void latestLocationPair() {
        // No last known location has been set yet, so there is nothing to pair.
        assertNull(provider.getLastestLocationPair());
        Location older = fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5);
        // Network's location is older (time 1000) than GPS's (time 2000), so the expected pair
        // 39.78/-89.65 is GPS's: the newest one wins whichever provider holds it.
        older.setTime(1000);
        Location newer = fix(LocationManager.GPS_PROVIDER, 39.78, -89.65);
        newer.setTime(2000);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, newer);

        assertEquals("39.78", provider.getLastestLocationPair().getLat());
        assertEquals("-89.65", provider.getLastestLocationPair().getLon());

        // A null consent, never answered, hides the location just as FALSE does.
        allowed = null;
        assertNull(provider.getLastestLocationPair());
    }

    private void assertNoLocation() {
        // A one-element array lets the anonymous callback count calls. The count is checked right
        // after getLocation returns, so the callback must already have run, once, on this thread.
        final int[] calls = new int[1];
        provider.getLocation(new LocationReceiver() {
            @Override
            public void gotLocation(Location location, LocationPair locationPair) {
                assertNull(location);
                assertNull(locationPair);
                calls[0]++;
            }
        });
        assertEquals(1, calls[0]);
    }

    /**
     * Builds a location with the given provider name and coordinates, stamped with the current
     * time; tests that compare ages overwrite the time with setTime.
     */
    private static Location fix(String name, double lat, double lon) {
        Location location = new Location(name);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
