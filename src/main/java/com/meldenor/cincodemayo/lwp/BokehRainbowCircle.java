/*
 * Moves one floating item: tick shifts one axis by a pixel while the other axis eases toward its
 * start plus a random offset in [-20, 20), with operation 0 to 3 choosing which axis does which.
 */
package com.meldenor.cincodemayo.lwp;

public class BokehRainbowCircle {
	
	float x, y;
	float deltaX, deltaY;
	float origX, origY;
	float size;
	int currentStep;
	int steps;
	int color;
	int rotation;
	int alpha;
	String letter;
	
	public BokehRainbowCircle (float startX, float startY, int floaterColor, int myAlpha, int stepCount, int rotateBy, float scale, String myLetter)
	{
		x=startX;
		origX=startX;
		deltaX= (float) (Math.random()*40-20);
		y=startY;
		origY=startY;
		deltaY = (float) (Math.random()*40-20);
		color=floaterColor;
		steps=stepCount;
		letter = myLetter;
		rotation=rotateBy;
		size=scale;
		alpha=myAlpha;
	}
	
	void tick(int operation)
	{
		currentStep++;
		  // Float division: with steps 100, step 50 gives 0.5, placing the eased axis halfway to
		  // its target.
		  float scaleFactor = (float) currentStep / steps;
		  
		switch (operation) {
		  case 0:
			  x=origX+(deltaX*scaleFactor);
			  y=y+1;
			  break;
		  case 1:
			 x=origX+(deltaX*scaleFactor);
			  y=y-1;
			  break;
		  case 2:
			  x=x-1;
			  y=origY+(deltaY*scaleFactor);
			  break;
		  case 3:
			  x=x+1;
			  y=origY+(deltaY*scaleFactor);
			  break;
		}
	}
	
	boolean isDone()
	{
		// True only after steps + 1 ticks.
		return currentStep > steps;
	}
}
