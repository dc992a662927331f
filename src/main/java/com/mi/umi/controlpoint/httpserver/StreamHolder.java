package com.mi.umi.controlpoint.httpserver;

import java.io.InputStream;

public class StreamHolder {

    public static InputStreamWrapper currentStream = null;

    /**
     * Pass in inputStream, will be used globally
     */
    public static void setStream(InputStream s) {
        if (s != null) {
            currentStream = new InputStreamWrapper(s);
        }
    }

}
