/*
 * Parses binary .ani files into frame bounds, per-sequence frame values and part data, caching one
 * instance per slash-prefixed path so each file is read once. The sprite sheet named in the file
 * is loaded through ImageCache unless its name is "null". A read error is printed and leaves the
 * remaining fields unset, but the partial object stays cached.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class AnimData
{
    /**
     * animation file path
     */
    public String path;
    /**
     * sprite sheet file name
     */
    public String name;
    /**
     * sprite sheet image
     */
    public ImageCache sheet;
    /**
     * block bounds
     */
    public short[][] regions;
    /**
     * frame count per sequence
     */
    public byte[] sequenceLengths;

    public byte[][][] frameExtras;
    public byte[][][] frameValues;

    public byte[] partCounts;

    public byte[][][] actions;

    public static Hashtable cache = new Hashtable();

    public static AnimData load(String aniPath)
    {
        if (cache == null)
            cache = new Hashtable();
        if (!aniPath.startsWith("/"))
            aniPath = new StringBuffer().append("/").append(aniPath).toString();
        AnimData data = (AnimData) cache.get(aniPath);
        if (data == null)
        {
            cache.put(aniPath, new AnimData(aniPath));
            data = (AnimData) cache.get(aniPath);
        }
        return data;
    }

    private AnimData(String animName)
    {
        read(animName);
    }

    private void read(String aniName)
    {
        if (!aniName.startsWith("/"))
            aniName = new StringBuffer().append("/").append(aniName).toString();
        path = aniName;
        InputStream in = getClass().getResourceAsStream(aniName);
        DataInputStream dis = new DataInputStream(in);
        try
        {
            // The name is stored as a byte count followed by that many two-byte chars.
            byte numChars = dis.readByte();
            name = "";
            for (int i = 0; i < numChars; i++)
                name = new StringBuffer().append(name).append(dis.readChar()).toString();
            if (name.equals("null"))
                sheet = null;
            else
                sheet = ImageCache.load(name);
            // All counts are signed bytes, so at most 127 each. Each block is four ints narrowed
            // to short.
            byte numBlocks = dis.readByte();
            regions = new short[numBlocks][4];
            for (int i = 0; i < numBlocks; i++)
                for (int j = 0; j < 4; j++)
                    regions[i][j] = (short) dis.readInt();
            byte numSequences = dis.readByte();
            // eight ints per sequence are skipped
            for (int i = 0; i < numSequences; i++)
                for (int j = 0; j < 8; j++)
                    dis.readInt();
            sequenceLengths = new byte[numSequences];
            for (int i = 0; i < numSequences; i++)
                sequenceLengths[i] = dis.readByte();
            // Arrays are padded to the longest sequence, and only the first sequenceLengths[i]
            // frames are read. With lengths {3, 5}, the first sequence reads 3 frames and slots 3
            // and 4 stay 0. Each frame reads two bytes, then two ints narrowed to bytes.
            byte maxFramesPerSeq = dis.readByte();
            frameExtras = new byte[numSequences][maxFramesPerSeq][2];
            frameValues = new byte[numSequences][maxFramesPerSeq][2];
            for (int i = 0; i < numSequences; i++)
                for (int j = 0; j < maxFramesPerSeq; j++)
                {
                    for (int k = 0; k < frameValues[i][j].length; k++)
                        if (j < sequenceLengths[i])
                            frameValues[i][j][k] = dis.readByte();
                    for (int k = 0; k < frameExtras[i][j].length; k++)
                        if (j < sequenceLengths[i])
                             frameExtras[i][j][k] = (byte) dis.readInt();
                }
            byte numParts = dis.readByte();
            partCounts = new byte[numParts];
            for (int i = 0; i < numParts; i++)
                partCounts[i] = dis.readByte();
            // Parts use the same padding. Each stored entry reads two ints narrowed to bytes into
            // indices 0 and 1, so index 2 stays 0.
            byte maxPartsPerSeq = dis.readByte();
            actions = new byte[numParts][maxPartsPerSeq][3];
            for (int i = 0; i < numParts; i++)
                for (int j = 0; j < maxPartsPerSeq; j++)
                    for (int k = 0; k < 2; k++)
                        if (j < partCounts[i])
                            actions[i][j][k] = (byte) dis.readInt();
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer("loadANI error: ").append(aniName).toString());
            System.out.println(e);
        }
        try { dis.close(); } catch (Exception e) { }
    }
}
