// Stand-in for the phone maker's full-screen canvas, which no package registry serves: a MIDP
// Canvas that fills the whole screen, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
