package com.zendeno.agent.probe.async.servlet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites a class file's javax.servlet references to jakarta.servlet. The class itself is renamed
 * with the suffix "_Jakarta", the name of the file that holds the translation.
 */
public class JakartaTranslator {
  private static final String JAVAX = "javax/servlet/";
  private static final String JAKARTA = "jakarta/servlet/";

  public static byte[] translate(byte[] classFile) {
    ClassReader reader = new ClassReader(classFile);
    ClassWriter writer = new ClassWriter(0);
    String className = reader.getClassName();
    reader.accept(new ClassRemapper(writer, new Remapper() {
      @Override
      public String map(String internalName) {
        if(internalName.equals(className)) {
          return className + ServletProbe.JAKARTA_SUFFIX;
        }
        return internalName.startsWith(JAVAX) ? JAKARTA + internalName.substring(JAVAX.length()) : internalName;
      }
    }), 0);
    return writer.toByteArray();
  }
}
