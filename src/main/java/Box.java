// A hit box
final class Box {

	int x;
	int y;
	int width;
	int height;

	void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	int right()
	{
		return x + width;
	}

	int bottom()
	{
		return y + height;
	}

	boolean intersects(Box box)
	{
		// Strict comparisons, so boxes that only share an edge miss: one at x 0 width 10 and one
		// at x 10.
		return x < box.right() && box.x < right() && y < box.bottom() && box.y < bottom();
	}
}
