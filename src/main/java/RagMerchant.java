import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RagMerchant extends MIDlet
{
    static RagMerchant instance;
    static Display display;
    RagMerchantCanvas canvas;

    protected final void startApp()
    {
        // The one canvas and its frame loop start on the first call only; a resume after
        // pauseApp shows the same canvas again.
        if(canvas == null)
        {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new RagMerchantCanvas();
            display.callSerially(canvas);
        }
        display.setCurrent(canvas);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
