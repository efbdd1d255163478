/*
 * Builds a class at runtime with ASM and returns a Probe that creates its instances. define writes
 * four fields, a constructor that stores the create arguments, the AsyncProbe getter, and one
 * override for each public method that passes its filters and the optional Listener.
 * generateMethod writes each override's body. ProbeLoader then defines the bytes under the type's
 * loader, and the constructor is wrapped in a lambda so that each create call is a single
 * reflective construction.
 */
package com.zendeno.agent.probe.proxy;

import com.zendeno.agent.codegen.GeneratorContext;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes classes that extend a class or implement an interface and implement AsyncProbe. An
 * instance carries a delegate, a payload, a listener and flags; every generated method hands the
 * call on to the delegate when the class delegates and there is one, and otherwise returns a
 * default result. The class is defined in a loader that sees both the type and the agent.
 */
public class ProbeFactory implements Opcodes {
    private static final String ASYNC_PROBE = Type.getInternalName(AsyncProbe.class);
    /**
     * Delegate, payload and listener as Object, then int flags, in the order of Probe.create; the
     * constructor reads them from locals 1 to 4.
     */
    private static final String CONSTRUCTOR_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V";

    public enum Finality {
        NONE, FINAL;

        /**
         * The same enum sets the class, field and method access: FINAL adds ACC_FINAL and NONE
         * adds nothing.
         */
        int access() {
            return this == FINAL ? ACC_FINAL : 0;
        }
    }

    /**
     * Chooses the methods to generate and hears of each generated one.
     */
    public interface Listener {
        boolean shouldGenerate(Method method);

        void onMethodGenerated(Method method, String recorderDescriptor, GeneratorContext context);
    }

    public static Probe define(Class<?> type, String name, boolean delegating, Finality classFinality, Finality fieldFinality, Finality methodFinality, boolean publicClass) throws ReflectiveOperationException {
        return define(type, name, delegating, classFinality, fieldFinality, methodFinality, publicClass, null);
    }

