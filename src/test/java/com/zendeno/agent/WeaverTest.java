/*
 * Checks the weaver end to end: it registers three definitions with a recording callee, transforms
 * class bytes, defines the woven class in a fresh class loader and calls it. The assertions cover
 * package exclusion with "|-", hooks on an interface's implementations, passing and replacing an
 * argument, limiting a hook to calls from one calling method, and reporting a thrown exception.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.Callee;
import com.zendeno.agent.probe.context.ProbeHook;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.util.InterceptionDefinition;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class WeaverTest {

    public static class Text implements CharSequence {
        @Override
        public int length() {
            return 4;
        }

        @Override
        public char charAt(int index) {
            throw new IndexOutOfBoundsException(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return "text".substring(start, end);
        }
    }

    public static class Caller {
        public static CharSequence viaCaller(CharSequence text) {
            return text.subSequence(0, 2);
        }
    }

    private static byte[] bytes(String internalName) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void subtypesAreWovenExceptExcludedPackagesAndCallingMethodsChooseTheCalls() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Callee callee = new Callee() {
            @Override
            public Object enter(InterceptionDefinition definition, Object self, Object[] args) {
                // The class name is cut after its last $, so the woven Text is recorded as Text.
                calls.add("enter " + definition.getMethodName() + " " + self.getClass().getName().replaceAll(".*\\$", ""));
                // Returns one more than the first passed argument; only subSequence replaces an
                // argument with this value, so only that call shows the change.
                return args.length == 0 ? null : (Integer) args[0] + 1;
            }

            @Override
            public void exit(InterceptionDefinition definition, Object self, Object[] args, Object result) {
                calls.add("exit " + definition.getMethodName() + " " + result);
            }

            @Override
            public void error(InterceptionDefinition definition, Object self, Object[] args, Throwable t) {
                calls.add("error " + t.getMessage());
            }
        };
        Weaver weaver = new Weaver(null);
        weaver.add(new InterceptionDefinition[]{
                new InterceptionDefinition("java.lang.CharSequence|-java/lang", "length", "()I", 0L).handler("length"),
                new InterceptionDefinition("java/lang/CharSequence|-java", "charAt", "(I)C", 0L).handler("charAt").argumentIndexes(new int[]{0}),
                new InterceptionDefinition("com.zendeno.agent.WeaverTest$Text", "subSequence", "(II)Ljava/lang/CharSequence;", 0L)
                        .handler("subSequence").argumentIndexes(new int[]{0}).replacedArgument(0)
                        .callingMethods(new MethodSignature[]{new MethodSignature("viaCaller", "(Ljava/lang/CharSequence;)Ljava/lang/CharSequence;")})
        }, callee);
        ProbeHook.hook = weaver;

        // String is in java/lang, which both CharSequence definitions exclude, and it is not Text,
        // so the weaver returns null and leaves it unchanged.
        assertNull(weaver.transform(null, null, "java/lang/String", null, null, bytes("java/lang/String")));
        byte[] text = weaver.transform(null, getClass().getClassLoader(), "com/zendeno/agent/WeaverTest$Text", null, null, bytes("com/zendeno/agent/WeaverTest$Text"));
        byte[] caller = bytes("com/zendeno/agent/WeaverTest$Caller");
        Class<?>[] woven = new Class<?>[2];
        // defineClass is protected, so an anonymous subclass calls it from its instance
        // initializer; a null name takes the class name from the bytes.
        new ClassLoader(getClass().getClassLoader()) {
            {
                woven[0] = defineClass(null, text, 0, text.length);
                woven[1] = defineClass(null, caller, 0, caller.length);
            }
        };
        CharSequence instance = (CharSequence) woven[0].getDeclaredConstructor().newInstance();

        assertEquals(4, instance.length());
        // length passes no arguments, so enter gets an empty array and returns null, and exit sees
        // the real result 4.
        assertEquals(List.of("enter length Text", "exit length 4"), calls);
        calls.clear();
        assertEquals("te", instance.subSequence(0, 2));
        // Called straight from the test rather than from viaCaller, so no hook runs and the
        // arguments stay 0 and 2.
        assertTrue(calls.isEmpty());
        assertEquals("e", woven[1].getMethod("viaCaller", CharSequence.class).invoke(null, instance));
        // Through viaCaller, enter gets argument 0 and returns 1, which replaces start, so the
        // call becomes subSequence(1, 2) and gives e.
        assertEquals(List.of("enter subSequence Text", "exit subSequence e"), calls);
        calls.clear();
        IndexOutOfBoundsException thrown = assertThrows(IndexOutOfBoundsException.class, () -> instance.charAt(7));
        // charAt passes index 7 but replaces nothing, so Text still throws for 7, and the error
        // hook sees the same message that reaches the caller.
        assertEquals("Index out of range: 7", thrown.getMessage());
        assertEquals(List.of("enter charAt Text", "error Index out of range: 7"), calls);
    }
}
