/*
 * An Activity that only runs the base onCreate and sets no content.
 */
package com.evsarix;

import android.app.Activity;
import android.os.Bundle;

public class JocFWActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
}
