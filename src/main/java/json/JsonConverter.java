package json;

import com.google.gson.Gson;

/**
 * Turns models into the JSON strings sent to JavaScript, through Gson.
 */
public class JsonConverter {
    private final Gson gson;

    JsonConverter(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public String toJson(Object src, Class<?> type) {
        return gson.toJson(src, type);
    }
}