    /**
     * name is an internal name with slashes, such as a/b/Gen; field instructions use it as is, and
     * it becomes a.b.Gen when defined.
     */
    public static Probe define(Class<?> type, String name, boolean delegating, Finality classFinality, Finality fieldFinality, Finality methodFinality, boolean publicClass, Listener listener) throws ReflectiveOperationException {
        boolean isInterface = type.isInterface();
        // For an interface the superclass is Object and the type joins the interface list. For a
        // class the type is the superclass, and its no-argument constructor is the one the
        // generated constructor calls, so it must exist.
        String superName = isInterface ? "java/lang/Object" : Type.getInternalName(type);
        String[] interfaces = isInterface ? new String[]{Type.getInternalName(type), ASYNC_PROBE} : new String[]{ASYNC_PROBE};
        // ASM computes stack-map frames and stack sizes, which is why every visitMaxs here passes
        // zeros.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, (publicClass ? ACC_PUBLIC : 0) | ACC_SUPER | classFinality.access(), name, null, superName, interfaces);
        // The fields are always private. With FINAL they are legal because the constructor is the
        // only code that writes them.
        int fieldAccess = ACC_PRIVATE | fieldFinality.access();
        cw.visitField(fieldAccess, "delegate", "Ljava/lang/Object;", null, null).visitEnd();
        cw.visitField(fieldAccess, "payload", "Ljava/lang/Object;", null, null).visitEnd();
        cw.visitField(fieldAccess, "listener", "Ljava/lang/Object;", null, null).visitEnd();
        cw.visitField(fieldAccess, "flags", "I", null, null).visitEnd();

        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", CONSTRUCTOR_DESC, null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
        String[] fields = {"delegate", "payload", "listener"};
        // Locals 1 to 3 go to delegate, payload and listener in that order; flags is an int, so it
        // needs ILOAD and is stored after the loop.
        for (int i = 0; i < fields.length; i++) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, i + 1);
            mv.visitFieldInsn(PUTFIELD, name, fields[i], "Ljava/lang/Object;");
        }
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 4);
        mv.visitFieldInsn(PUTFIELD, name, "flags", "I");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        mv = cw.visitMethod(ACC_PUBLIC, "__ejt_getPayload", "()Ljava/lang/Object;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, name, "payload", "Ljava/lang/Object;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // Passed to the listener with each method written, carrying the generated name and the
        // source type.
        GeneratorContext context = new GeneratorContext(name, type);
        Set<String> generated = new HashSet<>();
        // getMethods lists public methods, inherited ones included, and can list the same name and
        // descriptor more than once, for example from two interfaces; the set keeps only the
        // first.
        for (Method method : type.getMethods()) {
            int modifiers = method.getModifiers();
            String descriptor = Type.getMethodDescriptor(method);
            // Static and final methods can't be overridden, and Object's methods stay with the
            // superclass. The signature is added before the listener is asked, so a method it
            // rejects is not offered again under a duplicate entry.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || method.getDeclaringClass() == Object.class
                    || !generated.add(method.getName() + descriptor)
                    || (listener != null && !listener.shouldGenerate(method))) {
                continue;
            }
            generateMethod(cw, name, type, method, descriptor, delegating, methodFinality);
            if (listener != null) {
                listener.onMethodGenerated(method, descriptor, context);
            }
        }
        cw.visitEnd();

        // The parent is the type's loader; for a bootstrap type that loader is null, which makes
        // the bootstrap loader the parent.
        Class<?> probeClass = new ProbeLoader(type.getClassLoader()).define(name.replace('/', '.'), cw.toByteArray());
        // Looked up once, so that create only invokes it. A constructor that throws surfaces as
        // InvocationTargetException, which is rethrown unchecked because create declares none.
        Constructor<?> constructor = probeClass.getConstructor(Object.class, Object.class, Object.class, int.class);
        return (delegate, payload, probeListener, flags) -> {
            try {
                return (AsyncProbe) constructor.newInstance(delegate, payload, probeListener, flags);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /**
     * Reuses the method's own descriptor, so the override matches its name, parameters and return
     * type exactly.
     */
    private static void generateMethod(ClassWriter cw, String name, Class<?> type, Method method, String descriptor, boolean delegating, Finality methodFinality) {
        Type returnType = Type.getReturnType(descriptor);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | methodFinality.access(), method.getName(), descriptor, null, null);
        mv.visitCode();
        if (delegating) {
            Label noDelegate = new Label();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, name, "delegate", "Ljava/lang/Object;");
            // A null delegate jumps to the default return, so a delegating instance created
            // without a delegate behaves like a non-delegating one.
            mv.visitJumpInsn(IFNULL, noDelegate);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, name, "delegate", "Ljava/lang/Object;");
            String owner = Type.getInternalName(type);
            // The field is declared Object, so this cast is needed for the invoke to verify.
            mv.visitTypeInsn(CHECKCAST, owner);
            // Slot 0 holds this, so arguments start at 1. Long and double take two slots: for
            // (JI)V the long is read from slot 1 and the int from slot 3.
            int local = 1;
            for (Type argument : Type.getArgumentTypes(descriptor)) {
                mv.visitVarInsn(argument.getOpcode(ILOAD), local);
                local += argument.getSize();
            }
            // The call goes to the delegate rather than super, so on this path the superclass's
            // own method body never runs.
            mv.visitMethodInsn(type.isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL, owner, method.getName(), descriptor, type.isInterface());
            // getOpcode picks the typed return: IRETURN for int, boolean, char, byte and short,
            // LRETURN for long, ARETURN for references, and RETURN for void.
            mv.visitInsn(returnType.getOpcode(IRETURN));
            mv.visitLabel(noDelegate);
        }
        // Pushes the default result: null for references, or a zero of matching width. The int 0
        // also serves as false for boolean and as zero for char, byte and short, while void pushes
        // nothing.
        switch (returnType.getSort()) {
            case Type.VOID:
                break;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(ACONST_NULL);
                break;
            case Type.LONG:
                mv.visitInsn(LCONST_0);
                break;
            case Type.FLOAT:
                mv.visitInsn(FCONST_0);
                break;
            case Type.DOUBLE:
                mv.visitInsn(DCONST_0);
                break;
            default:
                mv.visitInsn(ICONST_0);
        }
        mv.visitInsn(returnType.getOpcode(IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Sees the type's classes through its parent and the agent's classes through the agent's
     * loader.
     */
    private static class ProbeLoader extends ClassLoader {
        ProbeLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * Wraps the protected defineClass so that define can call it.
         */
        Class<?> define(String className, byte[] bytes) {
            return defineClass(className, bytes, 0, bytes.length);
        }

        @Override
        protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            // Agent classes not yet defined here come from the agent's loader. The generated class
            // then links to the same AsyncProbe the agent casts to in create, even when the type's
            // loader can't see the agent. Every other class goes through normal parent delegation.
            if (className.startsWith("com.zendeno.agent.") && findLoadedClass(className) == null) {
                return Class.forName(className, false, ProbeFactory.class.getClassLoader());
            }
            return super.loadClass(className, resolve);
        }
    }
}
