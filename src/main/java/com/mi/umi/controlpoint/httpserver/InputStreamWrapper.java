package com.mi.umi.controlpoint.httpserver;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream StreamHolder shares with the server threads.
 */
public class InputStreamWrapper extends FilterInputStream {
    public InputStreamWrapper(InputStream in) {
        super(in);
    }
}
