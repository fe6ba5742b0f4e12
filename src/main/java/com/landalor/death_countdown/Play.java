package com.landalor.death_countdown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that the play icon on Countdown opens. */
public class Play extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
    }
}
