/*
 * A single-value enum, so a switch on the mode always sees STREAM.
 */
package com.almedor.mboso_tamu;

/** How AudioService plays a track; streaming (from its URL, asset or downloaded copy) is the one mode. */
enum PlayerMode {
    STREAM
}
