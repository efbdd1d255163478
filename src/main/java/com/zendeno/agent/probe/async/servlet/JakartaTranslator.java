package com.zendeno.agent.probe.async.servlet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites a class file's javax.servlet references to jakarta.servlet.
 */
public class JakartaTranslator {
  private static final String JAVAX = "javax/servlet/";
  private static final String JAKARTA = "jakarta/servlet/";

  public static byte[] translate(byte[] classFile) {
    ClassReader reader = new ClassReader(classFile);
    ClassWriter writer = new ClassWriter(0);
    reader.accept(new ClassRemapper(writer, new Remapper() {
      @Override
      public String map(String internalName) {
        return internalName.startsWith(JAVAX) ? JAKARTA + internalName.substring(JAVAX.length()) : internalName;
      }
    }), 0);
    return writer.toByteArray();
  }
}
