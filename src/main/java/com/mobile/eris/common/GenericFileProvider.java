/*
 * Puts FileProvider's file-sharing behaviour under this subclass and adds nothing to it.
 */
package com.mobile.eris.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
