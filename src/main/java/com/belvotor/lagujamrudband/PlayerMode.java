/*
 * Has one mode, STREAM, and no other mode exists.
 */
package com.belvotor.lagujamrudband;

/**
 * How tracks are played; they are streamed unless a downloaded copy is there.
 */
public enum PlayerMode {
    STREAM
}
