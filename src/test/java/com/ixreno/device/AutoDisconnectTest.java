/*
 * Checks that a link with auto-disconnect on, set to 3 seconds, survives a short trip to the
 * background. The link drops only when the app stays in the background. Time is advanced on the
 * simulated clock.
 */
package com.ixreno.device;

import static example.SimulatedPhone.THERMO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16. ProcessLifecycleOwner is one per process: this class holds a single test, and each test
 * class runs in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDisconnectTest {

  @Test
  public void linkDropsSecondsAfterTheAppGoesToTheBackgroundUnlessItComesBack() {
    ExampleHost host = new ExampleHost().start();
    host.call("Ble.scanLeDevices", 5);
    // Resumes an activity so that pausing it later sends the app to the background.
    host.run("resume");
    host.call("Ble.connectTo", THERMO, false, 2);
    host.call("Ble.updateConnectionSettings", THERMO, true, 3);
    host.run("pause");
    host.passTime(3000);
    host.run("resume");
    host.passTime(5000);
    // Coming back after 3 s keeps the link: there is still only the CONNECTED event.
    assertEquals(1, host.valuesOf("event connectionStateChanged: ").size());
    host.run("pause");
    // The drop comes after 3.6 s and by 3.8 s, later than the 3 s setting, because
    // ProcessLifecycleOwner reports the background only a short while after the last pause.
    host.passTime(3600);
    assertEquals(1, host.valuesOf("event connectionStateChanged: ").size());
    host.passTime(200);
    assertTrue(host.valuesOf("event connectionStateChanged: ").get(1).contains("DISCONNECTED"));
  }
}
