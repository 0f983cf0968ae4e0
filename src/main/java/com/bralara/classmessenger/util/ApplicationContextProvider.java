package com.bralara.classmessenger.util;

import android.content.Context;

import com.bralara.classmessenger.io.ApplicationController;

/**
 * The application context is the running ApplicationController.
 */
public class ApplicationContextProvider {

    public static Context getContext() {
        return ApplicationController.getInstance();
    }
}
