import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture of frameCount frames standing side by side. The reference point (refX, refY) of a
 * frame lands on the (x, y) it is drawn at.
 */
public class FrameSprite {

    public int frameCount;
    public int frameWidth;
    private Image image;
    private int refX;
    private int refY;
    //动画计数，每两次绘制换一帧
    private int step = 0;

    public FrameSprite(String path, int frameCount, int refX, int refY) {
        image = GameUtil.loadImage(path);
        this.frameCount = frameCount;
        frameWidth = image.getWidth() / frameCount;
        this.refX = refX;
        this.refY = refY;
    }

    /** Draws one frame and leaves the clip on it. */
    public void drawFrame(int frame, Graphics g, int x, int y) {
        int left = x - refX;
        int top = y - refY;
        g.setClip(left, top, frameWidth, image.getHeight());
        g.drawImage(image, left - frame * frameWidth, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the current frame of the animation, which moves on one frame every second call. */
    public void draw(Graphics g, int x, int y) {
        drawFrame(step / 2, g, x, y);
        step = (step + 1) % (frameCount * 2);
    }
}
