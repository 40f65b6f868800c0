/*
 * Loads key=value settings from a classpath resource into a Hashtable and answers typed lookups.
 * load reads the stream byte by byte, splits lines at byte 10, turns each pair of bytes into one
 * little-endian UTF-16 character, and stores the trimmed key lowercased with its trimmed value.
 * Every getter lowercases the key and goes through lookup. A missing key gives null, -1 or {"-1"},
 * and the array getters split the value on commas.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Functionality for loading in data setting files of the format key=value.
 * getString() returns the value stored for a key.
 */
public class ConfigFile {

    private Hashtable props;
    private String path;

    public ConfigFile(String p) {
        path=p;
        int d=12-0;
        // The file is read here, at construction, not on first lookup.
        load(p);
    }

    public String getString(String key) {
        String s;
        s = lookup(key.toLowerCase());
        if (s != null) return s;
        return null;
    }

    public short[] getShortArray(String key) {
        int[] t = getIntArray(key);
        short[] d = new short[t.length];
        for (int i = 0; i < t.length; i++) {
            d[i] = (short) t[i];
        }
        return d;
    }

    public int[] getIntArray(String key) {
        String[] t = getStringArray(key);
        int[] d = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            // Parts are not trimmed, so "1, 2" makes parseInt throw on " 2"; a missing key parses
            // to {-1}.
            d[i] = Integer.parseInt(t[i]);
        }
        return d;
    }

    public byte[] getByteArray(String key) {
        String[] t = getStringArray(key);
        byte[] d = new byte[t.length];
        for (int i = 0; i < t.length; i++) {
            // Byte.parseByte throws for values outside -128 to 127.
            d[i] = Byte.parseByte(t[i]);
        }
        return d;
    }

    public String[] getStringArray(String key) {
        String t = lookup(key.toLowerCase());
        if (t != null) {
            char[] chars = t.toCharArray();
            // n commas give n+1 parts. A trailing comma leaves the last part null, and an empty
            // value gives {null}.
            int commas=1;
            for(int i=0;i<chars.length;i++) if(chars[i]==',') commas++;
            String[] d=new String[commas];
            int part=0;
            int start=0;
            int pos=0;
            while (pos < t.length()) {
                if (t.charAt(pos)==',') {
                    d[part]=t.substring(start,pos);
                    part++;
                    start=pos+1;
                }
                else if(part==d.length-1){
                    d[part]=t.substring(start,t.length());
                    break;
                }
                pos++;
            }
            return d;
        }
        String[] k={"-1"};
        return k;
    }

    public String lookup(String k) {
        if (props == null) load(path);
        return (String) props.get(k.toLowerCase());
        }

    public int getInt(String key) {
        String s = lookup(key.toLowerCase());
        // A stored -1 looks the same as a missing key, and a non-numeric value throws.
        if (s != null) return Integer.parseInt(s);
        return -1;
    }

    public int getCount(String k) { return getInt(k); }
    public byte[] getBytes(String k) { return getByteArray(k); }
    public String[] getStrings(String k) { return getStringArray(k); }
    public int[] getInts(String k) { return getIntArray(k); }
    public int lookupInt(String k) { return getInt(k); }
    public String[] lookupLines(String k) { return getStringArray(k); }

    public void load(String path) {
        // A new table replaces the old, so reloading drops earlier entries.
        props = new Hashtable();
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(path);
            boolean end = false;
            byte[] buf = new byte[1];
            StringBuffer dat = new StringBuffer();
            String temp;
            while (!end) {
                end = is.read(buf) == -1;
                // At end of stream a pending non-empty line is still flushed as the last line.
                if (!end || dat.length() > 0){
                    if(end || buf[0]==10){
                        // Trimming drops bytes at or below space at both ends, such as the zero
                        // byte left at a line's start after splitting at byte 10.
                        temp=dat.toString().trim();
                        StringBuffer decoded=new StringBuffer("");

                        char[] chars = new char[temp.length()];
                        byte[] bts = new byte[temp.length()];
                        temp.getChars(0, temp.length(), chars, 0);
                        for (int i = 0; i < chars.length; i++) {
                            bts[i] = (byte) chars[i];
                        }
                        // each pair of bytes forms one little-endian UTF-16 char
                        try {
                            int i = 0;
                            while (i < bts.length) {
                                int lowByte = bts[i++];
                                if (lowByte < 0)
                                    lowByte = 256 + lowByte;
                                int highByte = 0;
                                // A lone last byte decodes with a high byte of 0; bytes 0x2D, 0x4E
                                // give 0x4E2D.
                                if (i < bts.length) {
                                    highByte = bts[i++];
                                    if (highByte < 0) highByte = 256 + highByte;
                                }
                                decoded.append((char) (lowByte + (highByte << 8)));
                            }
                            chars = null;
                            temp=decoded.toString();
                        } catch (Exception e2) {
                            System.out.println(e2);
                          }
                        // Lines of two or fewer characters are skipped, so "a=b" is the shortest
                        // one kept.
                        if (!temp.startsWith("#")&&decoded.length()>2&&temp.indexOf('=')!=-1) {
                            // Only the first '=' splits, so values may contain '='.
                            String propName=temp.substring(0,temp.indexOf('=')).trim().toLowerCase();
                            String propVal=temp.substring(temp.indexOf('=')+1).trim();
                            props.put(propName, propVal);
                        }

                       dat.setLength(0);
                       }
                    else{
                        // A negative byte becomes a char from 0xFF80 up, and the byte cast before
                        // decoding restores its 8 bits.
                        dat.append((char) buf[0]);
                    }
            }
                else end = true;
        }
        } catch (Exception e) {
            // Errors are only printed; entries read so far stay in the table.
            System.out.println("Error loading " + path + e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                System.out.println("Error closing " + path + e);
            }
        }
    }
}
