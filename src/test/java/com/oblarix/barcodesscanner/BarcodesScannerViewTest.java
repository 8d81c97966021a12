/*
 * Mounts a BarcodesScannerView as view 7 in an ExampleHost, aims the camera of
 * ProcessCameraProvider at a picture, and checks the onBarcodesFound events and the torch as the
 * host attaches, detaches and resumes the view. The host takes text commands through run and moves
 * time only through passTime. valuesOf(FOUND) lists every payload sent since mount, so each check
 * counts all events so far.
 */
package com.oblarix.barcodesscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.camera.lifecycle.ProcessCameraProvider;

import example.ExampleHost;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 24-25: the scanning view from BarcodesScannerPackage's view manager, and its torch. */
@RunWith(RobolectricTestRunner.class)
public class BarcodesScannerViewTest {
  private static final String FOUND = "event onBarcodesFound of view 7: ";
  private final ExampleHost host = new ExampleHost();

  @Before
  public void mount() {
    host.start();
    ProcessCameraProvider.setScene(new File("examples/parcel.png"));
    host.run("mount 7 BarcodesScannerView");
  }

  @Test
  public void sendsEachNewCodeOncePerSecondWhileResumedAndAttached() {
    host.run("attach 7");
    // Attached but never resumed, a whole second passes without an event.
    host.passTime(1000);
    assertEquals(Collections.emptyList(), host.valuesOf(FOUND));
    host.run("detach 7");
    host.run("resume");
    host.passTime(1000);
    assertEquals(Collections.emptyList(), host.valuesOf(FOUND));
    host.run("attach 7");
    // Once the view is both resumed and attached, the parcel's one code is sent within 900 ms.
    host.passTime(900);
    assertEquals(Arrays.asList("{\"barcodes\":[\"PARCEL-0042\"]}"), host.valuesOf(FOUND));
    host.passTime(400);
    // By 1300 ms after the attach a second event has come, although the scene has not changed.
    assertEquals(2, host.valuesOf(FOUND).size());
    // With a new scene, the third event holds both of its codes within 300 ms.
    ProcessCameraProvider.setScene(new File("src/test/resources/shelves.png"));
    host.passTime(300);
    String shelves = host.valuesOf(FOUND).get(2);
    assertTrue(shelves, shelves.contains("\"SHELF-A7\"") && shelves.contains("\"SHELF-B3\""));
  }

  @Test
  public void torchFollowsThePropAndGoesOffWhileDetached() {
    host.run("attach 7");
    host.run("resume");
    host.run("prop 7 enableTorch true");
    assertTrue(ProcessCameraProvider.isTorchOn());
    host.run("detach 7");
    // Detaching turns the torch off while the prop is still true, and attaching again turns it
    // back on.
    assertFalse(ProcessCameraProvider.isTorchOn());
    host.run("attach 7");
    assertTrue(ProcessCameraProvider.isTorchOn());
    host.run("prop 7 enableTorch false");
    assertFalse(ProcessCameraProvider.isTorchOn());
  }
}
