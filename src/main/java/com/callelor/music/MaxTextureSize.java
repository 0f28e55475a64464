package com.callelor.music;

/** The largest bitmap size a hardware canvas takes, recorded on the first hardware draw; 0 = unknown. */
public class MaxTextureSize {
    static int width;
    static int height;
}
