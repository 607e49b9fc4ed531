/*
 * Shows the instructions screen from its layout and does nothing more.
 */
package com.tornerix.tiik.main;

import android.app.Activity;
import android.os.Bundle;

import com.tornerix.tiik.R;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_help);
    }
}
