import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Log
{
	/** The first exception to get recorded. */
	private static Exception firstException;
	
	/** The string of the message at the first exception. */
	private static String firstMessage;
	
	/** Records an error. */
	public static final void recordError(Exception e, String msg)
	{
		// Record only the first exception
		if(null == firstException)
		{
			firstException = e;
			firstMessage = msg;
		}
	}
	
	/**
	 * Draws the first recorded message and exception in red; draws nothing if neither was
	 * recorded.
	 */
	public static final void drawError(Graphics g)
	{
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		// A fixed 128 by 127 clip is set before drawing.
		g.setClip(0, 0, 128, 127);
		if(null != firstMessage || null != firstException)
		{
			g.setFont(f);
			g.setColor(0xFF0000);	// Red
			g.drawString("v" + GameCanvas.version, 5, 5, Graphics.TOP | Graphics.LEFT);
			if(null != firstMessage)
			{
				g.drawString(firstMessage, 5, 20, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString("[" + firstException + "]", 5, 35, Graphics.TOP | Graphics.LEFT);
		}
	}
}
