/*
 * Callbacks to add or remove one or many highlights and to read the highlights already stored.
 */
package biz.valnonix.epub3reader.highlights;

import java.util.List;

public interface HighlightListener {
    public void removeHighlight(Highlight highlight);

    public void removeHighlights(List<Highlight> highlights);

    public void addHighlight(Highlight highlight);

    public List<Highlight> getStoredHighlights();
}
