/**
 * A cursor over a byte array supplied by the caller that writes and reads little-endian integers
 * of 1 to 8 bytes, raw byte runs and strings with a length prefix. Reads and writes share the
 * single pos field, so data can only be read back in the order and widths used when writing it.
 * Running past the array end throws Java's index exception.
 */
public class PacketBuffer
{
    public byte[] data;
    /**
     * Index of the next byte to read or write; it starts at 0 and only moves forward.
     */
    public int pos;
    
    public PacketBuffer(final byte[] data) {
        this.data = data;
        this.pos = 0;
    }
    
    public final void writeByte(final byte value) {
        this.data[this.pos++] = value;
    }
    
    // little-endian
    public void writeLong(final long value, final int byteCount) {
        for (int i = 0; i < byteCount; ++i) {
            this.writeByte((byte)(value >>> 8 * i & 0xFFL));
        }
    }
    
    public void writeBytes(final byte[] bytes, final int length) {
        for (int i = 0; i < length; ++i) {
            this.writeByte(bytes[i]);
        }
    }
    
    // two-byte length prefix followed by the bytes
    public void writeString(final String text) {
        // Uses the platform default charset, and only the low 16 bits of the byte length are
        // written as the prefix.
        final byte[] bytes = text.getBytes();
        final int length = bytes.length;
        this.writeLong(length, 2);
        this.writeBytes(bytes, length);
    }
    
    public final byte readByte() {
        return this.data[this.pos++];
    }
    
    /**
     * Inverse of writeLong: bytes 0x34 then 0x12 read with byteCount 2 give 0x1234; masking with
     * 0xFF stops sign extension of each byte.
     */
    public final long readLong(final int byteCount) {
        long value = 0L;
        for (int i = 0; i < byteCount; ++i) {
            value |= (long)(this.readByte() & 0xFF) << 8 * i;
        }
        return value;
    }
    
    public final byte[] readBytes(final int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = this.readByte();
        }
        return bytes;
    }
    
    public final String readString() {
        // The 0xFFFF mask keeps the prefix in 0 to 65535, so the read length is never negative.
        return new String(this.readBytes((int)(this.readLong(2) & 0xFFFFL)));
    }
}
