/*
 * Table-of-contents entry: a label, a link target and a nesting depth, with plain getters and
 * setters. The no-argument form starts with empty strings and depth zero, and toString joins the
 * three as "text, content, depth", for example "Intro, ch1.html, 0".
 */
package biz.valnonix.epub3reader.epub.dom.ncx;

import java.io.Serializable;
import java.util.Locale;

public class ContentItem implements Serializable {

  private static final long serialVersionUID = -6286500464268063198L;

  private String mText;
  private String mContent;
  private int mDepthLevel;

  public ContentItem() {
    this("", "", 0);
  }

  public ContentItem(String text, String content, int depthLevel) {
    setText(text);
    setContent(content);
    setDepthLevel(depthLevel);
  }

  public int getDepthLevel() {
    return mDepthLevel;
  }

  public void setDepthLevel(int depthLevel) {
    mDepthLevel = depthLevel;
  }

  public String getText() {
    return mText;
  }

  public void setText(String text) {
    mText = text;
  }

  public String getContent() {
    return mContent;
  }

  public void setContent(String content) {
    mContent = content;
  }

  @Override
  public String toString() {
    // Locale.ENGLISH keeps the depth's digits the same whatever the device locale.
    return String.format(Locale.ENGLISH, "%s, %s, %d", mText, mContent, mDepthLevel);
  }
}
