package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * ResourceArchive - Resource package file reader
 * 
 * Format:
 * - Header: 16 bytes
 *   - Bytes 0-1: Magic number (must be 21059)
 *   - Byte 2: Version (must be 1)
 *   - Byte 3: Flags
 *     - Bit 7: Endianness (0=big-endian, 1=little-endian)
 *     - Bit 6: Flag stored in {@link #flagged}
 *     - Bits 0-3: Must be 1
 *   - Bytes 4-7: Index offset
 *   - Bytes 8-11: Data offset
 *   - Bytes 12-15: Entry count
 * - Index area: Entry count * 16 bytes
 *   - Entry count hash values (4 bytes each)
 *   - Then for each entry: file offset, file size and an extra value (4 bytes each)
 *
 * The hash value corresponds to the uppercase string hashcode.
 */
public class ResourceArchive {
    
    public static boolean useCache = true;
    public static String prefix = "";
    private static boolean canReset = true;
    
    /** File format identifier */
    protected int magic;
    
    /** Version number */
    protected int formatVersion;
    
    /** Flags byte: endianness, flag bit and block unit */
    protected int flags;
    
    /** Index offset */
    protected int indexOffset;
    
    /** Data base offset */
    protected int dataOffset;
    
    /** Number of entries in index */
    protected int entryCount;
    
    /** Hash values array */
    protected int[] hashes;
    
    /** File offsets array */
    protected int[] offsets;
    
    /** File sizes array */
    protected int[] sizes;
    
    /** Extra index value for each entry */
    protected int[] extras;
    
    /** Set when bit 6 of the flags byte is set */
    protected boolean flagged;
    
    /** Resource package path */
    protected String path;
    
    /** File input stream */
    protected InputStream stream;
    
    /** Current stream position */
    protected int position;
    
    private static Hashtable openArchives = new Hashtable();
    
    /**
     * Private constructor for creating new instances from within the class only
     */
    private ResourceArchive() {
    }
    
    /**
     * Opens a resource package file and reads its header and index.
     * 
     * @param path Path to the resource package file
     * @return ResourceArchive instance if successful, null otherwise
     */
    public static ResourceArchive open(String path) throws IOException {
        if (path == null || path.length() < 2) {
            return null;
        }
        InputStream inStream = null;
        if ((inStream = path.getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        try {
            int magic = readShort(inStream, 0);
            int formatVersion = readByte(inStream);
            int flags = readByte(inStream);
            int endianness = (flags & (1<<7)) >> 7;
            int flagged = (flags & (1<<6)) >> 6;
            int dataBlockUnit = (flags & ((1<<4)-1));
            int indexOffset = readInt(inStream, endianness);
            int dataOffset = readInt(inStream, endianness);
            int entryCount = readInt(inStream, endianness);
            if (magic != 21059 || dataBlockUnit != 0x01 || formatVersion != 0x01) {
                inStream.close();
                return null;
            }
            int[] hashes = new int[entryCount];
            int[] offsets = new int[entryCount];
            int[] sizes = new int[entryCount];
            int[] extras = new int[entryCount];
            for (int i=0; i<entryCount; ++i) {
                hashes[i] = readInt(inStream, endianness);
            }
            for (int i=0; i<entryCount; ++i) {
                offsets[i] = readInt(inStream, endianness);
                sizes[i] = readInt(inStream, endianness);
                extras[i] = readInt(inStream, endianness);
            }
            ResourceArchive pkg = null;
            pkg = new ResourceArchive();
            if (pkg == null) {
                return null;
            }
            pkg.magic = magic;
            pkg.formatVersion = formatVersion;
            pkg.flags = flags;
            pkg.indexOffset = indexOffset;
            pkg.dataOffset = dataOffset;
            pkg.entryCount = entryCount;
            pkg.hashes = hashes;
            pkg.offsets = offsets;
            pkg.sizes = sizes;
            pkg.extras = extras;
            pkg.flagged = (flagged == 1);
            pkg.path = path;
            pkg.stream = inStream;
            pkg.position = 0;
            return pkg;
        } catch (Exception e) {
            inStream.close();
            throw e;
        }
    }
    
    /**
     * Closes the archive and releases its index and stream.
     */
    public void close() throws IOException {
        if (path == null) {
            return;
        }
        hashes = null;
        offsets = null;
        sizes = null;
        extras = null;
        path = null;
        position = 0;
        if (stream != null) stream.close();
        stream = null;
    }
    
    /**
     * Rewinds to the beginning of the data section.
     */
    public void rewind() throws IOException {
        if (path == null) return;
        if (stream == null) return;
        if (canReset) {
            try {
                stream.reset();
            } catch (IOException e) {
                canReset = false;
                stream.close();
                stream = path.getClass().getResourceAsStream(path);
                if (stream == null) {
                    throw new IOException();
                }
            }
        }
        else {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            stream = path.getClass().getResourceAsStream(path);
            if (stream == null) {
                throw new IOException();
            }
        }
        skipFully(stream, 16+entryCount*16);
        position = 0;
    }
    
    /**
     * Finds the index of an entry using hash table lookup.
     * 
     * @param fileName The name of the file to find
     * @return Index of the entry, or -1 if not found
     */
    public int findEntryIndex(String fileName) {
        int hashcode = fileName.toUpperCase().hashCode();
        int hashmin = (hashcode & 0x7fffffff) % entryCount;
        int hashmax = hashmin;
        int index = hashmin;
        while (hashes[index] != hashcode) {
            ++index;
            index = index % entryCount;
            if (hashes[index] == hashcode) {
                break;
            }
            if (index == hashmax) {
                return -1;
            }
        }
        return index;
    }
    
    /**
     * Reads the content of a file from the resource package.
     * 
     * @param fileName The name of the file to read
     * @return Byte array containing the file content, or null if not found
     */
    public byte[] readEntry(String fileName) throws IOException {
        return readBytes(fileName, ResourceArchive.useCache);
    }
    
    /**
     * Reads the content of a file.
     * 
     * @param fileName The name of the file to read
     * @param cache true to read from the archive, false to load the named resource directly
     * @return Byte array containing the file content, or null if not found
     */
    public byte[] readBytes(String fileName, boolean cache) throws IOException {
        if (cache) {
            int index = findEntryIndex(fileName);
            if (index == -1) {
                return null;
            }
            int offset = offsets[index];
            int size = sizes[index];
            int extra = extras[index];
            int skip = offset - position;
            if (skip < 0) {
                //reset
                try {
                    rewind();
                    skipFully(stream, offset);
                    position = offset;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                position += skip;
                skipFully(stream, skip);
            }
            byte[] data = new byte[size];
            if (data == null) {
                return null;
            }
            position += size;
            // read may return fewer bytes than asked, so it goes on until the entry is whole
            for (int read = 0, n; read < size; read += n) {
                if ((n = stream.read(data, read, size - read)) < 0) {
                    return null;
                }
            }
            return data;
        }
        else {
            InputStream inStream = null;
            inStream = fileName.getClass().getResourceAsStream(fileName);
            if (inStream == null) {
                return null;
            }
            // available() is only an estimate, so the whole stream is read to its end
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = inStream.read(buffer, 0, buffer.length)) > 0; ) {
                out.write(buffer, 0, n);
            }
            inStream.close();
            return out.toByteArray();
        }
    }
    
    /**
     * Skips count bytes; skip may pass over fewer than asked, so it is called until done.
     * 
     * @throws IOException If the end of the stream is reached first
     */
    private static void skipFully(InputStream inStream, int count) throws IOException {
        while (count > 0) {
            int skipped = (int) inStream.skip(count);
            if (skipped <= 0) {
                readByte(inStream);
                skipped = 1;
            }
            count -= skipped;
        }
    }
    
    /**
     * Reads a single byte from the input stream.
     * 
     * @param inStream The input stream
     * @return The byte value (0-255)
     * @throws IOException If the end of the stream is reached
     */
    public static int readByte(InputStream inStream) throws IOException {
        int byte1 = inStream.read();
        if (byte1 < 0) {
            throw new EOFException();
        }
        return byte1;
    }
    
    /**
     * Reads a 16-bit short from the input stream.
     * 
     * @param inStream The input stream
     * @param endianness The byte order: 0=big-endian, 1=little-endian
     * @return The 16-bit value
     * @throws IOException If the end of the stream is reached
     */
    public static int readShort(InputStream inStream, int endianness) throws IOException {
        int byte1 = inStream.read();
        int byte2 = inStream.read();
        if ((byte1 | byte2) < 0) {
            throw new EOFException();
        }
        if (endianness == 0) {
            // big-endian, high byte first
            return (byte1 & 0xff) << 8 | (byte2 & 0xff) << 0;
        } else {
            // little-endian, low byte first
            return (byte1 & 0xff) << 0 | (byte2 & 0xff) << 8;
        }
    }
    
    /**
     * Reads a 32-bit integer from the input stream.
     * 
     * @param inStream The input stream
     * @param endianness The byte order: 0=big-endian, 1=little-endian
     * @return The 32-bit value
     * @throws IOException If the end of the stream is reached
     */
    public static int readInt(InputStream inStream, int endianness) throws IOException {
        int byte1 = inStream.read();
        int byte2 = inStream.read();
        int byte3 = inStream.read();
        int byte4 = inStream.read();
        if ((byte1 | byte2 | byte3 | byte4) < 0) {
            throw new EOFException();
        }
        if (endianness == 0) {
            // big-endian, high byte first
            return (byte1 & 0xff) << 24 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 8 | (byte4 & 0xff) << 0;
        } else {
            // little-endian, low byte first
            return (byte1 & 0xff) << 0 | (byte2 & 0xff) << 8 | (byte3 & 0xff) << 16 | (byte4 & 0xff) << 24;
        }
    }
}
