/*
 * Models a book read from its MIX.xml. parse walks the XML with a pull parser and builds chapters
 * holding their pages, and the getters flatten that tree into the reading order used by the reader
 * and the download. lastModified lets a caller tell a cached copy from a changed file. bookDir
 * always ends with a slash, so src can be appended to it directly.
 */
package com.nordavex.mixobserver.entity;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A downloaded book: its folder and what its MIX.xml lists.
 *
 * <pre>
 * &lt;mix id="..." title="..."&gt;
 *   &lt;chapter id="1" title="..."&gt;
 *     &lt;page id="1" src="pages/1_1.jpg"/&gt;
 *   &lt;/chapter&gt;
 * &lt;/mix&gt;
 * </pre>
 *
 * Chapter ids run 1..n; a page's src is relative to the book folder, and the book's resources
 * are exactly the distinct src values.
 */
public class PublicationEntity {

    public static final String MIX_FILE_NAME = "MIX.xml";

    public static class Page {
        public int id;
        public int chapterId;
        public String src;
    }

    public static class Chapter {
        public int id;
        public String title;
        public List<Page> pages = new ArrayList<Page>();
    }

    // The download id: the magazine's folder
    public String id;
    public String title;
    // The book folder, ending with "/"
    public String bookDir;
    // MIX.xml's time stamp when it was read
    public long lastModified;
    public List<Chapter> chapters = new ArrayList<Chapter>();

    /**
     * The files the book needs, relative to its folder, in reading order.
     */
    public List<String> getResources() {
        // A LinkedHashSet drops a src listed twice but keeps the order of first appearance, so a
        // shared image is fetched once and the resources come out in reading order.
        LinkedHashSet<String> res = new LinkedHashSet<String>();
        for (Chapter chapter : chapters) {
            for (Page page : chapter.pages)
                res.add(page.src);
        }
        return new ArrayList<String>(res);
    }

    /**
     * Every page of the book in reading order.
     */
    public List<Page> getPages() {
        // A new list is built on each call; chapters without pages add nothing, so the list can be
        // empty.
        List<Page> pages = new ArrayList<Page>();
        for (Chapter chapter : chapters)
            pages.addAll(chapter.pages);
        return pages;
    }

    public Chapter getChapter(int chapterId) {
        for (Chapter chapter : chapters) {
            if (chapter.id == chapterId)
                return chapter;
        }
        // Returns null when no chapter has that id; ids are compared as parsed, not as list
        // positions.
        return null;
    }

    /**
     * Reads bookDir + "MIX.xml"; null when it is missing or cannot be read.
     */
    public static PublicationEntity parse(String id, String bookDir) {
        File mixFile = new File(bookDir, MIX_FILE_NAME);
        if (!mixFile.isFile())
            return null;
        PublicationEntity book = new PublicationEntity();
        book.id = id;
        // Normalises the folder so that bookDir + src forms a path: "/sd/book" becomes
        // "/sd/book/".
        book.bookDir = bookDir.endsWith("/") ? bookDir : bookDir + "/";
        book.lastModified = mixFile.lastModified();
        InputStream in = null;
        try {
            in = new FileInputStream(mixFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            Chapter chapter = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG)
                    continue;
                String tag = parser.getName();
                if ("mix".equals(tag)) {
                    book.title = parser.getAttributeValue(null, "title");
                } else if ("chapter".equals(tag)) {
                    chapter = new Chapter();
                    // A missing or non-numeric id makes parseInt throw, and the catch below turns
                    // that into a null result for the whole book.
                    chapter.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                    chapter.title = parser.getAttributeValue(null, "title");
                    book.chapters.add(chapter);
                } else if ("page".equals(tag) && chapter != null) {
                    Page page = new Page();
                    page.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                    page.chapterId = chapter.id;
                    page.src = parser.getAttributeValue(null, "src");
                    // A page with no src is left out, so every listed page has a file path.
                    if (page.src != null)
                        chapter.pages.add(page);
                }
            }
            return book;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
