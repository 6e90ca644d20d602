/*
 * Subclasses the support-library FileProvider and adds no members.
 */
package com.zalbeVio.helpers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
