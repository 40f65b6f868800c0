/*
 * Draws one 16x16 tile of the current tile set, picked by a 1-based index from a sheet ten tiles
 * wide and mirrored as asked; returns true only when no image is loaded.
 */
import javax.microedition.lcdui.Graphics;

public class TileSprite{
	public short tileIndex;
	public ImageCache tileImage;
	
	public TileSprite(int _tileIndex){
		tileIndex=(short)_tileIndex;
		tileImage=ImageCache.load("/tile"+Camera.tileSetName+".png");
	}
	
	public boolean drawTile(Graphics g,int x,int y,int clipX,int clipY,int clipWidth,int clipHeight,boolean reverseHorizontal,boolean reverseVertical){
		g.setClip(clipX,clipY,clipWidth,clipHeight);
		if(tileImage!=null){
			int transform=0;
			if(reverseHorizontal&&reverseVertical)transform=3;
			else if(reverseHorizontal)transform=2;
			else if(reverseVertical)transform=1;
			g.setClip(x,y,16,16);
			
			// Index 13 reads x 32, y 16.
			Animation.drawRegionPart(g,tileImage.image,transform,(tileIndex-1)%10*16,(tileIndex-1)/10*16,16,16,x,y);
			return false;
		}
		return true;
	}
}
