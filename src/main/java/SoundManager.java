import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
    static SoundManager instance;
    Player player;

    public static SoundManager getInstance()
    {
        if(instance == null)
            instance = new SoundManager();
        return instance;
    }

    /**
     * Stops what plays and plays /sound<index>.mid: 0 title and town music, 1 field music (both
     * looping), 2 hit, 3 and 4 skill hits, 6 level-up. Nothing plays while the canvas's sound is
     * off.
     */
    public final void play(int index)
    {
        stop();
        if(!RagMerchant.instance.canvas.soundOn)
            return;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + index + ".mid"), "audio/midi");
            if(index < 2)
                player.setLoopCount(-1);
            player.start();
        }
        catch(Exception ex) { }
    }

    public final void stop()
    {
        if(player == null)
            return;
        player.close();
        player = null;
    }
}
