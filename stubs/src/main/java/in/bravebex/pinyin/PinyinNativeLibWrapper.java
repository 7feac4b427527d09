// Stand-in for the native pinyin decoder library (the JNI library behind
// in.bravebex.pinyin.PinyinNativeLibWrapper, which can't be had here). It keeps the decoder's state
// in Java: open or closed, the current pinyin string and its fixed length. It has no dictionary, so
// it offers no Chinese candidates: while open, a search for a non-empty pinyin string gives exactly
// one choice, that string itself, and there are never predictions. A closed decoder finds nothing.
// Written for this project from its callers.
package in.bravebex.pinyin;

import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PinyinNativeLibWrapper {

    private static boolean open = false;
    /** The pinyin string of the current search; "" when there is none. */
    private static String pinyin = "";
    /** How many characters of the pinyin string are fixed by chosen candidates; none here. */
    private static int fixedLen = 0;

    private PinyinNativeLibWrapper() {
    }

    /**
     * Opens the decoder over a system dictionary that sits in fd at startOffset, length bytes
     * long, with the user dictionary at the path usrDict. The stand-in reads neither: it accepts
     * any non-null descriptor, and then the decoder is open with an empty search. Returns whether
     * the decoder is open.
     */
    public static synchronized boolean nativeImOpenDecoderFd(FileDescriptor fd, long startOffset,
                                                             long length, byte[] usrDict) {
        clearSearch();
        open = fd != null;
        return open;
    }

    /** Closes the decoder and drops its search. */
    public static synchronized void nativeImCloseDecoder() {
        open = false;
        clearSearch();
    }

    /**
     * Searches for the pinyin in the first pyLen bytes of pyBuf (the whole buffer when pyLen is
     * larger) and returns how many choices there are: 1 for a non-empty pinyin string on an open
     * decoder, else 0.
     */
    public static synchronized int nativeImSearch(byte[] pyBuf, int pyLen) {
        clearSearch();
        if (!open || pyBuf == null) {
            return 0;
        }
        int len = Math.max(0, Math.min(pyLen, pyBuf.length));
        pinyin = new String(pyBuf, 0, len, StandardCharsets.UTF_8);
        return choiceCount();
    }

    /** Forgets the current search. */
    public static synchronized void nativeImResetSearch() {
        clearSearch();
    }

    /**
     * Up to count choices of the current search, from index start on. The only choice is the
     * pinyin string itself (index 0), and only when it is non-empty.
     */
    public static synchronized List<String> imGetChoiceList(int start, int count) {
        List<String> choices = new ArrayList<>();
        if (start <= 0 && start + count > 0 && choiceCount() > 0) {
            choices.add(pinyin);
        }
        return choices;
    }

    /** How many predictions follow the given history; without a dictionary, none. */
    public static synchronized int nativeImGetPredictsNum(String history) {
        return 0;
    }

    /** Predictions from index start on; without a dictionary the list is always empty. */
    public static synchronized List<String> imGetPredictList(int start, int count) {
        return new ArrayList<>();
    }

    /**
     * The pinyin string of the current search ("" when there is none). With decoded true a real
     * decoder gives its parsed form; the stand-in parses nothing, so both forms are the same.
     */
    public static synchronized String nativeImGetPyStr(boolean decoded) {
        return pinyin;
    }

    /** How many characters of the pinyin string are fixed; no choice is ever fixed here, so 0. */
    public static synchronized int nativeImGetFixedLen() {
        return fixedLen;
    }

    private static int choiceCount() {
        return open && !pinyin.isEmpty() ? 1 : 0;
    }

    private static void clearSearch() {
        pinyin = "";
        fixedLen = 0;
    }
}
