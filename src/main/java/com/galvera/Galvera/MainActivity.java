package com.galvera.Galvera;

import android.os.Bundle;

import com.quanoro.appdaevent.quanoroEvent;
import com.rensanor.sdk.RensanorUnity;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RensanorUnity.onCreate(savedInstanceState);
		quanoroEvent.Started(this);
	}
}
