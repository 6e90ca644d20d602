/*
 * Mutable outcome holder: a success flag, plus the title and message for an error dialog.
 */
package com.zalbeVio.utils;

public class Result {

    public boolean isSuccess = false;
    public String errorDialogTitle = null;
    public String errorDialogMessage = null;
}
