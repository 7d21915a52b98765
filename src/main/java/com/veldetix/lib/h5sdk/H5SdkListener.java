/*
 * Receives commands from the page; args are the '&'-separated pieces after '?' in the URL shape
 * shown below, still undecoded.
 */
package com.veldetix.lib.h5sdk;

public interface H5SdkListener {

    // gmcall://command?arg0&arg1
    void onHandler(String command, String[] args);
}
