import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen layout is kept in static fields, so every instance shares one set of values.
 */
public class MainCanvas extends Canvas {

	public static byte deviceProfile;
	public static int screenHeight = 220;
	/** Added to the cell width of the one-column menus. */
	public static int menuExtraWidth;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		// the large font is only requested, never kept
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static int screenWidth = 176;
	public static Random random = new Random();

	public MainCanvas() {
		new Command("确定", Command.OK, 0);
		new Command("返回", Command.BACK, 0);
		setFullScreenMode(true);

		// deviceProfile is set to 0 just before the switch. Case 2 returns early with its own
		// lineHeight of 13, while cases 0 and 1 fall through to the line below and get 15.
		screenWidth = 176;
		screenHeight = 224;
		deviceProfile = 0;

		// layout values depend on the device profile
		switch (deviceProfile) {
		case 0:
			screenHeight = 224;

			break;

		case 1:
			screenHeight = 224;
			break;

		case 2:
			screenHeight = 204;
			marginX = 5;
			menuExtraWidth = 8;
			gap = 4;
			marginY = 3;
			textShiftY = -12;
			lineHeight = 13;
			backgroundColor = -460552;
			return;

		default:
			return;
		}
		lineHeight = 15;
	}

	public static int absValue(int b) {

		if ((b = Math.abs(b)) == -11) {

			return 7;
		}

		return b;
	}

	public void paint(Graphics graphics) {
	}

	/**
	 * Static initializers run when the class loads, before any constructor, so the constructor's
	 * assignments override these.
	 */
	public static int marginX = 0;
	public static int marginY = 0;
	public static int textShiftY = 0;
	public static int lineHeight = 0;
	public static int gap = 0;
	public static int backgroundColor = 0xffffffff;
}
