// Stand-in for PaperDB (io.paperdb.Paper), a key-value store on files: each book is a folder
// under the context's files dir, each key a file in it. Values are written with Java
// serialization when they are Serializable, otherwise as Gson JSON with their class name.
package io.paperdb;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class Paper {
    static final String DEFAULT_BOOK_NAME = "io.paperdb";

    private static volatile File filesDir;
    private static final ConcurrentHashMap<String, Book> books = new ConcurrentHashMap<>();

    private Paper() {
    }

    /** Must run before the first book() call; books live under {@code context.getFilesDir()}. */
    public static void init(Context context) {
        File dir = context.getFilesDir();
        if (filesDir == null || !filesDir.equals(dir)) {
            books.clear();
        }
        filesDir = dir;
    }

    /** The default book. */
    public static Book book() {
        return book(DEFAULT_BOOK_NAME);
    }

    /** The book called {@code name}; the same name gives the same book. */
    public static Book book(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A book needs a non-empty name.");
        }
        File dir = filesDir;
        if (dir == null) {
            throw new IllegalStateException("Paper.init(context) must be called first.");
        }
        return books.computeIfAbsent(name, n -> new Book(new File(dir, Book.encode(n))));
    }
}
