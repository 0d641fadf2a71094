/*
 * Holds one alert's title, message and button arrays; the constructor stores the passed arrays by
 * reference, so later changes to them show through.
 */
package com.rallerio.android.firestorm.classes;

public class AlertData
{
	public String title;
	public String msg;
	public int[] buttonType;
	public String[] buttonCaption;
	public int[] buttonId;

	public AlertData(
		String title,
		String msg,
		int[] buttonType,
		String[] buttonCaption,
		int[] buttonId)
	{
		this.title = title;
		this.msg = msg;
		this.buttonType = buttonType;
		this.buttonCaption = buttonCaption;
		this.buttonId = buttonId;
	}
}
