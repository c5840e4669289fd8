/*
 * A FileProvider subclass that adds no behaviour, so it works exactly like FileProvider.
 */
package com.alneza.blen.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
