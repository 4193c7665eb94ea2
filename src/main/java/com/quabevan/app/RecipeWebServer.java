package com.quabevan.app;

import android.content.Context;

import java.io.IOException;

// PLACEHOLDER: to be written by its area task.
public class RecipeWebServer {
    public RecipeWebServer(int port, Context context) {
    }

    public void start() throws IOException {
    }

    public void stop() {
    }
}
