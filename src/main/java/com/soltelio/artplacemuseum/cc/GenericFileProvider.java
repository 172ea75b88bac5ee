package com.soltelio.artplacemuseum.cc;

import androidx.core.content.FileProvider;

/**
 * The app's own subclass of FileProvider.
 */
public class GenericFileProvider extends FileProvider {}
