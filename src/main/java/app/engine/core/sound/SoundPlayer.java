/*
 * Preloads sound files as Players in a static table keyed by file name and plays one at a time,
 * with play stopping the current player before starting the next. A file must go through load
 * before play can find it.
 */
package app.engine.core.sound;

import app.view.PharoMidlet;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

   static Hashtable players = new Hashtable();
   static Player current = null;

   // Makes a Player for each file in the comma list that /sound.prop gives under key.
   public static void load(String key) {
      String[] files = PharoMidlet.splitString(PharoMidlet.getProperty(key), ',');
      for(int i = 0; i < files.length; ++i) {
         try {
            byte[] data = PharoMidlet.loadFile(files[i]);
            // Any name not ending in ".wav" is handed to the player as MIDI.
            String type = files[i].endsWith(".wav")?"audio/x-wav":"audio/midi";
            players.put(files[i], Manager.createPlayer(new ByteArrayInputStream(data), type));
         } catch (Exception e) {
            System.out.println("SOUND EXCEPTION (" + files[i] + "): " + e.toString());
         }
      }
   }

   public static void play(String file, boolean loop) {
      stop();
      if((current = (Player)players.get(file)) != null) {
         try {
            // -1 repeats until stopped; 1 plays once.
            current.setLoopCount(loop?-1:1);
            current.start();
         } catch (Exception e) {
            System.out.println("SOUND EXCEPTION (" + file + "): " + e.toString());
         }
      }
   }

   public static void stop() {
      if(current != null) {
         try {
            current.stop();
         } catch (Exception e) {
            // A failing stop is ignored, so play still goes on to start the requested sound.
            ;
         }
      }
   }
}
