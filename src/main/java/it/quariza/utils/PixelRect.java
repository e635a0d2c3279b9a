/*
 * Holds a float rectangle as an origin plus a size, and derives its right and bottom edges from
 * them, with int variants rounded to the nearest whole pixel. The edge setters turn an edge into a
 * size relative to the current origin, so left and top must be set before right and bottom. The
 * factory methods wrap the constructors, and the Rect overload reads the four edges of an android
 * Rect.
 */
package it.quariza.utils;

import android.graphics.Rect;

public class PixelRect
{
	private float mX;
	private float mY;
	private float mWidth;
	private float mHeight;
	
	static public PixelRect create( float x, float y, float width, float height )
	{
		return new PixelRect( x, y, width, height );
	}
	
	
	static public PixelRect create( double x, double y, double width, double height )
	{
		return new PixelRect( x, y, width, height );
	}
	
		
	static public PixelRect create( Rect rect )
	{
		// The arguments are ints, so this picks the edge constructor: Rect(10, 20, 50, 80) gives x
		// 10, y 20, width 40 and height 60.
		return new PixelRect( rect.left, rect.top, rect.right, rect.bottom );
	}
	
		
	public PixelRect( double x, double y, double width, double height )
	{
		mX = (float) x;
		mY = (float) y;
		mWidth = (float) width;
		mHeight = (float) height;
	}
	
	
	public PixelRect( float x, float y, float width, float height )
	{
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}
	
	
	/**
	 * Left and top are set first because setRight and setBottom subtract the current origin; a
	 * right or bottom edge that is not past the origin leaves that size at its default of 0.
	 */
	public PixelRect( int left, int top, int right, int bottom )
	{
		setLeft( left );
		setTop( top );
		setRight( right );
		setBottom( bottom );
	}
	

	public float getX()
	{
		return mX;
	}
	
	public void setX( float x )
	{
		this.mX = x;
	}
	
	
	public  float getY()
	{
		return mY;
	}
	
	public void setY( float y )
	{
		this.mY = y;
	}
	
	
	public float getWidth()
	{
		return mWidth;
	}
	
	public void setWidth( float width )
	{
		this.mWidth = width;
	}
	
	
	public  float getHeight()
	{
		return mHeight;
	}
	
	
	public void setHeight( float height )
	{
		this.mHeight = height;
	}
	
	
	public float getLeft()
	{
		return getX();
	}

	
	public int getIntLeft()
	{
		return roundFloatToNearestInt( getLeft() );
	}
	
	
	public float getTop()
	{
		return getY();
	}
	
	
	public int getIntTop()
	{
		return roundFloatToNearestInt( getTop() );
	}
	
	
	public void setLeft( float left )
	{
		this.setX( left );
	}
	
	
	public void setTop( float top )
	{
		this.setY( top );
	}
	
	
	public float getBottom()
	{
		return ( getY() + getHeight() );
	}
	
	
	public  int getIntBottom()
	{
		return roundFloatToNearestInt( getBottom() );
	}
	
	
	/**
	 * Only a positive height is stored, so a bottom at or above y keeps the previous height.
	 */
	public void setBottom( float bottom )
	{
		float height = bottom - getY();
		
		if ( height > 0 )
		{
			setHeight( height );
		}
	}
	
	
	public float getRight()
	{
		return ( getX() + getWidth() );
	}

	
	public  int getIntRight()
	{
		return roundFloatToNearestInt( getRight() );
	}
	
	
	public void setRight( float right )
	{
		float width = right - getX();
		
		if ( width > 0 )
		{
			setWidth( width );
		}
	}
	
	
	/**
	 * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
	 */
	private int roundFloatToNearestInt( float flt )
	{
		return Math.round( flt );
	}
}
