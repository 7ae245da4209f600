package com.beldavel.LLActivity.util;

/**
 * Activity listener that LLActivity keeps in the same list as every other handler.
 */
public interface ActivityListener extends LLInterfaces.ILLActivityListener {
}
