package json;

import com.google.gson.Gson;

/**
 * Builds the JSON converter that the Ble module serializes its models and errors with.
 */
public class GsonProvider {

    public JsonConverter create() {
        return new JsonConverter(new Gson());
    }
}
