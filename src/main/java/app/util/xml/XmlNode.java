/*
 * Holds either an element, with name, attributes and children, or a text run, which has text and
 * no name; children keep document order.
 */
package app.util.xml;

import app.view.PharoMidlet;

import java.util.Hashtable;
import java.util.Vector;

public class XmlNode {

   public String name;
   public Hashtable attributes = new Hashtable();
   public Vector children = new Vector();
   public String text;

   // Walks down the path ("a/b"), taking the index[i]-th (1-based) child element named after part i.
   public XmlNode find(String path, int[] index) {
      String[] names = PharoMidlet.splitString(path, '/');
      XmlNode node = this;
      for(int i = 0; i < names.length && node != null; ++i) {
         XmlNode found = null;
         int count = 0;
         for(int c = 0; c < node.children.size() && found == null; ++c) {
            XmlNode child = (XmlNode)node.children.elementAt(c);
            // count rises only for children with the wanted name, so index 2 picks the second such
            // child. An index of 0 or less, or too few matches, makes find return null.
            if(names[i].equals(child.name) && ++count == index[i]) {
               found = child;
            }
         }

         node = found;
      }

      return node;
   }
}
