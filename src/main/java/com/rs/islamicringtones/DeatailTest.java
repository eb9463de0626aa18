/*
 * Activity that only inflates the test_deatail layout and holds no state or logic.
 */
package com.rs.islamicringtones;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class DeatailTest extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_deatail);
	}

}
