/*
 * Reads key=value text into a Hashtable. loadResource opens a class-path resource and passes it to
 * load, which first clears old entries. load then stores trimmed pairs, skipping blank lines,
 * lines starting with ';' and lines without '='. readLine works out the encoding on the first
 * line, either single bytes or two-byte little-endian units after a 0xFF lead byte, and keeps it
 * in fileFormat until clear resets it. Values are read back by key, and joinValues and fillArray
 * read them by the keys "0", "1" and so on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class IniFile {
    Hashtable entries = new Hashtable();
    /**
     * -1 means not yet known, 0 means one byte per character, 1 means two-byte little-endian
     * units.
     */
    int fileFormat = -1;

    public void clear() {
        this.entries.clear();
        this.fileFormat = -1;
    }

    public boolean load(InputStream inputStream) {
        this.clear();
        if (inputStream == null) {
            return false;
        }
        try {
            while (true) {
                String line;
                if ((line = this.readLine(inputStream)) == null) {
                    break;
                }
                if (line.equals("") || line.charAt(0) == ';') continue;
                // The split is at the first '=', so a value may contain '='; "name = a=b" gives
                // key "name" and value "a=b".
                int equalsIndex = line.indexOf("=");
                if (equalsIndex == -1) continue;
                String key = line.substring(0, equalsIndex);
                String value = line.substring(equalsIndex + 1, line.length());
                key = key.trim();
                value = value.trim();
                // If a key repeats, the later value replaces the earlier one.
                this.entries.put(key, value);
            }
            return true;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return false;
        }
    }

    public boolean loadResource(String path) {
        InputStream inputStream;
        if ((inputStream = this.getClass().getResourceAsStream(path)) == null) {
            Debug.log(new StringBuffer().append("KConfig open() can not found !").append(path).toString());
            return false;
        }
        boolean loaded = this.load(inputStream);
        // An error while closing is only printed; the result of load is returned unchanged.
        try {
            inputStream.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return loaded;
    }

    private String readLine(InputStream inputStream) throws IOException {
        StringBuffer sb = new StringBuffer();
        int read;
        // Null only when no byte at all is left, so a last line without a CR is still returned.
        if ((read = inputStream.read()) == -1) {
            return null;
        }
        int ch;
        int highByte = 0;
        if (this.fileFormat == -1) {
            // A leading 0xFF byte marks a little-endian UTF-16 file
            if (read == 255) {
                inputStream.skip(1L);
                read = inputStream.read();
                highByte = inputStream.read();
                this.fileFormat = 1;
            } else {
                this.fileFormat = 0;
            }
        } else if (this.fileFormat == 1) {
            highByte = inputStream.read();
        }
        switch (this.fileFormat) {
            case 1: {
                while (read != -1 && highByte != -1) {
                    // A CR unit (13, 0) ends the line, and skip(2) drops the two bytes after it.
                    if (read == 13 && highByte == 0) {
                        inputStream.skip(2L);
                        break;
                    }
                    // Joins the bytes little-endian; for example, low 0x41 and high 0x00 give 'A'.
                    ch = (read & 255) | (highByte & 255) << 8;
                    sb.append((char)ch);
                    read = inputStream.read();
                    highByte = inputStream.read();
                }
                break;
            }
            case 0: {
                while (read != -1) {
                    // A CR ends the line, and skip(1) drops the byte after it.
                    if (read == 13) {
                        inputStream.skip(1L);
                        break;
                    }
                    // Each byte is cast straight to a char, so only code points 0-255 can be
                    // produced.
                    sb.append((char)read);
                    read = inputStream.read();
                }
                break;
            }
            case 2:
                break;
            default:
                return null;
        }
        return sb.toString();
    }

    public int getInt(String key, int defaultValue) {
        String value;
        if ((value = (String)this.entries.get(key)) == null) {
            return defaultValue;
        }
        // Integer.parseInt throws NumberFormatException for text that is not a number; the default
        // is used only when the key is missing.
        int intValue = Integer.parseInt(value);
        return intValue;
    }

    public String getString(String key, String defaultValue) {
        String value;
        if ((value = (String)this.entries.get(key)) == null) {
            value = defaultValue;
        }
        return value;
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * Joins the values for keys "0" up to size()-1 in order; a missing numeric key appends the
     * text "null".
     */
    public String joinValues() {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < this.entries.size()) {
            String value = (String)this.entries.get(new StringBuffer().append("").append(i).toString());
            sb.append(value);
            ++i;
        }
        return sb.toString();
    }

    /**
     * Slot i gets the value for key "i", or "" if there is none; a null array does nothing.
     */
    public void fillArray(String[] arrayString) {
        for (int i = 0; arrayString != null && i < arrayString.length; ++i) {
            String value = this.getString(new StringBuffer().append("").append(i).toString(), "");
            arrayString[i] = value;
        }
    }
}
