package com.rs.islamicringtones;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class DeatailTest extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the test_deatail layout and nothing more.
		setContentView(R.layout.test_deatail);
	}

}
