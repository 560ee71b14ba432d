/*
 * Delivers named notifications to annotated methods by reflection. register and registerUpTo scan
 * a target's declared methods for NotificationHandler and file each method, with a weak link to
 * its target, in a HandlerGroup keyed by the annotation name. post looks up the group for a name
 * and queues one task on the main executor. That task prunes targets that have been collected and
 * then calls each remaining method whose parameters match the posted arguments. unregister removes
 * a target from every group, so a target that is never unregistered stays until it is collected.
 */
package im.xinda.youdu.lib.notification;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationDispatcher {

    /**
     * Maps a notification name to its group; groups are created on first registration and are
     * never removed, even once they are empty.
     */
    private ConcurrentHashMap<String, HandlerGroup> handlers = new ConcurrentHashMap<>();

    private NotificationDispatcher() {
    }

    /**
     * Pairs a handler method with a weak reference to its target, so registering does not keep the
     * target alive.
     */
    private static class WeakHandler {
        private final WeakReference<Object> target;
        private final Method method;

        public WeakHandler(Object target, Method method) {
            this.target = new WeakReference<>(target);
            this.method = method;
        }

        public Object getTarget() {
            return target.get();
        }

        public Method getMethod() {
            return method;
        }
    }

    /**
     * Holds every handler registered for one name; the list is guarded by its own monitor, because
     * registration and dispatch can run on different threads.
     */
    private static class HandlerGroup {

        private final List<WeakHandler> handlers = new ArrayList<>();

        public void add(Object target, Method method) {
            synchronized (handlers) {
                handlers.add(new WeakHandler(target, method));
            }
        }

        /**
         * Besides the given target, also drops entries whose target has been collected; targets
         * are matched by identity, not by equals.
         */
        public void removeTarget(Object target) {
            synchronized (handlers) {
                List<WeakHandler> removeList = new ArrayList<>();
                for (WeakHandler handler : handlers) {
                    Object candidate = handler.getTarget();
                    if (candidate == null || candidate == target) {
                        removeList.add(handler);
                    }
                }
                handlers.removeAll(removeList);
            }
        }

        /**
         * Copies the live handlers while holding the lock and invokes them after releasing it, so
         * a handler may register or unregister without deadlocking on this list.
         */
        public void invokeHandlers(final Object[] args) {
            List<WeakHandler> invokeList = new ArrayList<>();
            synchronized (handlers) {
                List<WeakHandler> removeList = new ArrayList<>();
                for (WeakHandler handler : handlers) {
                    Object candidate = handler.getTarget();
                    if (candidate == null) {
                        removeList.add(handler);
                    } else {
                        invokeList.add(handler);
                    }
                }
                handlers.removeAll(removeList);
            }
            for (WeakHandler handler : invokeList) {
                try {
                    if (!handler.getMethod().isAccessible()) {
                        handler.getMethod().setAccessible(true);
                    }
                    // The target is read again because it can be collected between the snapshot
                    // and this call.
                    Object target = handler.getTarget();
                    if (target == null) {
                        continue;
                    }
                    Class<?>[] parmType = handler.getMethod().getParameterTypes();
                    // A count mismatch skips only this handler; the other handlers still run.
                    if(parmType.length != args.length){
                        LogUtils.error("parameter count is " + args.length + ", but method specified count is :" + parmType.length + ", method name:" + handler.getMethod().getName());
                        continue;
                    }

                    boolean isParmMatch = true;
                    for (int index = 0; index < parmType.length; index++){
                        // For example, an Integer argument fits an int or Integer parameter, but
                        // not a long one.
                        if(!isArgumentCompatible(parmType[index], args[index])){
                            LogUtils.error("parameter " + index + " is " + (args[index] == null ? null : args[index].getClass()) + ", but method specified name is :" + parmType[index].getCanonicalName() + ", method name:" + handler.getMethod().getName());
                            isParmMatch = false;
                            break;
                        }
                    }

                    if(isParmMatch){
                        // Exceptions thrown by the handler arrive wrapped and are logged below; an
                        // unchecked exception from invoke itself is not caught here.
                        handler.getMethod().invoke(target, args);
                    }
                } catch (IllegalAccessException e) {
                    LogUtils.logThrowable(e);
                } catch (InvocationTargetException e) {
                    LogUtils.logThrowable(e);
                }
            }
        }
    }

    /**
     * Wrapper-primitive tables used to accept boxed arguments for primitive parameters; each is
     * filled once by the static block below.
     */
    private static final Map<Class<?>, Class<?>> primitiveToWrapper = new HashMap<>(8);
    private static final Map<Class<?>, Class<?>> wrapperToPrimitive = new HashMap<>(8);

    static {
        wrapperToPrimitive.put(Boolean.class, Boolean.TYPE);
        wrapperToPrimitive.put(Byte.class, Byte.TYPE);
        wrapperToPrimitive.put(Character.class, Character.TYPE);
        wrapperToPrimitive.put(Double.class, Double.TYPE);
        wrapperToPrimitive.put(Float.class, Float.TYPE);
        wrapperToPrimitive.put(Integer.class, Integer.TYPE);
        wrapperToPrimitive.put(Long.class, Long.TYPE);
        wrapperToPrimitive.put(Short.class, Short.TYPE);

        for (Map.Entry<Class<?>, Class<?>> entry : wrapperToPrimitive.entrySet()) {
            primitiveToWrapper.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Accepts plain assignability, a boxed candidate for its primitive type, or a primitive
     * candidate whose wrapper is assignable to type.
     */
    private static boolean isTypeAssignable(Class<?> type, Class<?> candidateType) {
        if (type.isAssignableFrom(candidateType)) {
            return true;
        }
        if (type.isPrimitive()) {
            Class<?> resolvedPrimitive = wrapperToPrimitive.get(candidateType);
            if (resolvedPrimitive != null && type.equals(resolvedPrimitive)) {
                return true;
            }
        } else {
            Class<?> resolvedWrapper = primitiveToWrapper.get(candidateType);
            if (resolvedWrapper != null && type.isAssignableFrom(resolvedWrapper)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument fits any reference parameter but no primitive one, since null cannot be
     * unboxed.
     */
    private static boolean isArgumentCompatible(Class<?> type, Object arg) {
        if (arg != null) {
            return isTypeAssignable(type, arg.getClass());
        }
        if (!type.isPrimitive()) {
            return true;
        }
        return false;
    }

    /**
     * Created eagerly when the class loads; all static entry points share this one dispatcher.
     */
    private static final NotificationDispatcher instance = new NotificationDispatcher();

    private static NotificationDispatcher getInstance() {
        return instance;
    }

    /**
     * Registers only the methods declared by the target's runtime class; inherited handlers are
     * skipped.
     */
    public static void register(Object target) {
        getInstance().scanHierarchy(target, null);
    }

    /**
     * Also scans superclasses up to and including upToClass; if upToClass is not an ancestor, the
     * walk stops after Object. For example, with C extends B extends A, registerUpTo(c, B.class)
     * scans C and B.
     */
    public static void registerUpTo(Object target, Class<?> upToClass) {
        getInstance().scanHierarchy(target, upToClass);
    }

    public static void unregister(Object target) {
        getInstance().removeListener(target);
    }

    /**
     * args must be non-null; posting with no arguments gives handlers an empty array. The array is handed
     * to handlers as is, so later changes by the caller show up at invoke time.
     */
    public static void post(final String name, final Object... args) {
        getInstance().dispatchAsync(name, args);
    }

    public void scanHierarchy(Object target, Class<?> upToClass) {
        Class cls = target.getClass();
        registerMethods(target, cls.getDeclaredMethods());
        if (upToClass == null) {
            return;
        }
        while (cls != upToClass) {
            cls = cls.getSuperclass();
            if (cls == null) {
                break;
            }
            registerMethods(target, cls.getDeclaredMethods());
        }
    }

    /**
     * Methods whose annotation name is empty are skipped. Registering the same target twice adds
     * its handlers twice, so each post then calls them twice.
     */
    private void registerMethods(Object target, Method[] methods) {
        for (Method method : methods) {
            if (method.isAnnotationPresent(NotificationHandler.class)) {
                NotificationHandler anno = method.getAnnotation(NotificationHandler.class);
                if (anno == null) {
                    continue;
                }
                if (anno.name().length() > 0) {
                    HandlerGroup handlers = this.handlers.get(anno.name());
                    if (handlers == null) {
                        handlers = new HandlerGroup();
                        // putIfAbsent settles a race between two first registrations; the loser
                        // adopts the group that won.
                        HandlerGroup existing = this.handlers.putIfAbsent(anno.name(), handlers);
                        if (existing != null) {
                            handlers = existing;
                        }
                    }
                    handlers.add(target, method);
                }
            }
        }
    }

    public void removeListener(Object target) {
        for (HandlerGroup group : handlers.values()) {
            group.removeTarget(target);
        }
    }


    /**
     * The group is looked up now, but its handlers are read only when the task runs, so a target
     * registered after the post and before the run is also called. A name with no group drops the
     * post.
     */
    public void dispatchAsync(String name, final Object[] args) {
        final HandlerGroup group = handlers.get(name);
        if (group == null) {
            return;
        }
        TaskExecutors.getMainExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                group.invokeHandlers(args);
            }
        });
    }
}
