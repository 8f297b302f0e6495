package com.nortetec.worldscreen.phone.engine.res;

/**
 * Reply to a feedback post. Only the message is read; no typed result is declared, so whatever the
 * server puts in result does not stop parsing.
 */
public class PostFeedbackRes extends CommonRes {
}
