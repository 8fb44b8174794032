/*
 * Holds one process-wide first-in, first-out queue of pick results. Other code pushes
 * PICK_COMPLETE or PICK_CANCEL events with JSON data, and PickActivity pops one when it starts
 * again. init must run before get, and each init replaces the previous queue.
 */
package meez.facebook.shim;

import java.util.ArrayDeque;

import org.json.JSONObject;

public class EventBus {

    // Singleton.
    protected static EventBus _singleton;

    /**
     * Plain holder of type and data; toString leaves the data out.
     */
    public static class Event {
        public enum Type {
            PICK_COMPLETE,
            PICK_CANCEL,
        }

        public Type eventType;
        public JSONObject eventData;

        public Event(Type type, JSONObject data) {
            eventType = type;
            eventData = data;
        }

        @Override
        public String toString() {
            return "Event(" + "type=" + eventType + ")";
        }
    }

    protected ArrayDeque<Event> queue;

    protected EventBus() {
        queue = new ArrayDeque<>();
    }

    public static EventBus get() {
        // The assert only checks when assertions are enabled; otherwise get returns null before
        // init.
        assert _singleton != null;
        return _singleton;
    }

    public static EventBus init() {
        _singleton = new EventBus();
        return _singleton;
    }

    public boolean hasPending()                            { return !queue.isEmpty(); }
    /**
     * pop takes the oldest event, since push appends at the tail; it throws NoSuchElementException
     * when empty, so check hasPending first.
     */
    public EventBus.Event pop()                            { return queue.pop(); }
    public void push(Event.Type type, JSONObject eventData)  { queue.add(new Event(type, eventData)); }
    public void reset()                                    { queue.clear(); }
}
