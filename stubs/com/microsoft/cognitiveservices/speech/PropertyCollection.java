// Stand-in for the Speech SDK and its cloud speech service (neither can be had here): see Recognizer.
package com.microsoft.cognitiveservices.speech;

import java.util.HashMap;
import java.util.Map;

public final class PropertyCollection {
    private final Map<String, String> values = new HashMap<>();

    public PropertyCollection() {
    }

    public PropertyCollection(PropertyCollection other) {
        values.putAll(other.values);
    }

    /** An unset property reads as "". */
    public String getProperty(PropertyId id) {
        return getProperty(id.name());
    }

    public String getProperty(String name) {
        String value = values.get(name);
        return value == null ? "" : value;
    }

    public void setProperty(PropertyId id, String value) {
        setProperty(id.name(), value);
    }

    public void setProperty(String name, String value) {
        values.put(name, value);
    }
}
