import java.awt.Point;
import java.awt.Rectangle;

/**
 * A stamp is an area on a page, described by one rectangle.
 */
public class Stamp {
	/**The stamp is represented as a rectangle*/
	Rectangle r;
	
	/**Constructor
	 * @param r
	 */
	public Stamp(Rectangle r)
	{
		this.r=r;
	}
	
	/** Return the center of the stamp
	 * @return The center
	 */
	public Point center()
	{
		// The center is cut to whole pixels, so a rectangle at x 0 and width 5 gives a center x of
		// 2.
		return new Point((int) r.getCenterX(),(int) r.getCenterY());
	}

	/**Getter r */
	public Rectangle getR() {
		return r;
	}

	/**Setter r
	 * @param r the rectangle to set
	 */
	public void setR(Rectangle r) {
		this.r = r;
	}
}
