package com.quadano.makeapp;

/**
 * The application's background process; it knows the PageHolder that is showing forms.
 */
public class BackProcess {
    /**
     * Null until assigned; nothing in this class sets it.
     */
    public PageHolder pageHolder;
}
