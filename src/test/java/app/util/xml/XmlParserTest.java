/*
 * Checks XmlParser on a small views document with a declaration, a comment, both quote styles,
 * entities and self-closing tags, and checks that malformed input throws.
 */
package app.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XmlParserTest {

   @Test
   public void parsesNestingAttributesAndTextAndFindsByPath() throws Exception {
      // The returned root sits above config, which is its only child.
      XmlNode root = new XmlParser().parse("<?xml version=\"1.0\"?>\n<!-- views -->\n<config start='1'>\n"
         + "  <view number=\"1\"><text x=\"4\">Tom &amp; &quot;Jerry&quot; &lt;3</text><image src='/a.png'/></view>\n"
         + "  <view number=\"2\" note='it&apos;s'>\n  <item>One</item><item>Two</item></view>\n</config>");
      assertEquals(1, root.children.size());
      // find takes one 1-based index per path step; {1, 2} means the second view of the first
      // config.
      assertEquals("1", root.find("config", new int[]{1}).attributes.get("start"));
      XmlNode second = root.find("config/view", new int[]{1, 2});
      assertEquals("it's", second.attributes.get("note"));
      assertEquals(2, second.children.size());
      // An element's text is a child node with a text field, not a field of the item itself.
      assertEquals("Two", ((XmlNode)root.find("config/view/item", new int[]{1, 2, 2}).children.elementAt(0)).text);
      XmlNode text = root.find("config/view/text", new int[]{1, 1, 1});
      assertEquals("4", text.attributes.get("x"));
      assertEquals("Tom & \"Jerry\" <3", ((XmlNode)text.children.elementAt(0)).text);
      assertEquals("/a.png", root.find("config/view/image", new int[]{1, 1, 1}).attributes.get("src"));
      // A missing third view gives null rather than an exception.
      assertNull(root.find("config/view", new int[]{1, 3}));
   }

   @Test
   public void aMalformedDocumentThrows() {
      // The cases are a mismatched close, an unclosed tag, an unquoted attribute, a stray close,
      // an unterminated comment and the undefined entity &nbsp;.
      String[] documents = new String[]{"<a><b></a>", "<a>", "<a x=1/>", "</a>", "<a><!-- open</a>", "<a>&nbsp;</a>"};
      for(int i = 0; i < documents.length; ++i) {
         try {
            new XmlParser().parse(documents[i]);
            fail(documents[i]);
         } catch (Exception e) {
            // Any exception counts as the expected outcome.
            ;
         }
      }
   }
}
