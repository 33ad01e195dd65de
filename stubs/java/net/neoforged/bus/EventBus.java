// Stand-in for NeoForge EventBus: only the members this mod calls.
package net.neoforged.bus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Listeners run by priority, then in the order they were added. A listener added as a plain lambda
 * or method reference has no readable event type, so its type is learnt on first contact with each
 * event class: the lambda's own entry cast rejects an event of the wrong type before its body runs.
 */
public class EventBus implements IEventBus {
    private final Map<EventPriority, List<Listener>> listeners = new EnumMap<>(EventPriority.class);

    /** Host-internal: buses are made by the stand-in loader and by NeoForge.EVENT_BUS. */
    public EventBus() {
        for (EventPriority priority : EventPriority.values()) listeners.put(priority, new CopyOnWriteArrayList<>());
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            add(subscribe.priority(), subscribe.receiveCanceled(), eventType(method), invoker(method, isClass ? null : target),
                    target);
        }
    }

    /** Host-internal: the event type a @SubscribeEvent method listens to. */
    public static Class<? extends Event> eventType(Method method) {
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0]))
            throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
        return parameters[0].asSubclass(Event.class);
    }

    /** Host-internal: a consumer calling a static (target null) or instance @SubscribeEvent method. */
    public static <T extends Event> Consumer<T> invoker(Method method, Object target) {
        try {
            method.setAccessible(true);
            MethodHandle handle = MethodHandles.lookup().unreflect(method);
            MethodHandle bound = target == null ? handle : handle.bindTo(target);
            return event -> {
                try {
                    bound.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            };
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot call listener " + method, e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        add(priority, false, declaredType(consumer), consumer, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, consumer, consumer);
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<? extends Event> consumer,
            Object owner) {
        listeners.get(priority).add(new Listener(receiveCanceled, type, (Consumer<Event>) consumer, owner,
                new ConcurrentHashMap<>()));
    }

    // The type argument of a named class implementing Consumer<X>; null for lambdas and method references.
    private static Class<?> declaredType(Consumer<?> consumer) {
        if (consumer.getClass().isHidden() || consumer.getClass().isSynthetic()) return null;
        for (Class<?> c = consumer.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> argument) return argument;
            }
        }
        return null;
    }

    @Override
    public void unregister(Object object) {
        for (List<Listener> list : listeners.values()) list.removeIf(listener -> listener.owner == object);
    }

    @Override
    public <T extends Event> T post(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : listeners.get(priority)) {
                if (!listener.receiveCanceled && event instanceof ICancellableEvent c && c.isCanceled()) continue;
                if (listener.type != null) {
                    if (listener.type.isInstance(event)) listener.consumer.accept(event);
                    continue;
                }
                // NeoForge resolves a lambda's event type when the lambda is added. This stub
                // learns the type on the first post of each event class and runs the listener to
                // test it.
                Boolean accepts = listener.accepts.get(event.getClass());
                if (accepts == Boolean.TRUE) listener.consumer.accept(event);
                else if (accepts == null) listener.accepts.put(event.getClass(), probe(listener, event));
            }
        }
        return event;
    }

    // Delivers the event to an untyped listener; false when the lambda's entry cast refused it.
    private static boolean probe(Listener listener, Event event) {
        try {
            listener.consumer.accept(event);
            return true;
        } catch (ClassCastException e) {
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().contains("$$Lambda")) continue;
                if (frame.getClassName().equals(EventBus.class.getName()) && frame.getMethodName().equals("probe"))
                    return false;
                throw e;
            }
            return false;
        }
    }

    private record Listener(boolean receiveCanceled, Class<?> type, Consumer<Event> consumer, Object owner,
            Map<Class<?>, Boolean> accepts) {
    }
}
