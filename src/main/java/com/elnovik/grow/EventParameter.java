/*
 * Immutable name/value pair for analytics events. The from overloads turn booleans, ints and longs
 * into their String form, and toString renders name=value for logging.
 */
package com.elnovik.grow;

/**
 * A name/value pair of an analytics event; the value is kept as a String.
 */
public class EventParameter {

    public final String name;
    public final String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, String value) {
        return new EventParameter(name, value);
    }

    public static EventParameter from(String name, boolean value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, int value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, long value) {
        return new EventParameter(name, String.valueOf(value));
    }

    /**
     * Picks one of two String labels by the condition; for example, from("mode", true, "on",
     * "off") gives mode=on.
     */
    public static EventParameter from(String name, boolean condition, String valueIfTrue, String valueIfFalse) {
        return new EventParameter(name, condition ? valueIfTrue : valueIfFalse);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
