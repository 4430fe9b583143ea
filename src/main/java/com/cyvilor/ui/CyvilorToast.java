/*
 * Builds one translucent, rounded toast that shows the application icon beside a line of white
 * text. It is created on the first call, and later calls only swap its text and duration. Callers
 * still call show() on the returned toast.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilor.ApplicationProperty;

public class CyvilorToast extends Toast
{
	/**
	 * Cached across calls: the toast and its text view are built once with the first caller's
	 * context and then shared by every later caller.
	 */
	private static CyvilorToast toast	= null;
	private static TextView textView	= null;

	public CyvilorToast( Context context )
	{
		super( context );
	}

	public static CyvilorToast makeIconToast( Context context, String text, int duration )
	{
		if ( toast == null )
		{
			LinearLayout toastView	= new LinearLayout( context );
			LinearLayout.LayoutParams toastViewParams	= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
			toastView.setLayoutParams( toastViewParams );
			toastView.setPadding( 1, 1, 1, 1 );
			// The background is about 75% opaque (alpha 192 of 255) and has 4-pixel rounded
			// corners.
			PaintDrawable d	= new PaintDrawable( Color.argb( 192, 140, 128, 140 ) );
			d.setPadding( 2, 2, 2, 2 );
			d.setCornerRadius( 4.0f );
			toastView.setBackgroundDrawable( d );

			ImageView imageView	= new ImageView( context );
			imageView.setImageDrawable( ApplicationProperty.icon );
			LinearLayout.LayoutParams imageViewParams	= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT );
			imageViewParams.rightMargin	= 1;
			toastView.addView( imageView, imageViewParams );

			textView		= new TextView( context );
			textView.setTextColor( Color.WHITE );
			LinearLayout.LayoutParams textViewParams	= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT );
			textViewParams.rightMargin	= 4;
			toastView.addView( textView, textViewParams );

			toast	= new CyvilorToast( context );
			toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
			toast.setView( toastView );
		}

		// Because each call returns the same toast, a new call changes the text of a toast that
		// may still be on screen.
		textView.setText( text );
		toast.setDuration( duration );

		return toast;
	}
}
