/*
 * Acts both as the transformer that rewrites class bytes and as the ProbeHook subclass whose
 * overrides the woven code reaches. add keeps definitions, callees and parsed targets in parallel
 * lists whose index is the definition id compiled into the bytecode, so these lists only grow.
 * install publishes this object as ProbeHook.hook, registers itself, and retransforms loaded
 * classes assignable to a loaded target class. transform first checks method names cheaply, then
 * matches targets through a cached supertype walk, and rewrites the matching methods with
 * HookAdapter. The woven calls carry the id, which onEnter, onExit and onError map back to the
 * definition and its callee.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.Callee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeHook;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.util.InterceptionDefinition;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weaves the probes' definitions into every class that is, extends or implements a definition's
 * class and declares its method, and hands the woven calls on to the probes' callees.
 */
public class Weaver extends ProbeHook implements ClassFileTransformer {
    private static final Type HOOK = Type.getType(ProbeHook.class);
    private static final Type OBJECT = Type.getType(Object.class);
    /**
     * The enter hook takes the id, the instance or class, and the passed arguments, and returns
     * the value for a replaced argument; exit also takes the boxed result or null, and error takes
     * the thrown value.
     */
    private static final Method ENTER = Method.getMethod("Object enter(int, Object, Object[])");
    private static final Method EXIT = Method.getMethod("void exit(Object, int, Object, Object[])");
    private static final Method ERROR = Method.getMethod("void error(Throwable, int, Object, Object[])");
    private static final StackWalker STACK = StackWalker.getInstance();
    // the agent's own classes are never woven
    private static final URL AGENT_LOCATION = Weaver.class.getProtectionDomain().getCodeSource().getLocation();

    private final Instrumentation instrumentation;
    /**
     * Index i of definitions, callees and targets describes the same definition, and i is the id
     * woven into classes.
     */
    private final List<InterceptionDefinition> definitions = new ArrayList<>();
    private final List<Callee> callees = new ArrayList<>();
    // by definition id: the class's internal name and the package it excludes, or null
    private final List<String[]> targets = new ArrayList<>();
    // the method names and descriptors that definitions name, and the names of those without one
    private final Set<String> methods = new HashSet<>();
    // class loader and class name -> the class's supertypes, itself included
    private final Map<String, Set<String>> supertypes = new ConcurrentHashMap<>();
    // classes loaded while this thread transforms are left as they are
    private final ThreadLocal<Boolean> transforming = ThreadLocal.withInitial(() -> false);

