package com.nordavex.mixobserver.object;

/**
 * A page object of the interactive reader (MixPlayerApplication tests for it to set the touch
 * flags). The plain reader of this build shows none, so the class only marks the type.
 */
public class CustomErase {
}
