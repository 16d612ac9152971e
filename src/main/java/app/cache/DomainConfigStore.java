/*
 * Keeps the set of event type names allowed by a JSON configuration and stores the last accepted
 * configuration text in an app-private file. update parses the text and, only when it names at
 * least one type, swaps in the new set and writes the text to disk. load reads that file back
 * through update. context must be assigned before load or save does anything, and parse or IO
 * errors are swallowed, which leaves the previous set in place.
 */
package app.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainConfigStore {
    public static volatile DomainConfigStore instance;
    public Context context;
    /**
     * Null until a configuration naming at least one type has been accepted. The set is replaced
     * as a whole and never changed in place, so readers see either the old set or the new one.
     */
    public volatile Set<String> allowedEventTypes = null;

    public static DomainConfigStore getInstance() {
        if (instance == null) {
            synchronized (DomainConfigStore.class) {
                if (instance == null) {
                    instance = new DomainConfigStore();
                }
            }
        }
        return instance;
    }

    /**
     * Accepts either a bare JSON array of names or an object. In an object, "enabled_event_types"
     * takes precedence over "eventList", and an object with neither yields an empty set. For
     * example, {"eventList":["a","a","b"]} gives {a, b}. Malformed text throws JSONException.
     */
    public static Set<String> parseEventTypes(String config) throws JSONException {
        String text = config.trim();
        HashSet<String> eventTypes = new HashSet<>();
        boolean isArray = text.startsWith("[");
        int index = 0;
        if (isArray) {
            JSONArray names = new JSONArray(text);
            while (index < names.length()) {
                eventTypes.add(names.getString(index));
                index++;
            }
        } else {
            JSONObject object = new JSONObject(text);
            JSONArray typesArray = object.has("enabled_event_types") ? object.getJSONArray("enabled_event_types") : object.has("eventList") ? object.getJSONArray("eventList") : null;
            if (typesArray != null) {
                while (index < typesArray.length()) {
                    eventTypes.add(typesArray.getString(index));
                    index++;
                }
            }
        }
        return eventTypes;
    }

    /**
     * Text that is blank, or that parses to no types, is ignored, so a bad update never clears the
     * current set. The raw text passed in is what gets saved, not a normalized form.
     */
    public synchronized void update(String config) {
        if (config.trim().isEmpty()) {
            return;
        }
        try {
            Set<String> eventTypes = parseEventTypes(config);
            if (!eventTypes.isEmpty()) {
                this.allowedEventTypes = eventTypes;
                save(config);
            }
        } catch (Exception ignored) {
        }
    }

    public void load() {
        if (this.context == null) {
            return;
        }
        // Uses the same file name that save writes to. A missing file leaves the set unchanged.
        File file = new File(this.context.getFilesDir(), "analytics_event_types_config.json");
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            try {
                // Lines are joined without separators, which keeps valid JSON valid because line
                // breaks can only fall between tokens.
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        String config = sb.toString().trim();
                        if (!config.isEmpty()) {
                            // Going through update means the loaded text is parsed with the same
                            // rules and then written back to the same file.
                            update(config);
                        }
                        bufferedReader.close();
                        return;
                    }
                }
            } catch (Throwable th) {
                try {
                    bufferedReader.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
                throw th;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Overwrites the file with the exact text. Write failures are discarded, so the in-memory set
     * can be newer than the file.
     */
    public final void save(String config) {
        if (this.context == null) {
            return;
        }
        try {
            File file = new File(this.context.getFilesDir(), "analytics_event_types_config.json");
            FileWriter fileWriter = new FileWriter(file);
            try {
                fileWriter.write(config);
                fileWriter.close();
            } catch (Throwable th) {
                try {
                    fileWriter.close();
                } catch (Throwable suppressed) {
                    th.addSuppressed(suppressed);
                }
                throw th;
            }
        } catch (Exception ignored) {
        }
    }
}
