/**
 * Coordinate pair stored as shorts; the int arguments are narrowed.
 */
public class Point
{

    public short x;
    public short y;

    public Point(int x, int y)
    {
        this.x = (short) x;
        this.y = (short) y;
    }
}
