package com.prilaria.scanner.smsc;

/**
 * The type of MainActivity.doneCallback. Nothing calls it, so it declares no members.
 */
public interface DoneCallback {
}
