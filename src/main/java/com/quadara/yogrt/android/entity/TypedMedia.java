/*
 * Carries uploaded bytes with a MIME type and adds the file name that fileName() reports.
 */
package com.quadara.yogrt.android.entity;

import retrofit.mime.TypedByteArray;

public class TypedMedia extends TypedByteArray {
	private final String filename;

    public TypedMedia(String mimeType, byte[] bytes, String filename) {
        super(mimeType, bytes);
        this.filename = filename;
    }

    @Override
    public String fileName() {
        return filename;
    }
}
