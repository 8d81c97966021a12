/*
 * The example host: it plays React Native's part under Robolectric (the Android host), since React
 * Native and the phone can't run here. It starts the app process, creates the React context,
 * registers the three packages as an app's getPackages() would, and runs JavaScript's calls from a
 * call file against the simulated phone, printing all that reaches JavaScript.
 *
 * Run: mvn -q test -Dtest=ExampleHost -Dcalls=examples/sample.calls
 *
 * A call file holds one line a call: Module.method with its arguments as JSON values in order,
 * separated by spaces (a Callback parameter takes none: it gets a callback that prints what it is
 * invoked with). Other lines:
 *   wait MS                 time passes (the main looper is idled and the clock advanced)
 *   scene FILE              the picture in front of the camera (relative to the call file)
 *   mount TAG VIEW          the view manager named VIEW creates a view with React tag TAG
 *   prop TAG NAME JSON      sets a prop of the view
 *   attach TAG / detach TAG puts the view in the window / takes it out
 *   resume / pause / destroy the host (its activity) resumes, goes to the background, is destroyed
 *   # ...                   a comment
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.InitializationProvider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fensaro.WifiManagerPackage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ixreno.device.BlePackage;
import com.oblarix.barcodesscanner.BarcodesScannerPackage;

import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * passTime splits a wait into steps of this size and settles after each, so "wait 250" runs as
   * steps of 100, 100 and 50 ms.
   */
  private static final long STEP_MILLIS = 100;
  /**
   * Encodes the arguments built by call and the values printed by format, and decodes arguments of
   * types that toJava does not handle itself.
   */
  private static final Gson GSON = new Gson();

  /**
   * Both phone and reactContext stay null until start runs, and every line of a call file needs
   * them.
   */
  public SimulatedPhone phone;
  public ReactApplicationContext reactContext;
  /** Every line that reached JavaScript, in order. */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());
  private Application app;
  private ActivityController<Activity> activity;
  /**
   * Set by pause, which stops the activity as well as pausing it; resume reads it to restart the
   * activity before resuming it.
   */
  private boolean stopped;
  /**
   * Scene files are resolved against this directory; runCallFile points it at the call file's
   * directory, and otherwise it stays the working directory.
   */
  private File baseDir = new File(".");
  /** The registered native modules by name, for calls that JavaScript makes back to back. */
  public final Map<String, NativeModule> modules = new HashMap<>();
  /**
   * Keyed by each manager's getName(). mount looks a manager up by the name on its line, and prop
   * by the simple class name of the mounted view.
   */
  private final Map<String, ViewManager> viewManagers = new HashMap<>();
  /**
   * Names from every view manager's direct event constants; receive reports a view event that is
   * not among them as unregistered.
   */
  private final Set<String> registeredEvents = new HashSet<>();
  /**
   * Filled by mount and read by prop, attach and detach; a tag that was never mounted yields null,
   * and those lines then fail.
   */
  private final Map<Integer, View> views = new HashMap<>();

  /** Runs the call file that -Dcalls names. */
  @Test
  public void runCallFile() throws IOException {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("name the call file: -Dcalls=FILE");
    File file = new File(calls);
    // getAbsoluteFile is needed because a bare name such as sample.calls has no parent of its own;
    // its absolute form does.
    baseDir = file.getAbsoluteFile().getParentFile();
    start();
    for (String line : Files.readAllLines(file.toPath())) {
      // Each line is echoed before it runs, so the output shows every call followed by what it
      // caused. run skips blank and comment lines by itself.
      if (!line.isBlank() && !line.startsWith("#")) System.out.println("> " + line);
      run(line);
    }
  }

  /** Starts the process, the React context and the packages, on the simulated phone. */
  public ExampleHost start() {
    app = RuntimeEnvironment.getApplication();
    // Android creates the manifest's content providers at process start; Robolectric does not.
    Robolectric.buildContentProvider(InitializationProvider.class).create();
    phone = new SimulatedPhone(app);
    // setScene is called on the class, not on an instance, so it is cleared here before any line
    // can point the camera at a picture.
    ProcessCameraProvider.setScene(null);
    reactContext = new ReactApplicationContext(app);
    // Every call that the modules make toward a JavaScript module ends in receive, which records
    // it.
    reactContext.setJavaScriptSide(this::receive);
    // The activity is created, started and made visible, which gives mount a context and attach a
    // content view. It is resumed only by a resume line.
    activity = Robolectric.buildActivity(Activity.class).create().start().visible();
    // The packages register in this order. A module or view manager whose name is already taken
    // replaces the earlier one in the map.
    for (ReactPackage reactPackage : Arrays.asList(new BlePackage(), new WifiManagerPackage(), new BarcodesScannerPackage())) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        modules.put(module.getName(), module);
      }
      for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
        viewManagers.put(manager.getName(), manager);
        registeredEvents.addAll(manager.getExportedCustomDirectEventTypeConstants().keySet());
      }
    }
    // Lets whatever package creation posted run before the first line.
    settle();
    return this;
  }

  /** Runs one line of a call file. */
  public void run(String line) {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    // The split stops at four words, so a prop's JSON keeps its spaces: `prop 5 style {"a": 1}`
    // gives "prop", "5", "style" and `{"a": 1}`. A call uses only words[0] and reads its arguments
    // from the rest of the line.
    String[] words = line.split("\\s+", 4);
    switch (words[0]) {
      case "wait":
        passTime(Long.parseLong(words[1]));
        break;
      case "scene":
        ProcessCameraProvider.setScene(new File(baseDir, words[1]));
        break;
      case "resume":
        // A stopped activity must be restarted before the controller can resume it. The first
        // resume follows create, start and visible, so it skips the restart.
        if (stopped) activity.restart();
        activity.resume();
        stopped = false;
        // The React context hears of the resume only after the activity has resumed, and it is
        // handed that activity.
        reactContext.onHostResume(activity.get());
        break;
      case "pause":
        // Going to the background both pauses and stops the activity; the React context is told
        // afterwards.
        activity.pause().stop();
        stopped = true;
        reactContext.onHostPause();
        break;
      case "destroy":
        // The React context hears of the destruction while the activity still exists.
        reactContext.onHostDestroy();
        activity.destroy();
        break;
      case "mount":
        ThemedReactContext themedContext = new ThemedReactContext(reactContext, activity.get());
        // A VIEW name that no manager registered makes get return null, and the line fails with an
        // exception.
        views.put(Integer.parseInt(words[1]), viewManagers.get(words[2]).createView(Integer.parseInt(words[1]), themedContext));
        break;
      case "prop":
        View view = views.get(Integer.parseInt(words[1]));
        ViewManager manager = viewManagers.get(view.getClass().getSimpleName());
        // The value is decoded as Object, so Gson gives maps, lists, strings, booleans and
        // doubles; a prop of 1 reaches updateProperty as 1.0.
        manager.updateProperty(view, words[2], toJava(JsonParser.parseString(words[3]), Object.class));
        break;
      case "attach":
        ((ViewGroup) activity.get().findViewById(android.R.id.content)).addView(views.get(Integer.parseInt(words[1])));
        break;
      case "detach":
        View attached = views.get(Integer.parseInt(words[1]));
        ((ViewGroup) attached.getParent()).removeView(attached);
        break;
      default:
        // Anything else is a call. The whole text after the target is handed on, so JSON values
        // that contain spaces stay intact: `M.f "a b" [1, 2]` passes ` "a b" [1, 2]`.
        invoke(words[0], line.substring(words[0].length()));
    }
    // Every line settles, so answers that the phone posts reach received before the next line
    // runs.
    settle();
  }

  /** Runs a call with these arguments, as the line of a call file would. */
  public void call(String target, Object... args) {
    StringBuilder line = new StringBuilder(target);
    // Each argument becomes its JSON text: call("M.f", "a", 3) runs the line `M.f "a" 3`, and
    // invoke decodes the values again by parameter type.
    for (Object arg : args) line.append(' ').append(GSON.toJson(arg));
    run(line.toString());
  }

  /** What reached JavaScript in lines that start with prefix, in order. */
  public List<String> valuesOf(String prefix) {
    List<String> values = new ArrayList<>();
    // Records can arrive from other threads, and a synchronized list must be locked by hand while
    // it is iterated.
    synchronized (received) {
      for (String line : received) {
        // The prefix is cut off, so valuesOf("M.f returned: ") yields only the returned values.
        if (line.startsWith(prefix)) values.add(line.substring(prefix.length()));
      }
    }
    return values;
  }

  /** Calls a @ReactMethod as JavaScript does; a synchronous one hands its return value back. */
  private void invoke(String target, String jsonArgs) {
    // names[1] is the method name. A target without a dot, or with an unknown module name, fails
    // with an exception.
    String[] names = target.split("\\.");
    NativeModule module = modules.get(names[0]);
    Method method = null;
    // getMethods lists only public methods, including inherited ones. If several @ReactMethod
    // methods share the name, the last one listed is used.
    for (Method candidate : module.getClass().getMethods()) {
      if (candidate.getName().equals(names[1]) && candidate.isAnnotationPresent(ReactMethod.class)) method = candidate;
    }
    if (method == null) throw new IllegalArgumentException(target + " is not a method that JavaScript can call");
    JsonReader reader = new JsonReader(new StringReader(jsonArgs));
    // In lenient mode the reader accepts several top-level JSON values in a row, which is how the
    // arguments are written on a line.
    reader.setLenient(true);
    List<JsonElement> args = new ArrayList<>();
    try {
      while (!jsonArgs.isBlank() && reader.peek() != JsonToken.END_DOCUMENT) args.add(JsonParser.parseReader(reader));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    int next = 0;
    int callbacks = 0;
    // A Callback parameter takes no JSON value, and every other parameter takes the next value in
    // order. Too few values make args.get throw.
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Callback.class) {
        // Callbacks are numbered from 1 in parameter order, so the second Callback of M.f prints
        // as "M.f callback 2: …".
        String name = target + " callback " + (++callbacks);
        values[i] = new CallbackImpl(invoked -> record(name + ": " + format(invoked)));
      } else {
        values[i] = toJava(args.get(next++), types[i]);
      }
    }
    try {
      Object result = method.invoke(module, values);
      // Only a blocking synchronous method hands a value back to JavaScript; other methods answer
      // through callbacks or events.
      if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
        record(target + " returned: " + format(result));
      }
    } catch (InvocationTargetException e) {
      // An exception thrown by the method itself is recorded as JavaScript would see it, and the
      // call file goes on.
      record(target + " threw: " + e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Lets time pass on the phone: the main looper runs what falls due, step by step. */
  public void passTime(long millis) {
    // A wait of zero or less runs nothing.
    for (long left = millis; left > 0; left -= STEP_MILLIS) {
      // idleFor moves the clock forward and runs the main-looper tasks that fall due. The settle
      // after each step lets other threads answer before the clock moves again.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MILLIS, left)));
      settle();
    }
  }

  /** Waits (without moving the clock) until a line that starts with prefix reaches JavaScript. */
  public String waitFor(String prefix) {
    // Every settle sleeps at least twice for 5 ms, so the 500 rounds allow roughly five seconds of
    // real time.
    if (!waitUntil(() -> !valuesOf(prefix).isEmpty())) {
      throw new AssertionError("nothing reached JavaScript as " + prefix + "; got " + received);
    }
    // The earliest matching line is returned.
    return valuesOf(prefix).get(0);
  }

  /** Waits (without moving the clock) until the phone's own threads make condition true. */
  public boolean waitUntil(BooleanSupplier condition) {
    for (int round = 0; round < 500; round++) {
      // A condition that is already true returns at once, without settling.
      if (condition.getAsBoolean()) return true;
      settle();
    }
    return false;
  }

  /**
   * Lets the phone's own threads answer, runs what is due on the main looper, notes screens. A frame
   * in analysis is let finish first, as if the analysis took no time.
   */
  private void settle() {
    // At least two rounds always run. While a frame is in analysis, rounds continue up to 1000.
    // Each round lets the phone step, runs the main looper and sleeps 5 ms so that other threads
    // can post.
    for (int round = 0; round < 2 || (ProcessCameraProvider.isAnalysing() && round < 1000); round++) {
      phone.step();
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // Runs what the other threads posted during the last sleep.
    shadowOf(Looper.getMainLooper()).idle();
    Intent screen;
    // getNextStartedActivity takes each started screen off the queue, so each is recorded once, by
    // its action. The screen itself is never shown.
    while ((screen = shadowOf(app).getNextStartedActivity()) != null) {
      record("screen: " + screen.getAction());
    }
  }

  /** The JavaScript side: hears each event sent to a JavaScript module. */
  private void receive(String module, String method, Object[] args) {
    // "emit" carries an event name and a payload. Any other method is taken as a view event that
    // carries the tag, the event name and the payload, printed as "event NAME of view TAG: …".
    if (method.equals("emit")) {
      record("event " + args[0] + ": " + format(args[1]));
    } else if (!registeredEvents.contains((String) args[1])) {
      record("unregistered event " + args[1]);
    } else {
      record("event " + args[1] + " of view " + args[0] + ": " + format(args[2]));
    }
  }

  /**
   * Each line goes both to received, for valuesOf and waitFor, and to standard output.
   */
  private void record(String line) {
    received.add(line);
    System.out.println(line);
  }

  /**
   * A WritableMap is turned into a HashMap so that Gson prints its entries. Strings print without
   * quotes, and values are joined by ", ": a callback invoked with null and "ok" prints "null,
   * ok".
   */
  private static String format(Object... values) {
    List<String> texts = new ArrayList<>();
    for (Object value : values) {
      if (value instanceof WritableMap) value = ((WritableMap) value).toHashMap();
      texts.add(value instanceof String ? (String) value : GSON.toJson(value));
    }
    return String.join(", ", texts);
  }

  private static Object toJava(JsonElement json, Class<?> type) {
    // JSON null becomes null for any type; for a primitive parameter, method.invoke then throws
    // IllegalArgumentException.
    if (json.isJsonNull()) return null;
    if (type == ReadableArray.class) {
      List<Object> items = new ArrayList<>();
      // Items are decoded untyped, as a prop's value is, before they are wrapped with
      // Arguments.fromList.
      for (JsonElement item : json.getAsJsonArray()) items.add(toJava(item, Object.class));
      return Arguments.fromList(items);
    }
    if (type == String.class) return json.getAsString();
    if (type == int.class) return json.getAsInt();
    if (type == boolean.class) return json.getAsBoolean();
    if (type == double.class) return json.getAsDouble();
    // Any other parameter type gets Gson's untyped value: a map, list, string, boolean or double.
    return GSON.fromJson(json, Object.class);
  }
}
