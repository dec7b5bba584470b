// Stand-in for com.github.irshulx.Editor of the "android-editor" library (irshuLx).
// This is a small stand-in written for this app, not the library itself. It only converts
// pages saved in the editor's old JSON format ({"nodes":[...]}) to HTML; it is not a View.
package com.github.irshulx;

import android.content.Context;
import android.util.AttributeSet;

import com.github.irshulx.models.EditorContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Editor {

    private static final Pattern BLOCK_START = Pattern.compile(
            "^<(p|h[1-6]|div|ul|ol|li|blockquote|pre|table|hr)(\\s|>|/)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAGRAPH = Pattern.compile(
            "^<p(\\s[^>]*)?>(.*)</p>$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Context and attributes are not needed for the conversion. */
    public Editor(Context context, AttributeSet attrs) {
    }

    /**
     * Reads the old JSON format. Text that cannot be parsed is kept as one escaped paragraph,
     * so that nothing of the page is lost.
     */
    public EditorContent getContentDeserialized(String json) {
        EditorContent result = new EditorContent();
        try {
            JSONArray nodes = new JSONObject(json).optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject item = nodes.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                EditorContent.Node node = new EditorContent.Node();
                node.type = item.optString("type", "");
                readStrings(item.opt("content"), node.content);
                readStrings(item.opt("contentStyles"), node.contentStyles);
                result.nodes.add(node);
            }
        } catch (JSONException e) {
            result.nodes.clear();
            EditorContent.Node node = new EditorContent.Node();
            node.type = "INPUT";
            node.content.add(escape(json == null ? "" : json));
            result.nodes.add(node);
        }
        return result;
    }

    /** Converts deserialized content to HTML, one block after the other. */
    public String getContentAsHTML(EditorContent content) {
        StringBuilder html = new StringBuilder();
        if (content == null) {
            return "";
        }
        for (EditorContent.Node node : content.nodes) {
            String type = node.type == null ? "" : node.type.toLowerCase(Locale.ROOT);
            switch (type) {
                case "img":
                    if (!node.content.isEmpty() && !node.content.get(0).isEmpty()) {
                        html.append("<img src=\"").append(escape(node.content.get(0))).append("\">");
                    }
                    if (node.content.size() > 1 && !node.content.get(1).trim().isEmpty()) {
                        html.append(textBlock(node.content.get(1), node.contentStyles));
                    }
                    break;
                case "hr":
                    html.append("<hr>");
                    break;
                case "ol":
                case "ul":
                    html.append('<').append(type).append('>');
                    for (String item : node.content) {
                        html.append("<li>").append(item).append("</li>");
                    }
                    html.append("</").append(type).append('>');
                    break;
                default:
                    // "INPUT" and any unknown type: paragraphs or headings of text
                    for (String text : node.content) {
                        if (!text.trim().isEmpty()) {
                            html.append(textBlock(text, node.contentStyles));
                        }
                    }
                    break;
            }
        }
        return html.toString();
    }

    private static String textBlock(String text, List<String> styles) {
        String heading = null;
        boolean bold = false;
        boolean italic = false;
        for (String style : styles) {
            String s = style.toUpperCase(Locale.ROOT);
            if (s.equals("H1") || s.equals("H2") || s.equals("H3")) {
                heading = s.toLowerCase(Locale.ROOT);
            } else if (s.equals("BOLD")) {
                bold = true;
            } else if (s.equals("ITALIC")) {
                italic = true;
            } else if (s.equals("BOLDITALIC")) {
                bold = true;
                italic = true;
            }
        }
        String trimmed = text.trim();
        Matcher paragraph = PARAGRAPH.matcher(trimmed);
        boolean headingOfParagraph = heading != null && paragraph.matches()
                && !paragraph.group(2).toLowerCase(Locale.ROOT).contains("<p");
        if (!headingOfParagraph && BLOCK_START.matcher(trimmed).find()) {
            // already a block of its own (a <p> stays a <p> unless a heading style is set)
            return text;
        }
        String inner = headingOfParagraph ? paragraph.group(2) : text;
        if (italic) {
            inner = "<i>" + inner + "</i>";
        }
        if (bold) {
            inner = "<b>" + inner + "</b>";
        }
        String tag = heading != null ? heading : "p";
        return "<" + tag + ">" + inner + "</" + tag + ">";
    }

    /** Adds a JSON string or the strings of a JSON array to the list. */
    private static void readStrings(Object value, List<String> out) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item != null && item != JSONObject.NULL) {
                    out.add(item.toString());
                }
            }
        } else if (value != null && value != JSONObject.NULL) {
            out.add(value.toString());
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
