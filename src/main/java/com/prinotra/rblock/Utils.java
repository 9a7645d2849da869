/*
 * Static helpers: converting a long to and from a BitSet of its set bits, sizing a ListView to the
 * total height of its rows, guessing a file's charset by trial decoding, and applying a locale
 * code saved under the "LOCALE" preference to a Context. Only the locale wrapper keeps state,
 * which it holds in default shared preferences.
 */
package com.prinotra.rblock;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.BitSet;
import java.util.Locale;

public class Utils {

    /**
     * Bit i is set when bit i of value is 1. For example, 5 (binary 101) gives {0, 2}, and 0 gives
     * an empty set. The unsigned shift lets negative values reach zero.
     */
    public static BitSet convert(long value) {
        BitSet bits = new BitSet();
        int index = 0;
        while (value != 0L) {
            if (value % 2L != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    /**
     * Adds 1L << i for each set bit, so {0, 2} gives 5.
     */
    public static long convert(BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Rows are measured against the list's current width but counted by their minimum height.
        // For example, three rows of minimum height 40 with 2-pixel dividers give 120 + 2*2 = 124.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMinimumHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        }
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static Charset detectCharset(File f) {
        // Charsets are tried in order. The first one that decodes the whole file wins, and null
        // means none did.
        String[] charsetsToBeTested = { "UTF-8", "windows-1253", "ISO-8859-7", "EUC-KR" };
        Charset charset = null;
        for (String charsetName : charsetsToBeTested) {
            charset = detectCharset(f, Charset.forName(charsetName));
            if (charset != null) {
                break;
            }
        }
        return charset;
    }

    private static Charset detectCharset(File f, Charset charset) {
        try {
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));
            CharsetDecoder decoder = charset.newDecoder();
            decoder.reset();
            byte[] buffer = new byte[512];
            boolean identified = true;
            // Stops at the first 512-byte chunk the decoder rejects. Any exception, such as an
            // unreadable file, counts as no match.
            while ((input.read(buffer) != -1) && identified) {
                identified = identify(buffer, decoder);
            }
            input.close();
            if (identified) {
                return charset;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean identify(byte[] bytes, CharsetDecoder decoder) {
        try {
            // By default decode throws on malformed or unmappable input, which becomes false here.
            decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }

    public static class LocaleWrapper {
        public static Context wrap(Context context) {
            String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("LOCALE", null);
            // With no saved code the context is returned as is, so the system locale applies.
            if (lang == null) return context;
            Locale locale = new Locale(lang);
            Configuration config = context.getResources().getConfiguration();
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        }

        public static void setLocale(Context context, String lang) {
            // commit writes synchronously, so a following wrap sees the new code.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("LOCALE", lang).commit();
        }
    }
}
