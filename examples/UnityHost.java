/*
 * Example: plays the part of the Unity host, which is not rebuilt. Unity reaches the plug-in by
 * name (AndroidJavaObject, AndroidJavaClass, AndroidJavaProxy); this does the same under
 * Robolectric. It starts the loopback stand-in servers of stubs/, builds an Activity, calls
 * AndroidWithUnity.getInstance().onCreate(activity) and onResume(), then plays the call file named
 * by -Dcalls, one call a line:
 *   method args          on the bridge
 *   pkg.Class.method args  a static call (pkg.Class.FIELD reads a static field)
 *   .method args         on the previous call's result
 *   wait MS              runs the main looper for MS milliseconds
 * Arguments are split at spaces ("..." keeps spaces) and converted to the parameter's type
 * (string, number, boolean, enum name, null, a map written k=v,k=v; "$" is the previous call's
 * result as text); an interface parameter gets a proxy that prints
 * each callback, a Kotlin suspend function a continuation that prints its result.
 * Run: mvn -q test -Dtest=UnityHost -Dcalls=examples/sample.calls -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvalor.unity.game.androidsupport.AndroidWithUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import standin.StandinServers;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Holds the result of the last call or field read; ".method" lines run on it and "$" words
     * become its text. A failed call leaves it as it was.
     */
    private Object previous;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("calls", "");
        // An unset -Dcalls, or one left as an unexpanded ${...} placeholder, plays the sample
        // file.
        if (file.isEmpty() || file.startsWith("${")) file = "examples/sample.calls";
        StandinServers.start();
        // setup() takes the Activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidWithUnity bridge = AndroidWithUnity.getInstance();
        bridge.onCreate(activity);
        bridge.onResume();
        // Runs what onCreate and onResume posted before the first call.
        idle(0);
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            List<String> words = split(line);
            String head = words.remove(0);
            // A null previous becomes "null", which value() turns back into a null argument.
            words.replaceAll(w -> w.equals("$") ? String.valueOf(previous) : w);
            if (head.equals("wait")) {
                // This is outside the try, so a bad MS ends the run with an exception.
                idle(Long.parseLong(words.get(0)));
                System.out.println(line);
                continue;
            }
            Object target;
            Class<?> type;
            String name;
            // With a null previous, a ".m" line searches Object for a static m, finds none and
            // prints cannot call.
            if (head.startsWith(".")) {
                target = previous;
                type = previous == null ? Object.class : previous.getClass();
                name = head.substring(1);
            } else if (head.contains(".")) {
                target = null;
                type = Class.forName(head.substring(0, head.lastIndexOf('.')));
                name = head.substring(head.lastIndexOf('.') + 1);
            } else {
                target = bridge;
                type = AndroidWithUnity.class;
                name = head;
            }
            try {
                // The field is tried first, so a public static field hides a zero-argument static
                // method of the same name.
                if (target == null && words.isEmpty() && hasField(type, name)) {
                    previous = type.getField(name).get(null);
                    System.out.println(line + " -> " + previous);
                    continue;
                }
                Method method = null;
                Object[] args = null;
                // The cheapest types come first and the first full conversion wins:
                // java.lang.Math.max 3.5 4 fails the int and long forms and prints 4.0 from
                // max(float,float).
                for (Method m : candidates(type, name, words.size(), target == null)) {
                    args = convert(m, words, line);
                    if (args != null) {
                        method = m;
                        break;
                    }
                }
                if (method == null) throw new NoSuchMethodException(name + " with " + words.size() + " argument(s)");
                // The declaring class of a public method may be inaccessible, as for an anonymous
                // class returned earlier; this lets invoke reach it.
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                previous = result;
                // Callbacks the call posted run now, so they print before the call's own line.
                idle(0);
                // A suspended call's result comes later through the continuation; previous then
                // holds this marker.
                boolean suspended = result == IntrinsicsKt.getCOROUTINE_SUSPENDED();
                System.out.println(method.getReturnType() == void.class || suspended ? line : line + " -> " + result);
            } catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println(line + " -> threw " + e.getCause());
            } catch (Exception e) {
                // An unknown class, no fitting overload or an access error prints here, and the
                // run goes on.
                System.out.println(line + " -> cannot call: " + e);
            }
        }
    }

    private static void idle(long ms) {
        // A positive MS advances the looper clock and runs the tasks falling due; zero runs only
        // tasks already due.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        else shadowOf(Looper.getMainLooper()).idle();
    }

    /** A static field stands where no method of that name does, as pkg.Class.FIELD. */
    private static boolean hasField(Class<?> type, String name) {
        for (java.lang.reflect.Field f : type.getFields()) {
            if (f.getName().equals(name) && Modifier.isStatic(f.getModifiers())) return true;
        }
        return false;
    }

    /** Methods of that name, taking the given number of words; simple parameter types first. */
    private static List<Method> candidates(Class<?> type, String name, int words, boolean statics) {
        List<Method> list = new ArrayList<>();
        for (Method m : type.getMethods()) {
            // Instance calls match only instance methods and static forms only static ones, so a
            // static method of the bridge cannot be called by a bare name.
            if (!m.getName().equals(name) || statics != Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] p = m.getParameterTypes();
            // A trailing Continuation marks a Kotlin suspend function and is supplied by convert,
            // so load(String, Continuation) matches one word.
            int count = p.length > 0 && p[p.length - 1] == Continuation.class ? p.length - 1 : p.length;
            if (count == words) list.add(m);
        }
        // The sort is stable, so equal rank sums keep the getMethods order.
        list.sort(Comparator.comparingInt(m -> Arrays.stream(m.getParameterTypes()).mapToInt(UnityHost::rank).sum()));
        return list;
    }

    private static int rank(Class<?> p) {
        // A word like 5 reaches an int parameter before a long, float, double or object one.
        if (p == boolean.class || p == int.class) return 0;
        if (p == long.class) return 1;
        if (p == float.class) return 2;
        if (p == double.class) return 3;
        return 4;
    }

    /** The words as the method's arguments, or null when one does not fit its parameter. */
    private static Object[] convert(Method m, List<String> words, String line) {
        Class<?>[] p = m.getParameterTypes();
        Object[] args = new Object[p.length];
        try {
            for (int i = 0; i < p.length; i++) {
                // The other parameters line up with the words because the Continuation was not
                // counted.
                if (p[i] == Continuation.class && i == p.length - 1) {
                    args[i] = continuation(line);
                } else {
                    args[i] = value(p[i], words.get(i), line);
                }
            }
            return args;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> p, String word, String line) {
        if (word.equals("null")) {
            if (p.isPrimitive()) throw new IllegalArgumentException("null for " + p);
            return null;
        }
        if (p == String.class || p == Object.class || p == CharSequence.class) return word;
        if (p == int.class || p == Integer.class) return Integer.parseInt(word);
        if (p == long.class || p == Long.class) return Long.parseLong(word);
        if (p == float.class || p == Float.class) return Float.parseFloat(word);
        if (p == double.class || p == Double.class) return Double.parseDouble(word);
        if (p == boolean.class || p == Boolean.class) {
            // Stricter than parseBoolean, so "yes" rejects a boolean overload.
            if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
            return Boolean.parseBoolean(word);
        }
        if (p == java.util.Map.class) {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            // Pairs split at their first =, so k=a=b maps k to a=b.
            for (String pair : word.split(",")) map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            return map;
        }
        // Constant names are case-sensitive.
        if (p.isEnum()) return Enum.valueOf((Class<? extends Enum>) p, word);
        if (p.isInterface()) return proxy(p, word);
        throw new IllegalArgumentException("cannot make a " + p.getName() + " of " + word);
    }

    /** An interface argument: every callback is printed; the word names the proxy in the output. */
    private static Object proxy(Class<?> type, String label) {
        // Object methods are answered, not printed, and the proxy equals only itself.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return label;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    System.out.println("  " + label + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    Class<?> r = method.getReturnType();
                    // A null result for a boolean method would make the proxy call throw, so it
                    // answers false.
                    if (r == boolean.class) return false;
                    if (r == int.class || r == long.class || r == float.class || r == double.class) return 0;
                    return null;
            }
        });
    }

    private static Continuation<Object> continuation(String line) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                // There is no dispatcher, so resumeWith prints on whichever thread resumes it.
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                System.out.println("  " + line + " => " + result);
            }
        };
    }

    /**
     * Example: put "a b" c gives [put, a b, c]; a quote inside a word stays a character, and an
     * unclosed quote takes the rest of the line.
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (word == null) {
                if (c == ' ') continue;
                word = new StringBuilder();
                if (c == '"') {
                    quoted = true;
                    continue;
                }
            }
            if (quoted ? c == '"' : c == ' ') {
                words.add(word.toString());
                word = null;
                quoted = false;
            } else {
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }
}