    public Weaver(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Adds definitions whose woven calls go to the callee. Definitions without a class are skipped.
     */
    public void add(InterceptionDefinition[] definitions, Callee callee) {
        for (InterceptionDefinition definition : definitions) {
            if (definition.getClassName() != null) {
                this.definitions.add(definition);
                callees.add(callee);
                // A "|-" marks an excluded package: "com.a.Base|-com.a.impl" gives target
                // "com/a/Base" and exclusion "com/a/impl".
                String target = definition.getClassName().replace('.', '/');
                int exclusion = target.indexOf("|-");
                targets.add(exclusion < 0 ? new String[]{target, null}
                        : new String[]{target.substring(0, exclusion), target.substring(exclusion + 2)});
                methods.add(definition.getMethodName() + (definition.getDescriptor() == null ? "" : definition.getDescriptor()));
            }
        }
    }

    /**
     * Installs the hook and the transformer, then weaves the loaded classes that are or extend a
     * loaded definition class.
     */
    public void install() {
        // The hook is set before the transformer is added, so code woven from this point on finds
        // a receiver.
        ProbeHook.hook = this;
        // Registered as retransform-capable, which the retransformClasses calls below need.
        instrumentation.addTransformer(this, true);
        Class<?>[] loaded = instrumentation.getAllLoadedClasses();
        List<Class<?>> targetClasses = new ArrayList<>();
        Set<String> targetNames = new HashSet<>();
        for (String[] target : targets) {
            // Turned back into dotted names so they compare with Class.getName.
            targetNames.add(target[0].replace('/', '.'));
        }
        // Only loaded targets are looked for: a class can't be loaded before its superclass or
        // interfaces, so an unloaded target has no loaded subtypes.
        for (Class<?> c : loaded) {
            if (targetNames.contains(c.getName())) {
                targetClasses.add(c);
            }
        }
        for (Class<?> c : loaded) {
            for (Class<?> target : targetClasses) {
                // isAssignableFrom covers the target itself, its subclasses and its implementors;
                // package exclusions are applied later, in transform.
                if (target.isAssignableFrom(c) && instrumentation.isModifiableClass(c)) {
                    try {
                        instrumentation.retransformClasses(c);
                    } catch (Throwable t) {
                        // A failure is reported for that class, and the remaining classes are
                        // still retransformed.
                        ProbeHandler.handleThrowable(t);
                    }
                    // Stops at the first matching target so a class is retransformed once even if
                    // it matches several.
                    break;
                }
            }
        }
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Classes from the agent's own code source, and any class loaded while this thread is
        // already transforming, come back unchanged.
        if (className == null || transforming.get() || protectionDomain != null && protectionDomain.getCodeSource() != null
                && AGENT_LOCATION.equals(protectionDomain.getCodeSource().getLocation())) {
            return null;
        }
        // Set before any parsing, which may load classes, and cleared in the finally block on
        // every path.
        transforming.set(true);
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            // The cheap header-only pass comes first, so supertypes are looked up only for classes
            // that declare a named method.
            if (!declaresHookedMethod(reader)) {
                return null;
            }
            Map<String, List<Integer>> matches = matchingDefinitions(loader, className, reader);
            if (matches.isEmpty()) {
                return null;
            }
            // Passing the reader lets unchanged methods be copied as they are; COMPUTE_MAXS
            // recomputes stack and local sizes, while the handler's frame is written by
            // HookAdapter.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // A one-element array serves as a flag the anonymous visitor can set.
            boolean[] woven = new boolean[1];
            // EXPAND_FRAMES is required by AdviceAdapter's local variable handling.
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                    // Ids matched by name and descriptor and those matched by name alone are
                    // merged and sorted by id: [3] and [1] give [1, 3].
                    List<Integer> ids = new ArrayList<>(matches.getOrDefault(name + descriptor, List.of()));
                    ids.addAll(matches.getOrDefault(name, List.of()));
                    Collections.sort(ids);
                    // Abstract and native methods have no body to weave.
                    if (ids.isEmpty() || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                        return mv;
                    }
                    woven[0] = true;
                    return new HookAdapter(mv, access, name, descriptor, className, ids);
                }
            }, ClassReader.EXPAND_FRAMES);
            // If no method was rewritten, null keeps the original bytes.
            if (!woven[0]) {
                return null;
            }
            if (module != null && module.isNamed() && !module.canRead(ProbeHook.class.getModule())) {
                // Adds a read edge from a named module to the hook's module so the woven calls
                // into ProbeHook can link.
                instrumentation.redefineModule(module, Set.of(ProbeHook.class.getModule()), Map.of(), Map.of(), Set.of(), Map.of());
            }
            return writer.toByteArray();
        } catch (Throwable t) {
            // Any failure is reported, and the class loads unwoven.
            ProbeHandler.handleThrowable(t);
            return null;
        } finally {
            transforming.set(false);
        }
    }

    /**
     * Whether the class declares a method that a definition names; only then are its supertypes
     * looked up.
     */
    private boolean declaresHookedMethod(ClassReader reader) {
        boolean[] declares = new boolean[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // The flag only accumulates, and returning null skips every method body.
                declares[0] |= methods.contains(name + descriptor) || methods.contains(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return declares[0];
    }

    /**
     * The ids of the definitions that apply to the class, by method name and descriptor (or by
     * name alone for a definition without a descriptor).
     */
    private Map<String, List<Integer>> matchingDefinitions(ClassLoader loader, String className, ClassReader reader) {
        Map<String, List<Integer>> matches = new java.util.HashMap<>();
        Set<String> types = null;
        // A class in the default package gets "".
        String packageName = className.lastIndexOf('/') < 0 ? "" : className.substring(0, className.lastIndexOf('/'));
        for (int id = 0; id < definitions.size(); id++) {
            InterceptionDefinition definition = definitions.get(id);
            String[] target = targets.get(id);
            // The exclusion covers the package and its subpackages: "com/a/impl" skips
            // "com/a/impl" and "com/a/impl/x" but not "com/a/implx".
            if (target[1] != null && (packageName.equals(target[1]) || packageName.startsWith(target[1] + "/"))) {
                continue;
            }
            // An exact class match needs no supertype lookup, and the supertypes are computed at
            // most once per call.
            if (!target[0].equals(className)) {
                if (types == null) {
                    types = supertypes(loader, className, reader);
                }
                if (!types.contains(target[0])) {
                    continue;
                }
            }
            // The same key form as in the methods set, so it matches the name-plus-descriptor or
            // name-only lookup in the visitor.
            String key = definition.getMethodName() + (definition.getDescriptor() == null ? "" : definition.getDescriptor());
            matches.computeIfAbsent(key, k -> new ArrayList<>()).add(id);
        }
        return matches;
    }

    /**
     * The class's supertypes, read from the given reader or else from its class file.
     */
    private Set<String> supertypes(ClassLoader loader, String className, ClassReader reader) {
        String key = System.identityHashCode(loader) + ":" + className;
        Set<String> types = supertypes.get(key);
        if (types == null) {
            types = new HashSet<>();
            types.add(className);
            // The class being transformed comes with a reader; each supertype is read as a
            // class-file resource from its loader, or from the system loader when the loader is
            // null.
            try (InputStream in = reader != null ? null : loader == null ? ClassLoader.getSystemResourceAsStream(className + ".class")
                    : loader.getResourceAsStream(className + ".class")) {
                if (in != null) {
                    reader = new ClassReader(in);
                }
                if (reader != null) {
                    if (reader.getSuperName() != null) {
                        types.addAll(supertypes(loader, reader.getSuperName(), null));
                    }
                    for (String type : reader.getInterfaces()) {
                        types.addAll(supertypes(loader, type, null));
                    }
                }
            } catch (Throwable t) {
                // an unreadable supertype adds nothing
            }
            supertypes.put(key, types);
        }
        return types;
    }

    private boolean calledFromCallingMethod(InterceptionDefinition definition) {
        MethodSignature[] callingMethods = definition.getCallingMethods();
        // A definition without calling methods applies whatever the caller.
        if (callingMethods == null) {
            return true;
        }
        // frames: this method, the hook method, ProbeHook, the woven method, its caller
        StackWalker.StackFrame caller = STACK.walk(frames -> frames.skip(4).findFirst().orElse(null));
        for (MethodSignature callingMethod : callingMethods) {
            // A caller matches on method name and descriptor only, not on its class; if the stack
            // is too short, caller is null and nothing matches.
            if (caller != null && callingMethod.getName().equals(caller.getMethodName())
                    && callingMethod.getDescriptor().equals(caller.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Object onEnter(int definitionId, Object self, Object[] args) {
        InterceptionDefinition definition = definitions.get(definitionId);
        int replaced = replacedPosition(definition);
        // The original argument is kept and returned when the callee isn't called or throws, so
        // the woven store writes back the value it read.
        Object argument = replaced < 0 ? null : args[replaced];
        try {
            if (calledFromCallingMethod(definition)) {
                Object result = callees.get(definitionId).enter(definition, self, args);
                // Without a replaced argument the callee's result is dropped, and the woven code
                // pops the null.
                return replaced < 0 ? null : result;
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return argument;
    }

    /**
     * The position of the replaced argument among the passed ones, -1 where none is replaced.
     */
    private static int replacedPosition(InterceptionDefinition definition) {
        int[] indexes = definition.getArgumentIndexes();
        // Only runs when an argument is replaced: indexes [0, 2] with replaced argument 2 give
        // position 1.
        for (int i = 0; definition.getReplacedArgument() >= 0 && i < indexes.length; i++) {
            if (indexes[i] == definition.getReplacedArgument()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onExit(int definitionId, Object self, Object[] args, Object result) {
        try {
            InterceptionDefinition definition = definitions.get(definitionId);
            if (calledFromCallingMethod(definition)) {
                // The args array here is empty, since exit hooks pass no arguments.
                callees.get(definitionId).exit(definition, self, args, result);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    @Override
    protected void onError(int definitionId, Object self, Object[] args, Throwable thrown) {
        try {
            InterceptionDefinition definition = definitions.get(definitionId);
            if (calledFromCallingMethod(definition)) {
                // Called for a throw from the method body, which is rethrown after every error
                // hook has run.
                callees.get(definitionId).error(definition, self, args, thrown);
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Calls the hook on enter (the definition listed later first), on each return and, through a
     * handler around the body, on a throw, which is rethrown unchanged.
     */
    private class HookAdapter extends AdviceAdapter {
        private final String owner;
        private final List<Integer> ids;
        /**
         * The labels start after the enter hooks and end after the body, so the throw handler
         * covers the body but not the enter calls.
         */
        private final Label start = new Label();
        private final Label end = new Label();

        HookAdapter(MethodVisitor mv, int access, String name, String descriptor, String owner, List<Integer> ids) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.owner = owner;
            this.ids = ids;
        }

        /**
         * Pushes the hook's id, this and the arguments that the definition passes; the exit and
         * throw hooks read no argument and get none, as the body may have reused an argument's slot.
         */
        private void pushHookArguments(int id, boolean withArguments) {
            // The push order matches the hook signatures: id, then the instance or class, then the
            // Object[].
            push(id);
            if ((methodAccess & ACC_STATIC) != 0) {
                // a static method's hook gets its class in place of the instance
                push(Type.getObjectType(owner));
            } else {
                loadThis();
            }
            int[] indexes = withArguments ? definitions.get(id).getArgumentIndexes() : new int[0];
            if (indexes == null) {
                // Null indexes mean every argument: a method taking (int, String) gives [0, 1].
                indexes = java.util.stream.IntStream.range(0, getArgumentTypes().length).toArray();
            }
            push(indexes.length);
            newArray(OBJECT);
            for (int i = 0; i < indexes.length; i++) {
                dup();
                push(i);
                loadArg(indexes[i]);
                // Primitive arguments are boxed, so an int reaches the hook as an Integer.
                box(getArgumentTypes()[indexes[i]]);
                arrayStore(OBJECT);
            }
        }

        @Override
        protected void onMethodEnter() {
            // ids are ascending, so enter runs them from the highest id down while exit and error
            // run from the lowest up, nesting the hooks: ids [1, 3] enter 3 then 1 and leave 1
            // then 3.
            List<Integer> reversed = new ArrayList<>(ids);
            Collections.reverse(reversed);
            for (int id : reversed) {
                pushHookArguments(id, true);
                invokeStatic(HOOK, ENTER);
                int replaced = definitions.get(id).getReplacedArgument();
                if (replaced >= 0) {
                    // The returned Object is unboxed or cast to the argument's type and stored
                    // back into that argument's slot before the body runs.
                    unbox(getArgumentTypes()[replaced]);
                    storeArg(replaced);
                } else {
                    // Without a replaced argument the hook's return value is discarded.
                    pop();
                }
            }
            visitLabel(start);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // A throw from the body is handled by the catch block built in visitMaxs, not here.
            if (opcode == ATHROW) {
                return;
            }
            Type returnType = getReturnType();
            for (int id : ids) {
                if (returnType.getSort() == Type.VOID) {
                    visitInsn(ACONST_NULL);
                } else {
                    // A long or double takes two stack slots, so it needs dup2; boxing then works
                    // on the copy while the original stays for the return instruction.
                    if (returnType.getSize() == 2) {
                        dup2();
                    } else {
                        dup();
                    }
                    box(returnType);
                }
                pushHookArguments(id, false);
                invokeStatic(HOOK, EXIT);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // The handler is emitted after all of the body's code, just before the maxes are
            // written.
            Label handler = new Label();
            visitLabel(end);
            visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
            visitLabel(handler);
            // The frame lists only this, or nothing for a static method, which is why the error
            // hooks receive no arguments.
            Object[] locals = (methodAccess & ACC_STATIC) == 0 ? new Object[]{owner} : new Object[0];
            mv.visitFrame(F_NEW, locals.length, locals, 1, new Object[]{"java/lang/Throwable"});
            for (int id : ids) {
                // Each hook consumes one copy of the throwable, so the original stays on the stack
                // for the rethrow.
                dup();
                pushHookArguments(id, false);
                invokeStatic(HOOK, ERROR);
            }
            // Rethrows the same throwable unchanged.
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
