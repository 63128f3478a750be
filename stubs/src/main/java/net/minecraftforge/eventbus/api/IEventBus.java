// Stand-in for Forge's event bus: static @SubscribeEvent methods of registered classes and added
// listeners, dispatched by the type of their parameter.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Method> subscribers = new CopyOnWriteArrayList<>();
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    /** Registers the static @SubscribeEvent methods of a class. */
    public void register(Class<?> type) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 1) {
                m.setAccessible(true);
                subscribers.add(m);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Each listener receives every event, and any ClassCastException is swallowed, even one
        // from the listener's own body; Forge instead picks events by the listener's type.
        listeners.add(event -> {
            try {
                listener.accept((T) event);
            } catch (ClassCastException notItsType) {
                // the listener takes another event type
            }
        });
    }

    public void post(Event event) {
        for (Method m : subscribers) {
            if (m.getParameterTypes()[0].isInstance(event)) {
                try {
                    m.invoke(null, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                }
            }
        }
        listeners.forEach(l -> l.accept(event));
    }
}
