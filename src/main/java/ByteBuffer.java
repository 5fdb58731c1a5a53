/**
 * Writes and reads values in a caller-supplied byte array through one shared cursor, position,
 * which every byte written or read moves forward by one. Integers are stored least significant
 * byte first, in as many bytes as the caller asks for. Strings are stored as a two-byte length
 * followed by the bytes in the platform default charset. Reads must therefore use the same order
 * and widths as the writes.
 */
public final class ByteBuffer {
   public byte[] buffer;
   public int position;

   public ByteBuffer(byte[] buffer) {
      this.buffer = buffer;
      this.position = 0;
   }

   public final void writeByte(byte value) {
      this.buffer[this.position++] = value;
   }

   public final void writeInt(long value, int byteCount) {
      for(int i = 0; i < byteCount; ++i) {
         this.writeByte((byte)(value >>> 8 * i & 255L));
      }

   }

   public final void writeBytes(byte[] bytes, int count) {
      for(int i = 0; i < count; ++i) {
         this.writeByte(bytes[i]);
      }

   }

   public final void writeString(String text) {
      byte[] bytes;
      int length = (bytes = text.getBytes()).length;
      this.writeInt(length, 2);
      this.writeBytes(bytes, length);
   }

   public final byte readByte() {
      return this.buffer[this.position++];
   }

   public final long readLong(int byteCount) {
      long value = 0L;

      for(int i = 0; i < byteCount; ++i) {
         value |= (long)(this.readByte() & 255) << 8 * i;
      }

      return value;
   }

   private byte[] readBytes(int count) {
      byte[] bytes = new byte[count];

      for(int i = 0; i < count; ++i) {
         bytes[i] = this.readByte();
      }

      return bytes;
   }

   public final String readString() {
      return new String(this.readBytes((int)(this.readLong(2) & 65535L)));
   }
}
