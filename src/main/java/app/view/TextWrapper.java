/*
 * Splits text into display lines: first at each '\n', then word by word, using the font's measured
 * width.
 */
package app.view;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {

   // Breaks the text at spaces and '\n' into lines no wider than width; a longer word stands alone.
   public static String[] wrap(String text, int width, Font font) {
      Vector lines = new Vector();
      int start = 0;
      // Uses <= so that a trailing '\n' adds a final empty line and empty text gives one empty
      // line. For example, "a\n" gives "a" and "".
      while(start <= text.length()) {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }

         String line = "";
         String rest = text.substring(start, end);
         start = end + 1;
         while(rest.length() > 0) {
            int space = rest.indexOf(' ');
            String word = space < 0?rest:rest.substring(0, space);
            rest = space < 0?"":rest.substring(space + 1);
            // Consecutive spaces produce empty words, which are skipped, so a run of spaces
            // becomes one space.
            if(word.length() == 0) {
               continue;
            }

            String joined = line.length() == 0?word:line + " " + word;
            // Breaking only when the line already has a word lets an overlong word sit on its own
            // line instead of looping.
            if(line.length() > 0 && font.stringWidth(joined) > width) {
               lines.addElement(line);
               line = word;
            } else {
               line = joined;
            }
         }

         lines.addElement(line);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
