/*
 * Parses a country list from the bundled asset countrycode/code.ini and caches it behind a
 * SoftReference. The list is rebuilt after the garbage collector clears the reference.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;

import com.quadara.yogrt.android.entity.Country;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class CountryManager {
    public static SoftReference<List<Country>> mCountryList;

    /**
     * Splits records on "!###!" and fields on "!#-#!" into name (trimmed), code, phone match
     * pattern, and minimum length as an int. For example, " Alpha !#-#!+1!#-#!p!#-#!10" gives name
     * "Alpha", code "+1", match "p" and length 10. A record with fewer than four fields, or a
     * length that is not a number, throws.
     */
    public static synchronized List<Country> getCountryList(Context context) {
        List<Country> list = null;
        if (mCountryList == null || mCountryList.get() == null) {
            list = new ArrayList<>();
            String allline = readAssert("countrycode/code.ini", context);
            String[] eachLine = allline.split("!###!");
            for (String string : eachLine) {
                String[] array = string.split("!#-#!");
                array[0] = array[0].trim();
                Country countryBean = new Country();
                countryBean.setCountryName(array[0]);
                countryBean.setCountryCode(array[1]);
                countryBean.setCountryPhoneMatch(array[2]);
                countryBean.setMinLength(Integer.parseInt(array[3]));
                list.add(countryBean);
            }
            mCountryList = new SoftReference<>(list);
        }
        return mCountryList.get();
    }


    /**
     * Reads one byte at a time, appends each as a char, and removes every CRLF pair. On an
     * IOException it returns null, which makes the caller's split throw NullPointerException.
     */
    private static String readAssert(String path, Context context) {
        InputStream input = null;
        try {
            input = context.getAssets().open(path);
            StringBuilder sb = new StringBuilder();
            int read = input.read();
            while (read != -1) {
                sb.append((char) read);
                read = input.read();
            }
            return sb.toString().replace("\r\n", "");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
