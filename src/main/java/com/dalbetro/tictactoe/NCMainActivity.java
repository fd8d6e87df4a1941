/*
 * Android activity that keeps ADMainActivity's behavior and loads the native tictactoe-lib library
 * when the class initializes.
 */
package com.dalbetro.tictactoe;

import android.os.Bundle;

import com.dalbetro.japppipe.ADMainActivity;

public class NCMainActivity extends ADMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    static {
        // Runs once at class initialization, before any instance exists; a missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("tictactoe-lib");
    }
}
