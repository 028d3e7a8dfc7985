/*
 * Tracks one sprite's position and lifetime; each tick advances a cycling frame index and counts
 * ticks toward ttl.
 */
package com.meldenor.cincodemayo.lwp;

import android.graphics.Bitmap;

public class Animator {
	
	float x, y;
	Bitmap bitmap;
	int speed;
	int ttl;
	int currentStep = 0;
	int animTtl = 0;
	
	public Animator (float startX, float startY, Bitmap myBitmap, int mySpeed, int myTtl)
	{
		bitmap = myBitmap;
		x=startX;
		y=startY;
		speed=mySpeed;
		ttl=myTtl;
	}
	
	void tick()
	{
		// Cycles 0, 1, 2, 0.
		if (currentStep > 1) { currentStep = 0; } else { currentStep++; }
		animTtl++;
	}
	
}
