package net.zalsano.squarenocrop;

import android.os.Bundle;

/**
 * The launcher screen: one button for each editor that it starts.
 */
public class MainActivity extends android.support.v7.app.c {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
