/**
 * Global screen settings: music and vibration toggles, useMapBuffer (draw the map through the
 * off-screen buffer), screen size, scroll and cursor offsets, and text metrics from
 * MainCanvas.font, with the wide-glyph width padded by 2.
 */
public class Screen
{

    public static boolean musicOn = true;
    public static boolean useMapBuffer = true;
    public static boolean vibrateOn = true;
    public static int width;
    public static int height;
    public static int charWidth = MainCanvas.font.charWidth('\u4E2D') + 2;
    public static int lineHeight = MainCanvas.font.getHeight();
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int left;
    public static int top;
    public static int panelWidth;
    public static int panelHeight;
    public static boolean effectsEnabled = true;
    public static boolean useWorldImage;
    public static int labelWidth = charWidth * 4;
}
