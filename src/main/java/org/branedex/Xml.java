/*
 * Parses an XML string with a namespace-aware SAX parser into a tree of Node objects and returns
 * the document element. Element nesting is tracked with a stack whose bottom is a synthetic root:
 * each start tag attaches a new node to the current top and pushes it, and each end tag pops it.
 * Character data is appended to whichever node is on top. Lookups on a Node match both namespace
 * URI and local name, and a separate escape helper prepares text for element content or
 * double-quoted attributes.
 */
package org.branedex;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Tiny XML → tree. Honors namespaces. Children/attribute lookups by ns+name. */
public class Xml {
  public static class Node {
    public String ns = "";
    public String name = "";
    public final StringBuilder sb = new StringBuilder();
    public final List<Node> kids = new ArrayList<>();
    /**
     * Keys carry no namespace, so two attributes with the same local name in different namespaces
     * share one key and the later one replaces the earlier.
     */
    public final Map<String, String> attrs = new HashMap<>();   // local-name (or qname) -> value

    /**
     * A missing attribute gives "" rather than null, so callers can compare the result directly.
     */
    public String attr(String n) { String v = attrs.get(n); return v == null ? "" : v; }
    public boolean is(String namespace, String local) { return name.equals(local) && ns.equals(namespace); }
    public Node child(String namespace, String local) {
      for (Node k : kids) if (k.is(namespace, local)) return k; return null;
    }
    public List<Node> children(String namespace, String local) {
      List<Node> r = new ArrayList<>();
      for (Node k : kids) if (k.is(namespace, local)) r.add(k); return r;
    }
    /**
     * Depth-first, pre-order search of descendants, excluding this node itself; the first match in
     * document order wins.
     */
    public Node find(String namespace, String local) {
      for (Node k : kids) {
        if (k.is(namespace, local)) return k;
        Node r = k.find(namespace, local); if (r != null) return r;
      }
      return null;
    }
    /**
     * Holds only character data received while this node was on top of the stack, since text
     * inside child elements goes to those children; for example, a<b>x</b>c gives "ac".
     */
    public String text() { return sb.toString().trim(); }
  }

  /** Parse the service's XML into a tree. Throws IOException on malformed input. */
  public static Node parse(String xml) throws IOException {
    final Node root = new Node();
    // st.get(0) is the synthetic root and is never popped, because endElement only removes while
    // the size is above 1.
    final ArrayList<Node> st = new ArrayList<>();
    st.add(root);
    DefaultHandler h = new DefaultHandler() {
      @Override public void startElement(String uri, String ln, String qn, Attributes a) {
        Node n = new Node();
        n.ns = uri == null ? "" : uri;
        if (ln != null && ln.length() > 0) {
          n.name = ln;
        } else {
          // No local name reported: drop the prefix from the qualified name.
          int colon = qn.indexOf(':');
          n.name = colon >= 0 ? qn.substring(colon + 1) : qn;
        }
        for (int i = 0; i < a.getLength(); i++) {
          String an = a.getLocalName(i);
          if (an == null || an.length() == 0) an = a.getQName(i);
          n.attrs.put(an, a.getValue(i));
        }
        st.get(st.size() - 1).kids.add(n);
        st.add(n);
      }
      @Override public void endElement(String uri, String ln, String qn) {
        if (st.size() > 1) st.remove(st.size() - 1);
      }
      @Override public void characters(char[] c, int s, int n) {
        st.get(st.size() - 1).sb.append(c, s, n);
      }
      // External entities are never fetched; they resolve to empty content.
      @Override public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    };
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(true);
      f.newSAXParser().parse(new InputSource(new StringReader(xml)), h);
    } catch (IOException e) { throw e;
    } catch (Exception e) { throw new IOException(L.f("Bad XML from server: %s", e.getMessage())); }
    if (root.kids.isEmpty()) throw new IOException(L.t("Empty XML from server"));
    // Returns the synthetic root's first child, which is the document element; the root itself
    // stays internal.
    return root.kids.get(0);
  }

  /**
   * Escapes the four characters that break element text or double-quoted attribute values, e.g.
   * a<b&"c" gives a&lt;b&amp;&quot;c&quot;.
   */
  public static String esc(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else if (c == '&') sb.append("&amp;");
      else if (c == '"') sb.append("&quot;");
      else sb.append(c);
    }
    return sb.toString();
  }
}
