/*
 * An MMAPI sound backend for Sound. The constructor notes whether the device lists audio/x-wav.
 * createPlayer picks a content type from the first data byte and builds a Player. play and stop
 * drive the Player that Sound holds for the prepared slot and record the playing id in currentId,
 * with -1 meaning nothing is playing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Sound {

    SoundPlayer() {
        // A null protocol asks for the content types of all protocols. The scan stops at the first
        // match.
        final String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
        for (int n = 0; n < supportedContentTypes.length; ++n) {
            if (supportedContentTypes[n].equals("audio/x-wav")) {
                this.wavSupported = true;
                return;
            }
        }
    }

    protected final Object createPlayer(final byte[] data) {
        // A first byte of 77 selects MIDI, 82 selects WAV and 35 selects AMR. Any other byte
        // returns null without creating a player.
        final byte firstByte = data[0];
        String contentType = null;
        switch (firstByte) {
            case 77: {
                contentType = "audio/midi";
                break;
            }
            case 82: {
                // audio/x-wav is used only when the constructor found it listed. Otherwise
                // audio/wav is used.
                if (this.wavSupported) {
                    contentType = "audio/x-wav";
                    break;
                }
                contentType = "audio/wav";
                break;
            }
            case 35: {
                contentType = "audio/amr";
                break;
            }
        }
        if (contentType == null) {
            return null;
        }
        Player player = null;
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(byteArrayInputStream, contentType);
            byteArrayInputStream.close();
        } catch (final Exception ex) {
        }
        return player;
    }

    public final void prepare(final int slot) {
        // The base class prepares the slot first. Realize errors are ignored.
        super.prepare(slot);
        try {
            ((Player) this.getPlayer()).realize();
        } catch (Exception ex) {}
    }

    protected final void play(final int id) {
        final Object player;
        if ((player = this.getPlayer()) == null) {
            return;
        }
        try {
            ((Player) player).setLoopCount(this.loopCount);
            ((Player) player).setMediaTime(0L);
        } catch (Exception ex) {}
        try {
            ((Player) player).start();
            // The id is recorded once start succeeds, before the volume change, which a device
            // without volume control fails.
            this.currentId = id;
            ((VolumeControl) ((Player) player).getControl("VolumeControl")).setLevel(this.getVolume());
        } catch (Exception ex) {}
    }

    /**
     * The stop is ordered: stop if STARTED, deallocate if PREFETCHED, then close. If
     * any step throws, currentId stays set.
     */
    protected final void stop(int id) {
        if (this.currentId == -1) {
            return;
        }
        final Player player;
        if ((player = (Player) this.getPlayer()) == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
            this.mediaPlayer = null;
        } catch (Exception ex) {
            return;
        }
        this.currentId = -1;
    }
    
    public final void vibrate(int time){
        // The duration is passed in milliseconds to the display of Renderer.midlet.
        Display.getDisplay(Renderer.midlet).vibrate(time);
    }

    protected final boolean isPlaying() {
        // True only when an id is recorded and the Player reports STARTED.
        return this.currentId != -1 && ((Player) this.getPlayer()).getState() == Player.STARTED;
    }
}
