/*
 * Parses a string by recursive descent, with every method moving the shared cursor pos. parse
 * resets xml and pos, so one instance handles one string at a time. parseContent and parseElement
 * call each other, and content stops at "</" so that the enclosing element can match its own end
 * tag.
 */
package app.util.xml;

public class XmlParser {

   /**
    * Holds pairs of entity and replacement; decode steps through the table two entries at a time.
    */
   private static String[] entities = new String[]{"&lt;", "<", "&gt;", ">", "&amp;", "&", "&quot;", "\"", "&apos;", "'"};

   private String xml;
   private int pos;

   // Returns a document node whose children are the top-level elements.
   public XmlNode parse(String xml) throws Exception {
      this.xml = xml;
      this.pos = 0;
      XmlNode document = new XmlNode();
      this.parseContent(document);
      // Top-level content stops early only at a stray "</", so unread input means an end tag
      // without a start.
      if(this.pos < xml.length()) {
         throw new Exception("XML: unexpected end tag at " + this.pos);
      }

      return document;
   }

   // Reads text, comments, declarations and elements into parent up to an end tag or the end of the document.
   private void parseContent(XmlNode parent) throws Exception {
      while(this.pos < this.xml.length()) {
         int next = this.xml.indexOf('<', this.pos);
         if(next < 0) {
            next = this.xml.length();
         }

         // Whitespace-only gaps between tags are dropped, and kept text is trimmed at both ends.
         String text = this.xml.substring(this.pos, next).trim();
         if(text.length() > 0) {
            XmlNode node = new XmlNode();
            node.text = decode(text);
            parent.children.addElement(node);
         }

         this.pos = next;
         if(this.xml.startsWith("</", this.pos)) {
            return;
         } else if(this.xml.startsWith("<!--", this.pos)) {
            this.skipPast("-->");
         } else if(this.xml.startsWith("<?", this.pos)) {
            this.skipPast("?>");
         } else if(this.pos < this.xml.length()) {
            parent.children.addElement(this.parseElement());
         }
      }
   }

   private XmlNode parseElement() throws Exception {
      XmlNode node = new XmlNode();
      // Steps over the '<'.
      ++this.pos;
      node.name = this.readName();
      while(true) {
         this.skipSpace();
         if(this.xml.startsWith("/>", this.pos)) {
            this.pos += 2;
            return node;
         }

         if(this.xml.startsWith(">", this.pos)) {
            ++this.pos;
            this.parseContent(node);
            // The end tag must repeat the name, for example "</a" then optional spaces then ">"; a
            // mismatched tag such as <a>…</b> throws here.
            this.expect("</" + node.name);
            this.skipSpace();
            this.expect(">");
            return node;
         }

         String key = this.readName();
         this.skipSpace();
         this.expect("=");
         this.skipSpace();
         // The closing quote is searched for from the next character, so the other quote kind may
         // appear inside the value: a='x"y' gives x"y.
         char quote = this.pos < this.xml.length()?this.xml.charAt(this.pos):' ';
         int end = this.xml.indexOf(quote, this.pos + 1);
         if(quote != '"' && quote != '\'' || end < 0) {
            throw new Exception("XML: attribute " + key + " is not quoted");
         }

         node.attributes.put(key, decode(this.xml.substring(this.pos + 1, end)));
         this.pos = end + 1;
      }
   }

   private String readName() throws Exception {
      int start = this.pos;
      // A name ends at whitespace, '/', '>' or '=', so "<a/>" yields the name "a".
      while(this.pos < this.xml.length() && " \t\r\n/>=".indexOf(this.xml.charAt(this.pos)) < 0) {
         ++this.pos;
      }

      if(this.pos == start) {
         throw new Exception("XML: name expected at " + start);
      }

      return this.xml.substring(start, this.pos);
   }

   private void skipSpace() {
      while(this.pos < this.xml.length() && " \t\r\n".indexOf(this.xml.charAt(this.pos)) >= 0) {
         ++this.pos;
      }
   }

   private void expect(String text) throws Exception {
      if(!this.xml.startsWith(text, this.pos)) {
         throw new Exception("XML: " + text + " expected at " + this.pos);
      }

      this.pos += text.length();
   }

   private void skipPast(String end) throws Exception {
      int index = this.xml.indexOf(end, this.pos);
      if(index < 0) {
         throw new Exception("XML: " + end + " expected");
      }

      this.pos = index + end.length();
   }

   private static String decode(String text) throws Exception {
      String result = "";
      int amp;
      // Replacements are not scanned again, so "a&amp;lt;" becomes "a&" plus "lt;", giving
      // "a&lt;". An '&' that starts none of the five entities throws.
      while((amp = text.indexOf('&')) >= 0) {
         int i = 0;
         while(i < entities.length && !text.startsWith(entities[i], amp)) {
            i += 2;
         }

         if(i == entities.length) {
            throw new Exception("XML: unknown entity");
         }

         result = result + text.substring(0, amp) + entities[i + 1];
         text = text.substring(amp + entities[i].length());
      }

      return result + text;
   }
}
