/*
 * Connects BarcodesScannerView to React Native. The manager builds a view per component instance,
 * passes the enableTorch prop to it along with the name of the changed prop, and declares
 * onBarcodesFound as a direct event.
 */
package com.oblarix.barcodesscanner;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Creates BarcodesScannerView for JavaScript, sets its enableTorch prop and exports its
 * onBarcodesFound event.
 */
public final class BarcodesScannerViewManager extends SimpleViewManager<BarcodesScannerView> {

  @Override
  public String getName() {
    // JavaScript asks for the component by this name, which is the view's name and not the
    // manager's.
    return "BarcodesScannerView";
  }

  @Override
  protected BarcodesScannerView createViewInstance(ThemedReactContext reactContext) {
    return new BarcodesScannerView(reactContext);
  }

  @ReactProp(name = "enableTorch")
  public void setEnableTorch(BarcodesScannerView view, boolean enableTorch) {
    view.setEnableTorch(enableTorch);
    // Tells the view which prop just changed, as a mutable one-item list, after the new value has
    // been set.
    view.updateProps(new ArrayList<>(Collections.singletonList("enableTorch")));
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Maps the native event to the JavaScript prop that receives it; both are named
    // onBarcodesFound.
    return Collections.singletonMap("onBarcodesFound",
        (Object) Collections.singletonMap("registrationName", "onBarcodesFound"));
  }
}
