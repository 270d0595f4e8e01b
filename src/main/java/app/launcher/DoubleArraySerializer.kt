/*
 * Serializes a DoubleArray as a list of double elements with kotlinx.serialization, supplying the
 * Double-specific reads and writes that PrimitiveArraySerializer calls. Decoding appends each
 * element to a DoubleArrayBuilder, and encoding writes elements by index up to the given size.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

public object DoubleArraySerializer : PrimitiveArraySerializer<Double, DoubleArray, DoubleArrayBuilder>(
      Double.serializer()
   ), KSerializer<DoubleArray> {
   override fun empty(): DoubleArray {
      return DoubleArray(0)
   }

   override fun readElement(
      decoder: CompositeDecoder,
      index: Int,
      builder: DoubleArrayBuilder,
      checkIndex: Boolean
   ) {
      // checkIndex is ignored, and elements are appended in the order they are read. Here index
      // only chooses which element to decode.
      builder.append(decoder.decodeDoubleElement(this.descriptor, index))
   }

   override fun toBuilder(content: DoubleArray): DoubleArrayBuilder {
      return DoubleArrayBuilder(content)
   }

   override fun collectionSize(content: DoubleArray): Int {
      return content.size
   }

   override fun writeContent(encoder: CompositeEncoder, content: DoubleArray, size: Int) {
      // The caller supplies size, and indices 0 until size are written. For example, size 3 writes
      // content[0], content[1] and content[2].
      for (i in 0 until size) {
         encoder.encodeDoubleElement(this.descriptor, i, content[i])
      }
   }
}
