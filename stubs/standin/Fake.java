// Stands in for the IDE: makes an object of any IDE type (an interface or abstract class) whose
// members are routed by name to a plain object that holds the few the plug-in calls.
package standin;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatcher;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isFinal;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.not;

public class Fake {
    private static final Map<Class<?>, Class<?>> nodeClasses = new HashMap<Class<?>, Class<?>>();

    /** An object of type whose abstract members, and those that target's class declares, call target's. */
    public static <T> T of(Class<T> type, final Object target, Object... constructorArgs) {
        Method[] own = target.getClass().getDeclaredMethods();
        String[] names = new String[own.length];
        for (int i = 0; i < own.length; i++) names[i] = own[i].getName();
        // Besides every abstract member, a non-final member whose name target declares is routed
        // to target, so it runs target's method instead of the IDE class's own code.
        Class<?> c = make(type.isInterface() ? Object.class : type, type, isAbstract().or(namedOneOf(names).and(not(isFinal()))), new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return call(target, target.getClass(), method, args);
            }
        });
        for (Constructor<?> constructor : c.getConstructors()) {
            if (constructor.getParameterTypes().length == constructorArgs.length) {
                try {
                    return type.cast(constructor.newInstance(constructorArgs));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + type);
    }

    /** A PSI element of the given kind: a Node whose members missing from the kind's interface are its own. */
    static synchronized Node node(Class<?> kind) {
        Class<?> c = nodeClasses.get(kind);
        if (c == null) {
            c = make(Node.class, kind, isAbstract(), new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return call(proxy, Node.class, method, args);
                }
            });
            nodeClasses.put(kind, c);
        }
        try {
            Node node = (Node) c.newInstance();
            node.kind = kind;
            return node;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> make(Class<?> base, Class<?> type, ElementMatcher<? super MethodDescription> routed, InvocationHandler handler) {
        DynamicType.Builder<?> builder = new ByteBuddy().with(MethodGraph.Compiler.Default.forJVMHierarchy()).subclass(base, ConstructorStrategy.Default.IMITATE_SUPER_CLASS_OPENING);
        if (type.isInterface()) builder = builder.implement(type);
        return builder.method(routed).intercept(InvocationHandlerAdapter.of(handler))
                .make().load(Fake.class.getClassLoader()).getLoaded();
    }

    /** Calls target's public member that has the method's name and takes its arguments; a list it gives is made the array asked for. */
    static Object call(Object target, Class<?> where, Method method, Object[] args) throws Throwable {
        if (args == null) args = new Object[0];
        for (Method m : where.getMethods()) {
            if (m.getName().equals(method.getName()) && accepts(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    Object result = m.invoke(target, args);
                    if (result instanceof List && method.getReturnType().isArray()) {
                        result = ((List<?>) result).toArray((Object[]) Array.newInstance(method.getReturnType().getComponentType(), 0));
                    }
                    return result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        // A routed member that target lacks with matching arguments throws
        // UnsupportedOperationException, where the real IDE object would carry it out.
        throw new UnsupportedOperationException("the stand-in IDE lacks " + method);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }
}
