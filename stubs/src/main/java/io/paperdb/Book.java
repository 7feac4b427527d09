// Stand-in for PaperDB (io.paperdb.Book): one book is a folder, one key a file in it
// (<url-encoded key>.pt). A file starts with a marker byte: 'J' Java serialization follows,
// 'G' a class name and Gson JSON follow, 'N' the value is null. Writes go to a temporary file
// that then replaces the old one. Methods are synchronized per book.
package io.paperdb;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Book {
    private static final String SUFFIX = ".pt";
    private static final byte JAVA = 'J';
    private static final byte GSON = 'G';
    private static final byte NULL = 'N';
    private static final Gson gson = new Gson();

    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    /** Saves {@code value} under {@code key}, replacing what was there. */
    public synchronized <T> Book write(String key, T value) {
        checkKey(key);
        try {
            byte[] bytes = serialize(value);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = fileOf(key);
            File tmp = new File(dir, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write key '" + key + "' in " + dir, e);
        }
        return this;
    }

    /** The value under {@code key}, or null when there is none. */
    public <T> T read(String key) {
        return read(key, null);
    }

    /** The value under {@code key}, or {@code defaultValue} when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key, T defaultValue) {
        checkKey(key);
        File file = fileOf(key);
        if (!file.isFile()) {
            return defaultValue;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return (T) deserialize(in);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read key '" + key + "' in " + dir, e);
        }
    }

    public synchronized boolean contains(String key) {
        checkKey(key);
        return fileOf(key).isFile();
    }

    public synchronized void delete(String key) {
        checkKey(key);
        fileOf(key).delete();
    }

    /** The keys in this book, in no particular order. */
    public synchronized List<String> getAllKeys() {
        List<String> keys = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(SUFFIX)) {
                    keys.add(decode(name.substring(0, name.length() - SUFFIX.length())));
                }
            }
        }
        return keys;
    }

    /** Deletes every key and the book's folder. */
    public synchronized void destroy() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private File fileOf(String key) {
        return new File(dir, encode(key) + SUFFIX);
    }

    private static void checkKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A key must be a non-empty string.");
        }
    }

    static String encode(String name) {
        try {
            // Dots are escaped too, so no key or book name becomes "." or "..".
            return URLEncoder.encode(name, "UTF-8").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String decode(String fileName) {
        try {
            return URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (value == null) {
            bytes.write(NULL);
        } else if (value instanceof Serializable) {
            bytes.write(JAVA);
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
        } else {
            bytes.write(GSON);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value.getClass().getName());
            byte[] json = gson.toJson(value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(json.length);
            out.write(json);
            out.flush();
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(DataInputStream in) throws IOException, ClassNotFoundException {
        int marker = in.read();
        switch (marker) {
            case NULL:
                return null;
            case JAVA:
                try (ObjectInputStream objects = new AppObjectInputStream(in)) {
                    return objects.readObject();
                }
            case GSON:
                Class<?> type = loadClass(in.readUTF());
                byte[] json = new byte[in.readInt()];
                in.readFully(json);
                return gson.fromJson(new String(json, StandardCharsets.UTF_8), type);
            default:
                throw new IOException("Unknown value marker " + marker);
        }
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // Try the loader of the stand-in, which loaded the app's classes too.
            }
        }
        return Class.forName(name, false, Book.class.getClassLoader());
    }

    /** Resolves the stored classes with the app's class loaders. */
    private static final class AppObjectInputStream extends ObjectInputStream {
        AppObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            try {
                return loadClass(desc.getName());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
