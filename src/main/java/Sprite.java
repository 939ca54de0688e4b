import javax.microedition.lcdui.Image;

// An image cut into equal frames, read row by row
final class Sprite {

	Image image;
	int frameWidth;
	int frameHeight;
	int columns;
	int frame;
	int x;
	int y;

	Sprite(Image image, int frameWidth, int frameHeight)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// Frames per row; a leftover strip narrower than a frame is ignored.
		columns = image.getWidth() / frameWidth;
	}
}
