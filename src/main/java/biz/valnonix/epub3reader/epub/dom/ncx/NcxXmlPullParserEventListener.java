/*
 * Flattens an NCX navMap into a list of ContentItem records. Each navPoint start opens an item one
 * level deeper, a text tag fills its label, a content tag fills its link, and the navPoint end
 * stores it. A parent is stored when its first child starts, so parents come before their
 * children.
 */
package biz.valnonix.epub3reader.epub.dom.ncx;

import biz.valnonix.epub3reader.epub.dom.BaseXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.CommandElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NcxXmlPullParserEventListener extends BaseXmlPullParserEventListener {

  /**
   * Starts at -1 so the outermost navPoint gets depth 0; a navPoint nested in another gets depth
   * 1.
   */
  private int mCurrentDepthLevel = -1;
  List<ContentItem> mContentItems = new ArrayList<>();
  ContentItem mCurrentItem = null;

  public NcxXmlPullParserEventListener() {
    startElementCommand.put(NcxConstants.Tag.TEXT, new CommandElement() {
      @Override
      public void run(XmlPullParser parser) throws SAXException {
        int next = 0;
        try {
          next = parser.next();
          // Text outside a navPoint, such as the docTitle label, finds no current item and is
          // dropped.
          if (next == XmlPullParser.TEXT && mCurrentItem != null) {
            mCurrentItem.setText(parser.getText());
          }
        } catch (XmlPullParserException e) {
          throw new SAXException(e);
        } catch (IOException e) {
          throw new SAXException(e);
        }
      }
    });

    startElementCommand.put(NcxConstants.Tag.CONTENT, new CommandElement() {
      @Override
      public void run(XmlPullParser parser) throws SAXException {
        if (mCurrentItem != null) {
          String src = parser.getAttributeValue(null, NcxConstants.Attribute.SRC);
          mCurrentItem.setContent(src);
        }
      }
    });

    startElementCommand.put(NcxConstants.Tag.NAV_POINT, new CommandElement() {
      @Override
      public void run(XmlPullParser parser) throws SAXException {
        if (mCurrentItem != null) {
          mContentItems.add(mCurrentItem);
        }
        mCurrentDepthLevel++;
        mCurrentItem = new ContentItem();
        mCurrentItem.setDepthLevel(mCurrentDepthLevel);
      }
    });

    endElementCommand.put(NcxConstants.Tag.NAV_POINT, new CommandElement() {
      @Override
      public void run(XmlPullParser parser) throws SAXException {
        if (mCurrentItem != null) {
          mContentItems.add(mCurrentItem);
        }
        mCurrentDepthLevel--;
        // Clearing here keeps the parent from being added twice, but any text or content after a
        // closed child inside the parent is ignored.
        mCurrentItem = null;
      }
    });
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<ContentItem> getContent() {
    return mContentItems;
  }
}
