/*
 * Opens a model archive bundled on the classpath, reporting a missing archive as
 * FileNotFoundException instead of returning null.
 */
package com.jetbrains.ai.completion.filter;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ModelHolder {
    public static final String RESOURCE_PATH = "filter-ai-chat-0.0.2.zip";

    public static @NotNull InputStream getStream() throws FileNotFoundException {
        // The class loader resolves the name from the classpath root; the caller owns and must
        // close the returned stream.
        InputStream stream = ModelHolder.class.getClassLoader().getResourceAsStream(RESOURCE_PATH);
        if (stream == null)
            throw new FileNotFoundException(RESOURCE_PATH);
        return stream;
    }
}
