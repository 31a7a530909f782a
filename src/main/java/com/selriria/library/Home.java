/*
 * Shows the activity_home layout as this activity's screen when it is created, and holds no other
 * state or logic.
 */
package com.selriria.library;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;

public class Home extends AppCompatActivity {

				   @Override
				   protected void onCreate( Bundle savedInstanceState ) {
					  super.onCreate( savedInstanceState );
					  setContentView( R.layout.activity_home );
				   }
			}
