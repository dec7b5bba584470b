package de.melsatro.bookofshadows.editor;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Text area of the RichWysiwyg editor. Wraps the RichEditor of the editor's layout, so that
 * setEditorFontSize can be chained.
 */
public class RichContent {

    private RichEditor richEditor;
    private String headline = "";

    public RichContent(RichEditor richEditor) {
        this.richEditor = richEditor;
    }

    /**
     * Sets the base font size in px and returns this content for chaining.
     */
    public RichContent setEditorFontSize(int px) {
        this.richEditor.setEditorFontSize(px);
        return this;
    }

    public void setEditorPadding(int left, int top, int right, int bottom) {
        this.richEditor.setPadding(left, top, right, bottom);
    }

    public String getHtml() {
        return this.richEditor.getHtml();
    }

    public void setHtml(String html) {
        this.richEditor.setHtml(html);
    }

    /**
     * Keeps the headline of the page this content belongs to.
     */
    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void insertImage(String url, String alt) {
        this.richEditor.insertImage(url, alt);
    }

    /**
     * Colours the selected text or the text typed next.
     */
    public void setTextColor(int color) {
        this.richEditor.setTextColor(color);
    }

    /**
     * Colours the background of the selected text or the text typed next.
     */
    public void setTextBackgroundColor(int color) {
        this.richEditor.setTextBackgroundColor(color);
    }
}
