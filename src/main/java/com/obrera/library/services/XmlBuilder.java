/*
 * Writes XML as a stream: the constructor writes the root tag, a stack holds the names of the open
 * elements, and a flag marks a start tag whose closing bracket is still pending, so that
 * attributes can be appended. Each begin first closes any pending start tag, and end writes a
 * self-closing tag when no child was begun. Write errors surface as UncheckedIOException, except
 * in finish, which throws IOException.
 */
package com.obrera.library.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Streams an XML document to a file: begin opens an element, set adds an attribute to the element
 * opened last (only before any child is begun), end closes it and finish closes the root and the
 * file. Floats are written with a dot and at most six fraction digits.
 */
public class XmlBuilder {
    private final String root;
    private final Writer writer;
    private final Deque<String> open = new ArrayDeque<>();
    /**
     * English symbols keep a dot as the separator in every locale; with pattern "0" and six
     * fraction digits, 1.5f is written as "1.5" and 2f as "2".
     */
    private final DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    private boolean startTagOpen = false;

    public XmlBuilder(String root, File file) throws IOException {
        this.root = root;
        this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        format.setMaximumFractionDigits(6);
        write("<" + root + ">\n");
    }

    public XmlBuilder begin(String name) {
        closeStartTag();
        indent();
        write("<" + name);
        open.push(name);
        startTagOpen = true;
        return this;
    }

    public XmlBuilder set(String attribute, String value) {
        if (!startTagOpen) {
            throw new IllegalStateException("No open element for attribute " + attribute);
        }
        write(" " + attribute + "=\"" + escape(value) + "\"");
        return this;
    }

    public XmlBuilder set(String attribute, float value) {
        return set(attribute, format.format(value));
    }

    public XmlBuilder set(String attribute, Float value) {
        // A null Float writes no attribute, whereas a null String writes an empty value.
        return value == null ? this : set(attribute, value.floatValue());
    }

    public XmlBuilder set(String attribute, float x, float y, float z) {
        return set(attribute, format.format(x) + " " + format.format(y) + " " + format.format(z));
    }

    public XmlBuilder end(String name) {
        // Only the innermost open element may be closed; after begin("a").begin("b"), end("a")
        // throws.
        if (open.isEmpty() || !open.peek().equals(name)) {
            throw new IllegalStateException("Closing " + name + " while " + (open.isEmpty() ? "nothing" : open.peek()) + " is open");
        }
        open.pop();
        if (startTagOpen) {
            // No child was begun since the start tag, so the element closes as <name ... />.
            write(" />\n");
            startTagOpen = false;
        } else {
            indent();
            write("</" + name + ">\n");
        }
        return this;
    }

    public void finish() throws IOException {
        if (!open.isEmpty()) {
            // The file is closed before throwing, which leaves it on disk without the root's
            // closing tag.
            writer.close();
            throw new IllegalStateException("Element " + open.peek() + " is not closed");
        }
        writer.write("</" + root + ">\n");
        writer.close();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            write(">\n");
            startTagOpen = false;
        }
    }

    private void indent() {
        // Writes one more level than the stack depth because the root is not on the stack; with
        // one element open, begin indents four spaces. end indents after popping, so a closing tag
        // lines up with its start tag.
        for (int i = 0; i <= open.size(); i++) {
            write("  ");
        }
    }

    private void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only &, <, > and the double quote are replaced; apostrophes stay as they are because
            // values are always wrapped in double quotes.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
