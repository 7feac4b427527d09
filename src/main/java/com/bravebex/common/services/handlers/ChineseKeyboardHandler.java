/*
 * Provides Chinese pinyin candidates through the native decoder in PinyinNativeLibWrapper. init
 * opens the decoder on the executor thread, and dismiss closes it. Each candidate request runs
 * either a search on the typed input or a prediction from the history. The search is then reset,
 * so no state carries over to the next request. Because the open runs asynchronously, init
 * returning does not mean the dictionaries are loaded.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.bravebex.common.R;
import com.bravebex.common.events.CandidatesRequestEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import in.bravebex.pinyin.PinyinNativeLibWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChineseKeyboardHandler extends AbstractKeyboardHandler {
    public static final String TAG = ChineseKeyboardHandler.class.getSimpleName();

    public ChineseKeyboardHandler(Context context, EventBus eventBus, ExecutorService threadExecutor) {
        super(context, eventBus, threadExecutor);
    }

    @Override
    public List<String> getCandidatesRequest(CandidatesRequestEvent event) {
        List<String> candidates;
        printPinyinStateToLog("Before");
        if (!TextUtils.isEmpty(event.currentInput)) {
            // The input's bytes and its character count go to the native search, which returns how
            // many choices it found. Those choices are then read from index 0.
            int candidatesNumber = PinyinNativeLibWrapper.nativeImSearch(event.currentInput.getBytes(), event.currentInput.length());
            candidates = PinyinNativeLibWrapper.imGetChoiceList(0, candidatesNumber);
        } else if (event.history == null) {
            return Arrays.asList("cand1", "cand2", "cand3");
        } else {
            // With no typed input, candidates are predictions that follow the history text.
            int candidatesNumber = PinyinNativeLibWrapper.nativeImGetPredictsNum(event.history);
            candidates = PinyinNativeLibWrapper.imGetPredictList(0, candidatesNumber);
        }
        printPinyinStateToLog("After");
        // The reset happens after the list is read, so the next request starts from an empty
        // search state.
        PinyinNativeLibWrapper.nativeImResetSearch();
        return candidates;
    }


    @Override
    public void init() {
        HLog.d(TAG, "init");
        super.init();
        // Opening the dictionaries runs on the executor rather than on the calling thread.
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                {
                    // The native decoder reads the dictionary through a file descriptor.
                    String usr_dict_file_name = "usr_dict.dat";
                    // The user dictionary lives in the app's private files directory. Its path
                    // goes to native code as bytes.
                    String usr_dict_path = context.getFileStreamPath(
                            usr_dict_file_name).getPath();
                    byte usr_dict[] = null;
                    if (usr_dict_path != null)
                        usr_dict = usr_dict_path.getBytes();

                    AssetFileDescriptor afd;
                    int dictResId = R.raw.dict_pinyin;
                    // The raw resource sits inside the package file, so the decoder gets the
                    // shared descriptor plus the start offset and length that mark the dictionary
                    // within it.
                    afd = context.getResources().openRawResourceFd(dictResId);
                    HLog.d("foo", "Dict: start=" + afd.getStartOffset() + ", length=" + afd.getLength() + ", fd=" + afd.getParcelFileDescriptor());
                    if (null != usr_dict) {
                        boolean ret = PinyinNativeLibWrapper.nativeImOpenDecoderFd(
                                afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength(), usr_dict);
                        if (!ret) {
                            HLog.e(TAG, "nativeImOpenDecoderFD returned false");
                        } else {
                            HLog.d(TAG, "dictionaries are loaded");
                        }
                    }

                    try {
                        // The descriptor is closed once the native open call returns.
                        afd.close();
                    } catch (IOException e) {
                        HLog.e(TAG, e);
                    }
                }
            }
        });
    }

    @Override
    public void dismiss() {
        HLog.d(TAG, "dismiss");
        // The native decoder is closed before the base handler's own dismiss runs.
        PinyinNativeLibWrapper.nativeImCloseDecoder();
        super.dismiss();
    }

    private void printPinyinStateToLog(String prefix) {
        HLog.d(TAG, String.format("%1$s \npyStr(false): %2$s \nfixedLen: %3$d", prefix, PinyinNativeLibWrapper.nativeImGetPyStr(false), PinyinNativeLibWrapper.nativeImGetFixedLen()));
    }
}
