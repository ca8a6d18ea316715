// Stand-in for the Unity player's activity: the engine is not rebuilt here. One plain view, set as
// content, stands for the game's surface.
package com.dallerix.action424;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class	UnityPlayerNativeActivity	extends	Activity
	{
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
		}
	}
