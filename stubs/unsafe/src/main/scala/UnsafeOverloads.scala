package com.lorsatia.stubs

import java.nio.file.{Files, Paths}

import org.objectweb.asm.{ClassReader, ClassVisitor, ClassWriter, Opcodes, Type}

/**
 * Stands in for four methods of Java 8's sun.misc.Unsafe that Java 9 removed and CarbonData 1.6's
 * ByteUtil still calls: getShort, getInt, getLong and putInt with an int offset. Reads this JDK's
 * sun/misc/Unsafe.class, adds each of them as a call to the same method with a long offset, and
 * writes the class under the folder given, for --patch-module jdk.unsupported=<folder>.
 */
object UnsafeOverloads {
  private val owner = "sun/misc/Unsafe"
  // name, the removed descriptor, the descriptor that Java 17 has
  private val overloads = Seq(
    ("getShort", "(Ljava/lang/Object;I)S", "(Ljava/lang/Object;J)S"),
    ("getInt", "(Ljava/lang/Object;I)I", "(Ljava/lang/Object;J)I"),
    ("getLong", "(Ljava/lang/Object;I)J", "(Ljava/lang/Object;J)J"),
    ("putInt", "(Ljava/lang/Object;II)V", "(Ljava/lang/Object;JI)V"))

  def main(args: Array[String]): Unit = {
    val in = ClassLoader.getSystemResourceAsStream(owner + ".class")
    val reader = new ClassReader(in)
    val writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      override def visitEnd(): Unit = {
        overloads.foreach { case (name, removed, present) =>
          val mv = cv.visitMethod(Opcodes.ACC_PUBLIC, name, removed, null, null)
          mv.visitCode()
          mv.visitVarInsn(Opcodes.ALOAD, 0)
          mv.visitVarInsn(Opcodes.ALOAD, 1)
          mv.visitVarInsn(Opcodes.ILOAD, 2)
          mv.visitInsn(Opcodes.I2L)
          if (name.startsWith("put")) mv.visitVarInsn(Opcodes.ILOAD, 3)
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, present, false)
          mv.visitInsn(Type.getReturnType(removed).getOpcode(Opcodes.IRETURN))
          mv.visitMaxs(0, 0)
          mv.visitEnd()
        }
        super.visitEnd()
      }
    }, 0)
    val out = Paths.get(args(0), owner + ".class")
    Files.createDirectories(out.getParent)
    Files.write(out, writer.toByteArray)
  }
}
