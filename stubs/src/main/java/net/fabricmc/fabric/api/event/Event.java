// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event.Event); not served by any registry.
// Only what the mod calls, plus create(), listeners() and site() so the host can make and fire events
// and name their listeners.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Keeps listeners in registration order. The invoker is built once by the factory given to
 * {@link #create}, from the live read-only listener list; it calls every listener in order each
 * time it is invoked, so listeners registered later are seen too. Registering from inside a
 * listener is allowed (the running call keeps iterating the list as it was when it started).
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final List<T> view = Collections.unmodifiableList(listeners);
    private final T invoker;
    private final Map<T, StackWalker.StackFrame> sites = new IdentityHashMap<>();

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = Objects.requireNonNull(invokerFactory.apply(view), "invoker");
    }

    /** invokerFactory gets the live listener list and returns a T that calls each in order. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        sites.put(listener, StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).orElse(null));
    }

    /** Fires the event: calls every registered listener in registration order. */
    public T invoker() {
        return invoker;
    }

    /** Where the listener was registered (the caller of register). */
    public StackWalker.StackFrame site(T listener) {
        return sites.get(listener);
    }

    /** The registered listeners, in registration order (read-only). */
    public List<T> listeners() {
        return view;
    }
}
